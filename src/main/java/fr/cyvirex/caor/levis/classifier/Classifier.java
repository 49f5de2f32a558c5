package fr.cyvirex.caor.levis.classifier;

import fr.cyvirex.caor.levis.Parameterizable;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.Sample;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

public abstract class Classifier implements Parameterizable, Comparable<Classifier>, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** The classifiers the learners can use (MutationLearner takes index 2) */
	public static Classifier[] CLASSIFIERS = new Classifier[] { new AdaBoost(), new MultilayerPerceptron(),
			new ControlPoints(), new MetaClassifier() };

	/** Share of the learning weight misclassified, -1 until computed */
	public double learningError = -1;

	/** The model of the samples this classifier classifies */
	protected Sample _model;

	/** @return the class id of the sample */
	public abstract int classify(Sample sample);

	/** Writes the data of this classifier, after its class name and its model */
	protected abstract void writeData(BufferedWriter writer) throws IOException;

	/** Reads the data that writeData wrote */
	protected abstract void readData(BufferedReader reader) throws Exception;

	public Sample getModel() {
		return _model;
	}

	/** @return a new classifier of this class, with the same parameters, for that model */
	public Classifier getNewInstance(Sample model) throws Exception {
		Classifier classifier = getClass().newInstance();
		String[] parameters = getParameters();
		for (int i = 0; i < parameters.length; i++)
			classifier.setParameter(parameters[i], getParameter(parameters[i]));
		classifier._model = model;
		return classifier;
	}

	public double computeLearningError(DataBase dataBase) {
		return computeLearningError(dataBase, false);
	}

	/** @return the share of the learning weight held by the misclassified samples */
	public double computeLearningError(DataBase dataBase, boolean isRootLearner) {
		learningError = computeErrors(dataBase, isRootLearner)[0];
		return learningError;
	}

	/** @return the share of misclassified samples */
	public double computeError(DataBase dataBase, boolean isRootLearner) {
		return computeErrors(dataBase, isRootLearner)[1];
	}

	/** @return {weighted error, error}; with isRootLearner, marks the misclassified samples */
	private double[] computeErrors(DataBase dataBase, boolean isRootLearner) {
		double weight = 0, weightError = 0;
		int nbSamples = 0, nbErrors = 0;
		for (int i = 0; i < dataBase.getNbClasses(); i++) {
			DataClass dataClass = dataBase.getDataClass(i);
			for (int j = 0; j < dataClass.size(); j++) {
				Sample sample = dataClass.get(j);
				boolean missClassified = classify(sample) != i;
				if (isRootLearner)
					sample.missClassified = missClassified;
				weight += sample.weightLearning;
				nbSamples++;
				if (missClassified) {
					weightError += sample.weightLearning;
					nbErrors++;
				}
			}
		}
		return new double[] { weightError / weight, (double) nbErrors / nbSamples };
	}

	/** Writes the class name, the model unless isWeak, then the data of this classifier */
	public void write(BufferedWriter writer, boolean isWeak) throws IOException {
		writer.write(getClass().getName() + "\n");
		if (!isWeak)
			_model.write(writer);
		writeData(writer);
	}

	/** @return the classifier written in this file, null when it cannot be read */
	public static Classifier read(File file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				return read(reader, null);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			System.err.println("Cannot read a classifier in " + file + ": " + e);
			return null;
		}
	}

	/**
	 * @param model the model of a weak classifier (its parent's), null to read it
	 */
	protected static Classifier read(BufferedReader reader, Sample model) throws Exception {
		Classifier classifier = (Classifier) Class.forName(reader.readLine().trim()).newInstance();
		classifier._model = (model == null ? new Sample(reader) : model);
		classifier.readData(reader);
		return classifier;
	}

	public int compareTo(Classifier classifier) {
		return Double.compare(learningError, classifier.learningError);
	}

	@Override
	public Classifier clone() {
		try {
			return (Classifier) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (" + learningError + ")";
	}

	// No parameters unless a classifier has some
	public String[] getParameters() {
		return new String[] {};
	}

	public Object getParameter(String name) {
		return null;
	}

	public void setParameter(String name, Object parameter) throws Exception {
	}

	public String getParameterDescription(String parameterName) {
		return null;
	}

	public Object[] getPossibleValues(String name) {
		return null;
	}
}
