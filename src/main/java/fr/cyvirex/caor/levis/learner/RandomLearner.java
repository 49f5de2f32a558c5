package fr.cyvirex.caor.levis.learner;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.classifier.ControlPoints;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.Sample;

import java.util.ArrayList;

/**
 * Learning process optimized through random tests and
 * learning error minimization
 *
 */
public class RandomLearner extends Learner {
	/**
	 * Model whose fresh instances are randomized and scored; learn() rejects it unless it
	 * implements IRandom.
	 */
	private Classifier _model = new ControlPoints();
	/**
	 * Defaults to one worker per available processor; a value of 1 runs the search in the calling
	 * thread.
	 */
	private int _nbThread = Runtime.getRuntime().availableProcessors();
	
    /** Parameters names */
    public final static String NB_THREAD = "nbThread";

    /**
     * Interface of a randomized classifier.
     */
    public interface IRandom {
    	/**
    	 * Called on each fresh instance before its error is measured, so every trial scores a
    	 * different classifier.
    	 */
    	void randomize();
    }

	/**
	 * Single thread.
	 *
	 */
	private class RandomLearnerThread extends Thread {
		private int _threadId;
		private Classifier _bestClassifier;
		private int _nbClassifiers;
		private DataBase _learnData;
		/**
		 * Holds the exception that ended run(), so getResult() can rethrow it in the thread that
		 * reads the result.
		 */
		private Exception _error;
		
		/**
		 * Constructor
		 * @param id id of the thread, used in the classifier selection
		 * @param nbClassifiers number of classifiers to test
		 * @param learnData learning data base
		 */
		public RandomLearnerThread(int id, int nbClassifiers,
				DataBase learnData) {
			_threadId = id;
			_nbClassifiers = nbClassifiers;
			_learnData = learnData;
		}
		
		@Override
		public void run() {
			try {
				// Initialize
				double err = Double.MAX_VALUE;
				// Get the sample model
				Sample sampleModel = _learnData.getSampleModel();
				// Test random classifiers
				int ii = 0;
				// Runs at least once, even when _nbClassifiers is 0; stops early as soon as
				// _learnLoop turns false.
				do {
					// New model instance
					Classifier model = _model.getNewInstance(sampleModel);
					
					((IRandom) model).randomize();
					// Compute learning error
					double newErr = model.computeLearningError(_learnData);
					// Set the new model as candidate if it is "better"
					if (newErr < err) {
						// Strict comparison: on equal errors the earlier classifier is kept.
						err = newErr;
						_bestClassifier = model;
					}
					// Save and display
					learnStep(_bestClassifier, _threadId);
					
					ii++;
				} while((ii < _nbClassifiers) && (_learnLoop));
			}
			catch (Exception ee) {
				ee.printStackTrace();
				_error = ee;
			}
		}
		
		/**
		 * Compares two classifier results and returns the best one.
		 * @param classifier2 the previous "best" result
		 * @return the best result
		 */
		public Classifier getBestResult(Classifier classifier2) throws Exception {
			// Goes through getResult() so an error stored by this worker is rethrown; on equal
			// errors classifier2 wins.
			return (getResult().learningError < 
					classifier2.learningError)?
							_bestClassifier:classifier2;
		}

		/**
		 * Gets the result of this computation.
		 * @return result of this computation (a classifier)
		 * @throws Exception the error that stopped this computation
		 */
		public Classifier getResult() throws Exception {
			if (_error != null)
				throw _error;
			return _bestClassifier;
		}
		
	}

