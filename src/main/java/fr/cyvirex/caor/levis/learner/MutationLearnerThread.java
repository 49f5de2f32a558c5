package fr.cyvirex.caor.levis.learner;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread executing mutations and learning error computation.
 *
 */
public class MutationLearnerThread extends Thread {
	/**
	 * Number of mutations (per thread) and the list of
	 * classifiers the thread manages.
	 */
	private int _numMutation;
	private List<Classifier> _classifiers;
	
	private DataBase _learnData;
	
	/**
	 * Constructor.
	 * @param learnData the learning data base
	 * @param classifiers the classifiers to mutate
	 * @param numMutation the number of mutations per classifier
	 */
	public MutationLearnerThread(DataBase learnData,
			List<Classifier> classifiers, int numMutation) {
		_learnData = learnData;
		
		_classifiers = new ArrayList<Classifier>();
		for (int i = 0; i < classifiers.size(); i++) {
			Classifier cls = ((MutationLearner.IMutation) classifiers.get(i)).clone();
			_classifiers.add(cls);
		}
		_numMutation = numMutation;
	}

	@Override
	public void run() {
		for (int ii = 0; ii < _classifiers.size(); ii++) {
			for (int jj = 0; jj < _numMutation; jj++){
				// Clone the classifier
				Classifier clsCur = ((MutationLearner.IMutation) _classifiers.get(ii)).clone();
				if(((MutationLearner.IMutation) clsCur).mutation()){
					// Compute the error
					clsCur.computeLearningError(_learnData);
					if (clsCur.learningError < 
							_classifiers.get(ii).learningError) {
                        _classifiers.remove(ii);
                        _classifiers.add(ii, clsCur);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the classifiers with smaller learning errors.
	 */
	public List<Classifier> getClassifiers() {
		return _classifiers;
	}
}
