/*
 * Trains a MultilayerPerceptron by online backpropagation with momentum and keeps a clone of the
 * weights with the lowest error seen. learn checks the output count against the class count and
 * sizes the delta and prevDwt buffers from the topology. It then runs epochs of random samples
 * until _learnLoop is cleared, passing the model to learnStep after each epoch. The per-sample
 * pass runs feedForward, computes deltas from the output layer back to layer 1, and updates every
 * weight, including the bias stored at index topology[i-1] of each neuron's weights.
 */
package fr.cyvirex.caor.levis.learner;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.classifier.MultilayerPerceptron;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.Sample;

public class MultilayerPerceptronLearner extends Learner {

	private Classifier _model = new MultilayerPerceptron();
	private double _learningRate = 0.2;
	private double _momentum = 0.1;
	/**
	 * True when there is one output per class; false when the negative class has no output of its
	 * own and is taught as every output at 0.1. Set by learn.
	 */
	private boolean _useOutputForNegClass = false;
	/**
	 * Error term for each layer and neuron; layer 0 (the inputs) is left null.
	 */
	private double[][] delta;
	// previousWeightDifference
	private double[][][] prevDwt;

	public final static String LEARNING_RATE = "learningRate";
	public final static String MOMENTUM = "momentum";
	
	@Override
	public Classifier learn(DataBase base) throws Exception {
		MultilayerPerceptron model = (MultilayerPerceptron) _model.getNewInstance(base.getSampleModel());
		
		// Example: 3 classes with 3 outputs sets the flag, 3 classes with 2 outputs clears it, and
		// any other output count is rejected.
		if (model.topology[model.topology.length - 1] == base.getNbClasses())
			_useOutputForNegClass = true;
		else if (model.topology[model.topology.length - 1] + 1 == base.getNbClasses())
			_useOutputForNegClass = false;
		else
			throw new Exception("Output number doesn't match database classes number!");

		backpropagationInit(model);
		
		// Starting at Double.MAX_VALUE means any finite error from the first epoch replaces the
		// initial clone.
		double errorMin = Double.MAX_VALUE;
		MultilayerPerceptron bestModel = model.clone();

		while (_learnLoop) {
			backpropagation(model, base);
			// The error returned by learnStep decides whether this epoch's weights are cloned as
			// the new best; the live model keeps training either way.
			double error = learnStep(model);
			if (error < errorMin) {
				errorMin = error;
				bestModel = model.clone();
			}
		}
		addfoundClassifier(bestModel);
		
		return bestModel;
	}

	private void backpropagationInit(MultilayerPerceptron model) {
		int[] topology = model.topology;
		int topologyLength = topology.length;
		delta = new double[topologyLength][];
		for (int i=1; i<topologyLength; i++)
			delta[i] = new double[topology[i]];
    	prevDwt = new double[topologyLength][][];
    	for (int i=1; i<topologyLength; i++) {
    		prevDwt[i] = new double[topology[i]][];
    		for (int j=0; j<topology[i]; j++) {
    			// One extra slot per neuron holds the bias step. All previous steps start at zero,
    			// so the first momentum term adds nothing.
    			prevDwt[i][j] = new double[topology[i-1]+1];
    			for (int k=0; k<topology[i-1]+1; k++)
    				prevDwt[i][j][k] = 0.;
    		}
    	}
	}
	
	private void backpropagation(MultilayerPerceptron model, DataBase base) {
		double[] expected = new double[model.topology[model.topology.length - 1]];
    	int nbSamples = base.getNbSamples();
    	// nbSamples random draws make one epoch; checking _learnLoop lets a stop request end the
    	// epoch between samples.
    	for (int i=0; i<nbSamples && _learnLoop; i++) {
			Sample sample = base.getRandomSample(true);
			
			// Targets are 0.9 for the sample's class and 0.1 elsewhere, so class 1 of 3 gives
			// {0.1, 0.9, 0.1}. A negative-class sample with no output of its own gets 0.1
			// everywhere.
			for (int j=0; j<expected.length; j++)
				if (_useOutputForNegClass || sample.classId != base.getSampleModel().negClassId)
					expected[j] = (sample.classId == j)?.9:0.1;
				else
					expected[j] = 0.1;
			
			backpropagation(model, sample.getVectorImage().getData(), expected);
    	}
	}

