/*
 * Combines weak classifiers into one by a weighted vote: add pairs each classifier with its alpha
 * in two parallel lists kept at the same length, vote sums the alphas of those answering class 1
 * and divides by the total, and classify answers 1 at half or more. computePRcurve reuses the same
 * vote to trace precision and recall over every reached threshold, while writeData and readData
 * store the list with the weak classifiers sharing this classifier's model.
 */
package fr.cyvirex.caor.levis.classifier;

import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.Sample;

import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A strong classifier: the alpha-weighted vote of weak classifiers.
 */
public class AdaBoost extends Classifier implements Paintable, Describable {
	private static final long serialVersionUID = 1L;

	private List<Classifier> _weakClassifiers = new ArrayList<Classifier>();
	private List<Double> _alphas = new ArrayList<Double>();

	public void add(Classifier classifier, double alpha) {
		_weakClassifiers.add(classifier);
		_alphas.add(alpha);
	}

	public int getNbWeakClassifier() {
		return _weakClassifiers.size();
	}

	/** @return the share of the total alpha of the weak classifiers that vote 1 */
	private double vote(Sample sample) {
		double vote = 0, total = 0;
		for (int i = 0; i < _weakClassifiers.size(); i++) {
			total += _alphas.get(i);
			if (_weakClassifiers.get(i).classify(sample) == 1)
				vote += _alphas.get(i);
		}
		// Alphas 0.5 and 1.5 with only the second voting 1 give 1.5 / 2 = 0.75; with no weak
		// classifier this is 0/0, NaN, and classify then answers 0 since NaN >= 0.5 is false.
		return vote / total;
	}

	@Override
	public int classify(Sample sample) {
		return vote(sample) >= 0.5 ? 1 : 0;
	}

	/**
	 * @return a row {precision, recall} of the class 1 for each threshold of
	 *         the vote that a sample of the data base reaches
	 */
	public double[][] computePRcurve(DataBase dataBase) {
		List<double[]> votes = new ArrayList<double[]>();
		// The TreeSet drops duplicate votes and iterates them in ascending order, so the first row
		// counts every sample as positive and has recall 1 when class 1 has samples.
		TreeSet<Double> thresholds = new TreeSet<Double>();
		for (int i = 0; i < dataBase.getNbClasses(); i++) {
			DataClass dataClass = dataBase.getDataClass(i);
			for (int j = 0; j < dataClass.size(); j++) {
				double vote = vote(dataClass.get(j));
				votes.add(new double[] { vote, i });
				thresholds.add(vote);
			}
		}
		double[][] pr = new double[thresholds.size()][];
		int row = 0;
		for (double threshold : thresholds) {
			int truePositive = 0, falsePositive = 0, falseNegative = 0;
			for (double[] vote : votes) {
				boolean positive = vote[0] >= threshold;
				if (positive && vote[1] == 1)
					truePositive++;
				else if (positive)
					falsePositive++;
				else if (vote[1] == 1)
					falseNegative++;
			}
			// Votes 0.2 (class 0), 0.7 (class 1) and 0.9 (class 0) give the rows {1/3, 1}, {1/2,
			// 1} and {0, 0}; a zero denominator gives NaN.
			pr[row++] = new double[] { (double) truePositive / (truePositive + falsePositive),
					(double) truePositive / (truePositive + falseNegative) };
		}
		return pr;
	}

	public void paintClassifier(Graphics2D g, int x, int y, int width, int height) {
		for (Classifier classifier : _weakClassifiers)
			if (classifier instanceof Paintable)
				((Paintable) classifier).paintClassifier(g, x, y, width, height);
	}

	public String getDescription() {
		String description = "";
		for (int i = 0; i < _weakClassifiers.size(); i++) {
			description += "<p>alpha = " + _alphas.get(i) + " : " + _weakClassifiers.get(i);
			if (_weakClassifiers.get(i) instanceof Describable)
				description += " " + ((Describable) _weakClassifiers.get(i)).getDescription();
			description += "</p>";
		}
		return description;
	}

	@Override
	protected void writeData(BufferedWriter writer) throws IOException {
		writer.write(_weakClassifiers.size() + "\n");
		for (int i = 0; i < _weakClassifiers.size(); i++) {
			writer.write(_alphas.get(i) + "\n");
			_weakClassifiers.get(i).write(writer, true);
		}
	}

	@Override
	protected void readData(BufferedReader reader) throws Exception {
		int nbWeakClassifiers = Integer.parseInt(reader.readLine().trim());
		for (int i = 0; i < nbWeakClassifiers; i++) {
			double alpha = Double.parseDouble(reader.readLine().trim());
			// Each weak classifier is read with this classifier's model, matching write(writer,
			// true), which leaves the model out; the order alpha then classifier must match
			// writeData.
			add(read(reader, _model), alpha);
		}
	}
}