	/**
	 * Multithreaded learning process.
	 * @param learnData   - the learning data base
	 * @return the "best" classifier found
	 * @throws Exception 
	 */
	private Classifier learnMultiThread(DataBase learnData) throws Exception {
		// Multi-threaded optimization
		int nbThread = Math.min(_nbThread, _maxIteration);
		// Only the first nbThread slots are filled; every later loop reads just those.
		RandomLearnerThread [] threadList = new RandomLearnerThread[_nbThread];

		// Run threads
		for (int ii = 0; ii < nbThread; ii++) {
			// Each worker tests _maxIteration / nbThread classifiers, e.g. 10 iterations on 4
			// workers gives 2 each, 8 in all.
			threadList[ii] = new RandomLearnerThread(ii, _maxIteration / nbThread,
					learnData);
			threadList[ii].start();
		}
		
		// Wait for the end of each thread
		try {
			for (int ii = 0; ii < nbThread; ii++) {
				// All workers must finish before their _bestClassifier is read; join() also makes
				// their writes visible here.
				threadList[ii].join();
			}
		}
		catch (InterruptedException ee) {
			ee.printStackTrace();
			stopLearn();
			throw ee;
		}
		
		// Get the result of each thread and compare them
		Classifier bestClassifier = threadList[0].getResult();
		// Folds the workers' results into one, keeping the lowest learning error.
		for (int ii = 1; ii < nbThread; ii++) {
			bestClassifier = threadList[ii].getBestResult(bestClassifier);
		}
		
		return bestClassifier;
	}
	
	
	/**
	 * Mono-threaded learning process.
	 * @param learnData   - the learning data base
	 * @return the best classifier found
	 */
	private Classifier learnSingleThread(DataBase learnData) throws Exception {

		// Runs in the calling thread
		RandomLearnerThread threadCurrent = new RandomLearnerThread(0,
				_maxIteration, learnData);
		// run(), not start(): the search runs synchronously in this thread.
		threadCurrent.run();
		return threadCurrent.getResult();
	}
	
	
	
	@Override
	public Classifier learn(DataBase learnData) throws Exception {
		// Check if the model is IRandom compatible
		if(!(_model instanceof IRandom)){
			// Checked here because each worker casts every new instance to IRandom.
			throw new ClassCastException("The classifier must implement the " +
					"IRandom interface of ('fr.cyvirex.caor.levis.learner.RandomLearner.IRandom')!");
		}
		
		// Check the number of thread
		if (_nbThread <= 0) {
			// Zero or negative thread counts are rejected; exactly 1 selects the single-threaded
			// path.
			throw new ClassCastException("The number of thread must be > 0!");
		}

		// Initialize
		Classifier model = null;
		if (_nbThread == 1)
			model = learnSingleThread(learnData);
		else
			model = learnMultiThread(learnData);
		addfoundClassifier(model);
		// Return the model with the smaller error
		return model;
	}
	
	/**
	 * Gets the parameters names so they be set through the GUI and
	 * {@link #setLearnerParameter(String, Object)}. They should also
	 * be found in {@link #getLearnerParameter(String)}
	 * @return list of parameters name
	 */
	protected String[] getLearnerParameters() {
		// Only nbThread is listed, though "classifier" is still accepted by the getter and setter
		// below.
		String[] names = {NB_THREAD};
		return names;
	}
	
	/**
     * Return the value of a property.
     *
     * @param name String
     * @return Object
     */
    protected Object getLearnerParameter(String name) {
      if (name.compareTo("classifier") == 0)
          return _model;
      else if (name.compareTo(NB_THREAD) == 0)
          return _nbThread;
      return null;
    }

	/**
	 * Gets a nice to show description of a parameter.
	 * @param name name of the property
	 * @return the description of this property
	 */
	protected String getLearnerParameterDescription(String name) {
		if (name.compareTo("classifier") == 0)
        return "Model of classifier used with the learner.";
      else if (name.compareTo(NB_THREAD) == 0)
          return "Number of parallel computations.";
      return null;
	}

	/**
	 * Gets the list of possible values for a property. This method can
	 * return {@code null} for numerical range are elements which
	 * can take any value (parameters with default values)..
	 * @param name name of the property
	 * @return list of all possible values of the property
	 */
	protected Object[] getLearnerPossibleValues(String name) {
		// Only IRandom classifiers are offered, matching the check in learn().
		if (name.compareTo("classifier") == 0) {
			ArrayList<Classifier> listClassifiers = new ArrayList<Classifier>();
			for (int ii = 0; ii < Classifier.CLASSIFIERS.length; ii++) {
				if(Classifier.CLASSIFIERS[ii] instanceof IRandom)
					listClassifiers.add(Classifier.CLASSIFIERS[ii]);
			}
			return listClassifiers.toArray();
		}
      return null;
	}

	/**
	 * Sets a property value. 
	 * @param name name of the property
	 * @param object value of the property
	 * @throws Exception 
	 */
	protected void setLearnerParameter(String name, Object object) throws Exception {
		if(name.compareTo("classifier") == 0){
			_model = CheckParam.getClassifier(name, 
        			object, this.getPossibleValues(name));
        }
        else if(name.compareTo(NB_THREAD) == 0){
        	_nbThread = CheckParam.getIntegerValue(NB_THREAD, object);
        }
	}
}
