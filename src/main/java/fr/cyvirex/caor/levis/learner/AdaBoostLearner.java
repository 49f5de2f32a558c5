/*
 * Trains a two-class boosted model. learn checks the data set, gets a fresh AdaBoost from the
 * configured model, and runs one of two weighting schemes chosen by _typeAlgo. Each round
 * normalizes the sample weights, asks the weak learner for a classifier on the weighted data,
 * reweights the samples, and adds the classifier with its vote weight. Rounds stop when _learnLoop
 * is cleared, when a weak classifier has an error of at least 0.5, or when one has zero error. The
 * default weak learner is the shared RandomLearner instance from Learner's registry.
 */
package fr.cyvirex.caor.levis.learner;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.classifier.AdaBoost;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.Sample;

public class AdaBoostLearner extends Learner {
	private Learner _weakLearner; //type of weak learner
	private Classifier _model;
	private String _typeAlgo;
	
	public AdaBoostLearner(){
		_weakLearner=Learner.get(RandomLearner.class);
		_model=new AdaBoost();
		_typeAlgo=VIOLA_JONE_VERSION;
	}
		
	/**
	 * Class indices double as labels: the loops below compare class index i with classify's
	 * result, so exactly two classes, 0 and 1, are needed.
	 */
	public Classifier learn(DataBase dataSet) throws Exception {
		if(dataSet.getNbClasses()!=2)
			throw new Exception("DataSet must only have 2 classes");
		
		AdaBoost model=(AdaBoost) _model.getNewInstance(dataSet.getSampleModel());

		if(_typeAlgo.compareTo(VIOLA_JONE_VERSION)==0)
			return  learnViolaJone(dataSet, model);
		else if(_typeAlgo.compareTo(WIKIPEDIA_VERSION)==0)
			return  learnWikipedia(dataSet, model);
		
		throw new Exception("Error type adaboost algo !");
	}

	// Viola-Jones version
	AdaBoost learnViolaJone(DataBase dataSet, AdaBoost model ) throws Exception {
		_learnLoop=true;
		Classifier classifier;
		
		// Initialize weights uniformly
		if(model.getNbWeakClassifier() == 0)
			dataSet.initUniformallyWeigth();

		// Weights are made uniform only when the model has no weak classifier yet, so a model that
		// already holds some keeps its sample weights. stopLearn clears _learnLoop, which ends the
		// loop after the current round.
		while(_learnLoop) {
			double beta;
			
			// Normalize the weights
			dataSet.normalizeLearningWeights();

			// Find WEAK CLASSIFIER 
			classifier = _weakLearner.runLearning(dataSet);

			
			// If WEAK CLASSIFIER does not find a better error then stop
			if ((classifier.learningError >=0.5)) {
				// For two classes, an error of 0.5 or more is no better than chance. The model is
				// returned as is, without addfoundClassifier.
				System.err.println("AdaBoost does not find a good weak Classiffier [classifier.learningError=" + classifier.learningError + "]");
				return model;
			}
			
			// If WEAK CLASSIFIER is perfect then stop
			if ((classifier.learningError == 0)) {
				// Zero error would make beta zero and the log weight infinite, so a perfect
				// classifier gets a fixed weight of 1.0 and learning ends.
				model.add(classifier, 1.0d);
				learnStep(model);
				addfoundClassifier(model);
				return model;
			}
			
			// Example: an error of 0.2 gives beta = 0.2/0.8 = 0.25. Correct samples are multiplied
			// by 0.25, wrong ones by beta^0 = 1, and the vote weight is ln(1/0.25) ≈ 1.386.
			beta = classifier.learningError/(1 - classifier.learningError);

			for (int i = 0; i < dataSet.getNbClasses(); i++) {
				DataClass dataSam = dataSet.getDataClass(i);
				for (int j = 0; j < dataSam.size(); j++) {
					Sample data = dataSam.get(j);
					
					// error = 0 if classified correctly
					// error = 1 if classified in wrong class
					int error = Math.abs(i - classifier.classify(data));
					data.weightLearning = (data.weightLearning * Math.pow(beta, (1 - error)));
				}
			}

			model.add(classifier, Math.log(1.0d/beta));
			learnStep(model);
		}
		addfoundClassifier(model);
		return model;
	}

