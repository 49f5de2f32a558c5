/*
 * A fully connected network of sigmoid neurons whose inputs are the data of the sample's vector
 * image and whose largest output names the class. getNewInstance sets the input size from the
 * model and draws random weights. feedForward fills the out arrays layer by layer and classify
 * reads the last one, while mutation and crossover change weights for the genetic learner. clone
 * and readData rebuild the arrays, so a copy does not share weight rows or output buffers with its
 * source.
 */
package fr.cyvirex.caor.levis.classifier;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.SRandom;
import fr.cyvirex.caor.levis.learner.GeneticLearner;
import fr.cyvirex.caor.levis.sample.Sample;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;

/**
 * A multilayer perceptron: one input a pixel of the sample, one output a class.
 */
public class MultilayerPerceptron extends Classifier implements GeneticLearner.IGenetic {
	private static final long serialVersionUID = 1L;

	public static final String TOPOLOGY = "topology";

	/** The neurons of each layer, index 0 the inputs */
	public int[] topology;
	/** [layer][neuron][input], the last input is the bias */
	public double[][][] weight;
	/** [layer][neuron], out[0] the input */
	public double[][] out;
	public ActivateFunction activateFunction = new ActivateFunction();

	/** The hidden and output layer sizes */
	private int[] _layers = new int[] { 10, 2 };

	/** The sigmoid */
	public static class ActivateFunction implements Serializable {
		private static final long serialVersionUID = 1L;

		public double func(double x) {
			return 1.0 / (1.0 + Math.exp(-x));
		}

		/** @param y the output of the neuron */
		public double derivateFunc(double y) {
			// The sigmoid's derivative written with its output, s'(x) = s(x)(1 - s(x)): an output
			// of 0.5 gives 0.25.
			return y * (1.0 - y);
		}
	}

	@Override
	public Classifier getNewInstance(Sample model) throws Exception {
		// The superclass copies the topology parameter into _layers and sets the model before the
		// arrays are built.
		MultilayerPerceptron perceptron = (MultilayerPerceptron) super.getNewInstance(model);
		int[] topology = new int[_layers.length + 1];
		// One input a pixel: a 24 x 24 model with layers {10, 2} gives the topology {576, 10, 2}.
		topology[0] = model.width * model.height;
		System.arraycopy(_layers, 0, topology, 1, _layers.length);
		perceptron.build(topology);
		perceptron.randomize();
		return perceptron;
	}

	private void build(int[] topology) {
		this.topology = topology;
		weight = new double[topology.length][][];
		out = new double[topology.length][];
		for (int i = 1; i < topology.length; i++) {
			// Index 0 has no weights or outputs of its own; each neuron gets one weight per neuron
			// of the previous layer, plus the bias in the last slot.
			weight[i] = new double[topology[i]][topology[i - 1] + 1];
			out[i] = new double[topology[i]];
		}
	}

	public void feedForward(double[] input) {
		// out[0] refers to the input array itself, and each layer reads the outputs of the layer
		// before, so the layers must be computed in order.
		out[0] = input;
		for (int i = 1; i < topology.length; i++)
			for (int j = 0; j < topology[i]; j++) {
				double sum = weight[i][j][topology[i - 1]];
				for (int k = 0; k < topology[i - 1]; k++)
					sum += weight[i][j][k] * out[i - 1][k];
				out[i][j] = activateFunction.func(sum);
			}
	}

	/**
	 * @return the index of the largest output; when the negative class has no
	 *         output, the negative class for a largest output under 0.5
	 */
	@Override
	public synchronized int classify(Sample sample) {
		// synchronized because feedForward writes the shared out arrays, and two classify calls at
		// once would mix their outputs.
		feedForward(sample.getVectorImage().getData());
		double[] output = out[topology.length - 1];
		int best = 0;
		for (int i = 1; i < output.length; i++)
			if (output[i] > output[best])
				best = i;
		// Outputs {0.3, 0.4} with negClassId 2 give class 2; when negClassId is -1 or within the
		// outputs, the index of the largest output is returned.
		if (_model.negClassId >= output.length && output[best] < 0.5)
			return _model.negClassId;
		return best;
	}

