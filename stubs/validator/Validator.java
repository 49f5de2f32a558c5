// Stand-in for the external validator that the Comparator tab of LEVIS runs (see validator.sh):
// it reads the database file and the classifier with the project's classes, and prints the
// protocol that Comparator.executeCommand reads, then "path<TAB>class" a sample.
// Each sample is built as MiniNegExtract builds it: from its image, without preprocessing.

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.Sample;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class Validator {

	public static void main(String[] args) throws Exception {
		Classifier classifier = Classifier.read(new File(args[1]));
		if (classifier == null)
			throw new Exception("Cannot read the classifier " + args[1]);
		System.out.println("#\tdb_loading");
		List<String> lines = Files.readAllLines(new File(args[0]).toPath());
		System.out.println("#\tdb_size\t" + lines.size());
		Sample[] samples = new Sample[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			samples[i] = new Sample(new File(lines.get(i).split("\t")[2]), classifier.getModel(), 0);
			System.out.println("#\tdb_line_read");
		}
		System.out.println("#\ttesting_samples");
		for (Sample sample : samples)
			System.out.println(sample.getSource().getAbsolutePath() + "\t" + classifier.classify(sample));
	}
}