	// Wikipedia version
	AdaBoost learnWikipedia(DataBase dataSet, AdaBoost model ) throws Exception {
		_learnLoop=true;
		Classifier classifier;

		// Initialize weights uniformly
		if(model.getNbWeakClassifier() == 0)
			dataSet.initUniformallyWeigth();

		while(_learnLoop) {
			double alpha;

			// Normalize the weights
			dataSet.normalizeLearningWeights();

			// Find WEAK CLASSIFIER 
			classifier = _weakLearner.runLearning(dataSet);

			// If WEAK CLASSIFIER does not find a better error then stop
			if ((classifier.learningError >=0.5)) {
				System.err.println("AdaBoost does not find a good weak Classiffier [classifier.learningError=" + classifier.learningError + "]");
				return model;
			}

			// If WEAK CLASSIFIER is perfect then stop
			if ((classifier.learningError == 0)) {
				model.add(classifier, 1.0d);
				learnStep(model);
				addfoundClassifier(model);
				return model;
			}

			// Example: an error of 0.2 gives alpha = 0.5·ln(0.8/0.2) ≈ 0.693 and exp(-2·alpha) =
			// 0.25. Misclassified samples keep their weight, and the normalization at the next
			// round's start raises their share.
			alpha = 0.5d*Math.log((1-classifier.learningError)/classifier.learningError);

			for (int i = 0; i < dataSet.getNbClasses(); i++) {
				DataClass dataSam = dataSet.getDataClass(i);
				for (int j = 0; j < dataSam.size(); j++) {
					Sample data = dataSam.get(j);
					
					// Only decrease the weight of correctly classified samples
					if(i == classifier.classify(data))
						data.weightLearning = data.weightLearning * Math.exp(-2*alpha);
				}
			}

			model.add(classifier, alpha);
			learnStep(model);
		}
		addfoundClassifier(model);
		return model;
	}

	
	public Learner getWeakLearner() {
		return _weakLearner;
	}
	
	public static final String WEAK_LEARNER="Type of weak learner";
	public static final String TYPE_ALGO="Type of algorithm";

	protected String[] getLearnerParameters(){
		return new String[]{WEAK_LEARNER,TYPE_ALGO};
	}
	
	protected Object getLearnerParameter(String key){
		// Returning the weak learner lets Learner.stopLearn, which stops every parameter that is a
		// Learner, stop it too.
		if(key.compareTo(WEAK_LEARNER)==0)
			return _weakLearner;
		if(key.compareTo(CLASSIFIER)==0)
			return _model;
		if(key.compareTo(TYPE_ALGO)==0)
			return _typeAlgo;
		return null;
	}
	
	protected String getLearnerParameterDescription(String key){
		if(key.compareTo(WEAK_LEARNER)==0)
			return "The weak learner to be used.";
		if(key.compareTo(TYPE_ALGO)==0)
			return "The type of adaboost algorithm.";
		return null;
	}
	
	protected void setLearnerParameter(String key,Object value)  throws Exception{
			if(key.compareTo(WEAK_LEARNER)==0)
				_weakLearner=CheckParam.getLearner(key, value, getLearnerPossibleValues(key));
			else if(key.compareTo(CLASSIFIER)==0)
				_model=CheckParam.getClassifier(CLASSIFIER, value, getLearnerPossibleValues(CLASSIFIER));
			else if(key.compareTo(TYPE_ALGO)==0)
				_typeAlgo=CheckParam.getStringValue(key, value, getLearnerPossibleValues(TYPE_ALGO));
	}
		
	protected Object[] getLearnerPossibleValues(String key){
		if(key.compareTo(WEAK_LEARNER)==0)
			return new Learner[]{Learner.get(RandomLearner.class),Learner.get(MutationLearner.class),Learner.get(MultilayerPerceptronLearner.class)};
		if(key.compareTo(CLASSIFIER)==0)
			return new Classifier[]{_model};
		if(key.compareTo(TYPE_ALGO)==0)
			return new String[]{VIOLA_JONE_VERSION,WIKIPEDIA_VERSION};
		return null;
	}
	
	// ADABOOST ALGORITHM TYPES
	public static final String VIOLA_JONE_VERSION = "Viola&Jone version";
	public static final String WIKIPEDIA_VERSION = "Wikipedia version";
}