    private void backpropagation(MultilayerPerceptron model, double[] input, double[] expected) {
    	int[] topology = model.topology;
    	int topologyLength = topology.length;
    	
    	// feedForward fills model.out, which every later step reads; derivateFunc is given each
    	// neuron's output value.
    	model.feedForward(input);
    	
    	// last layer: output layer
    	for(int i=0; i<topology[topologyLength-1]; i++)
    	    delta[topologyLength-1][i] = model.activateFunction.derivateFunc(model.out[topologyLength-1][i])*(expected[i] - model.out[topologyLength-1][i]);
    	    
    	// hidden layers
    	for(int i=topologyLength-2; i>0; i--)
    		for(int j=0; j<topology[i]; j++) {
    	        // Hidden deltas read the weights from before this sample's update, because weights
    	        // change only after all deltas are known.
    	        double sum = 0.0;
    	        for(int k=0; k<topology[i+1]; k++)
    	            sum += delta[i+1][k]*model.weight[i+1][k][j];
    	        delta[i][j] = model.activateFunction.derivateFunc(model.out[i][j])*sum;
    	    }
    	    
    	// prepare weight difference
    	for(int i=1; i<topologyLength; i++)
    		for(int j=0; j<topology[i]; j++) {
    	        // Momentum part first: each weight, bias included, moves again by _momentum times
    	        // its previous step.
    	        for(int k=0; k<topology[i-1]; k++)
    	            model.weight[i][j][k] += _momentum*prevDwt[i][j][k];
    	        model.weight[i][j][topology[i-1]] += _momentum*prevDwt[i][j][topology[i-1]];
    	    }
    	    
    	// weight upgrade
    	for(int i=1; i<topologyLength; i++)
    	    for(int j=0; j<topology[i]; j++) {
    	        for(int k=0; k<topology[i-1]; k++) {
    	            // Gradient part: rate times delta times input, with input 1 for the bias, and
    	            // only this part is stored in prevDwt. With rate 0.2, delta 0.5 and input 0.3
    	            // the step is 0.03, so with the default momentum the next sample first adds
    	            // 0.1*0.03 = 0.003.
    	            prevDwt[i][j][k] = _learningRate * delta[i][j] * model.out[i-1][k];
    	            model.weight[i][j][k] += prevDwt[i][j][k];
    	        }
    	        prevDwt[i][j][topology[i-1]] = _learningRate * delta[i][j];
    	        model.weight[i][j][topology[i-1]] += prevDwt[i][j][topology[i-1]];
    	    }
    }

	@Override
	protected String[] getLearnerParameters() {
		// "classifier" is served by the accessors but not listed here.
		return new String[] {LEARNING_RATE, MOMENTUM};
	}

	@Override
	protected Object getLearnerParameter(String name) {
		if (name.compareTo(LEARNING_RATE) == 0)
			return _learningRate;
		if (name.compareTo(MOMENTUM) == 0)
			return _momentum;
		if (name.compareTo("classifier") == 0)
			return _model;
		return null;
	}

	@Override
	protected String getLearnerParameterDescription(String name) {
		if (name.compareTo(LEARNING_RATE) == 0)
			return "The learning rate to be used.";
		if (name.compareTo(MOMENTUM) == 0)
			return "The momentum to be used.";
		return null;
	}

	@Override
	protected void setLearnerParameter(String name, Object param) throws Exception {
		if (name.compareTo(LEARNING_RATE) == 0)
			_learningRate = CheckParam.getDoubleValue(LEARNING_RATE, param);
		else if (name.compareTo(MOMENTUM) == 0)
			_momentum = CheckParam.getDoubleValue(MOMENTUM, param);
		else if (name.compareTo("classifier") == 0)
			_model = CheckParam.getClassifier("classifier", param, getLearnerPossibleValues("classifier"));
	}

	@Override
	protected Object[] getLearnerPossibleValues(String name) {
		if (name.compareTo("classifier") == 0)
			return new Classifier[] {_model};
		return null;
	}
}
