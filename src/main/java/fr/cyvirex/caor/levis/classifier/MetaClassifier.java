/*
 * Wraps another classifier: classify delegates to it, setClassifier copies its learning error so
 * sorting and toString reflect it, and it is stored as a weak classifier sharing this wrapper's
 * model.
 */
package fr.cyvirex.caor.levis.classifier;

import fr.cyvirex.caor.levis.sample.Sample;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Stands for the last classifier that the meta learner found.
 */
public class MetaClassifier extends Classifier {
	private static final long serialVersionUID = 1L;

	private Classifier _classifier;

	public void setClassifier(Classifier classifier) {
		_classifier = classifier;
		learningError = classifier.learningError;
	}

	@Override
	public int classify(Sample sample) {
		return _classifier.classify(sample);
	}

	@Override
	protected void writeData(BufferedWriter writer) throws IOException {
		_classifier.write(writer, true);
	}

	@Override
	protected void readData(BufferedReader reader) throws Exception {
		setClassifier(read(reader, _model));
	}
}