	/**
	 * Every weight, bias included, is drawn uniformly in [-0.1, 0.1).
	 */
	public void randomize() {
		for (int i = 1; i < topology.length; i++)
			for (int j = 0; j < topology[i]; j++)
				for (int k = 0; k <= topology[i - 1]; k++)
					weight[i][j][k] = (SRandom.getInstance().nextDouble() - 0.5) * 0.2;
	}

	/** Changes one weight at random */
	public boolean mutation() {
		SRandom random = SRandom.getInstance();
		int i = 1 + random.nextInt(topology.length - 1);
		int j = random.nextInt(topology[i]);
		// Any weight, bias included, moves by a Gaussian step of standard deviation 0.1, so the
		// network always changes and true is returned.
		weight[i][j][random.nextInt(topology[i - 1] + 1)] += random.nextGaussian() * 0.1;
		return true;
	}

	/** @return two children that exchange neurons of this perceptron and of the other one */
	public Classifier[] crossover(Classifier classifier) {
		MultilayerPerceptron child1 = clone();
		MultilayerPerceptron child2 = ((MultilayerPerceptron) classifier).clone();
		// Both networks must have the same topology; whole neuron rows, bias included, are swapped
		// with probability 1/2, and the parents stay unchanged because the children are clones.
		for (int i = 1; i < topology.length; i++)
			for (int j = 0; j < topology[i]; j++)
				if (SRandom.getInstance().nextBoolean()) {
					double[] neuron = child1.weight[i][j];
					child1.weight[i][j] = child2.weight[i][j];
					child2.weight[i][j] = neuron;
				}
		// The children's error is unknown until it is computed again.
		child1.learningError = -1;
		child2.learningError = -1;
		return new Classifier[] { child1, child2 };
	}

	@Override
	public MultilayerPerceptron clone() {
		MultilayerPerceptron perceptron = (MultilayerPerceptron) super.clone();
		perceptron._layers = _layers.clone();
		if (topology != null) {
			// super.clone shares every array, so new arrays are built and each weight row is
			// copied; the out buffers are new as well, so the copy can classify alongside the
			// original.
			perceptron.build(topology.clone());
			for (int i = 1; i < topology.length; i++)
				for (int j = 0; j < topology[i]; j++)
					perceptron.weight[i][j] = weight[i][j].clone();
		}
		return perceptron;
	}

	@Override
	protected void writeData(BufferedWriter writer) throws IOException {
		// The format is the topology on one line, then one line per neuron of each layer with its
		// bias last; readData expects exactly this order.
		writer.write(join(topology) + "\n");
		for (int i = 1; i < topology.length; i++)
			for (int j = 0; j < topology[i]; j++) {
				String line = "";
				for (int k = 0; k <= topology[i - 1]; k++)
					line += weight[i][j][k] + " ";
				writer.write(line.trim() + "\n");
			}
	}

	@Override
	protected void readData(BufferedReader reader) throws Exception {
		build(CheckParam.getIntArrayValue(TOPOLOGY, reader.readLine().trim()));
		// The hidden and output sizes are taken back from the stored topology, so getParameter and
		// getNewInstance match the network that was read.
		_layers = new int[topology.length - 1];
		System.arraycopy(topology, 1, _layers, 0, _layers.length);
		for (int i = 1; i < topology.length; i++)
			for (int j = 0; j < topology[i]; j++) {
				String[] values = reader.readLine().trim().split(" ");
				for (int k = 0; k <= topology[i - 1]; k++)
					weight[i][j][k] = Double.parseDouble(values[k]);
			}
	}

	private static String join(int[] values) {
		String s = "";
		for (int i = 0; i < values.length; i++)
			s += values[i] + " ";
		return s.trim();
	}

	@Override
	public String[] getParameters() {
		return new String[] { TOPOLOGY };
	}

	@Override
	public Object getParameter(String name) {
		if (name.compareTo(TOPOLOGY) == 0)
			return _layers;
		return null;
	}

	@Override
	public void setParameter(String name, Object parameter) throws Exception {
		if (name.compareTo(TOPOLOGY) == 0)
			_layers = CheckParam.getIntArrayValue(name, parameter);
	}

	@Override
	public String getParameterDescription(String name) {
		if (name.compareTo(TOPOLOGY) == 0)
			return "The sizes of the hidden and output layers (the inputs are the pixels of the sample).";
		return null;
	}
}
