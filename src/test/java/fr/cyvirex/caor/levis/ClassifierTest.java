/*
 * Checks the classifiers on small 8 by 8 gray samples: reading them from text, their decisions,
 * their error measures, and what the program does with a loaded one. The text constants are
 * written to the temporary folder and read back through Classifier.read. The sample helper fills
 * the left four columns with one gray and the right four with another, so control points comparing
 * the two sides give predictable answers. Answer always gives the same class, for tests where only
 * vote or error arithmetic matters.
 */
package fr.cyvirex.caor.levis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.cyvirex.caor.levis.classifier.AdaBoost;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.classifier.MultilayerPerceptron;
import fr.cyvirex.caor.levis.learner.AdaBoostLearner;
import fr.cyvirex.caor.levis.learner.Learner;
import fr.cyvirex.caor.levis.learner.MultilayerPerceptronLearner;
import fr.cyvirex.caor.levis.learner.RandomLearner;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.Sample;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassifierTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Model lines for an 8 by 8 gray model with negative class 0, the same settings sample builds.
	 * Classifier.read hands them to new Sample(reader) when it is given no parent model.
	 */
	private static final String MODEL = "model width = 8\nmodel height = 8\nmodel preprocessing = None\n"
			+ "model isColor = true\nmodel channel = Gray\nmodel negative class id = 0\n\n";

	/** Two control points classifiers: a bright left side against a dark right side */
	private static final String ADABOOST = AdaBoost.class.getName() + "\n" + MODEL + "2\n1.0\n"
			+ "fr.cyvirex.caor.levis.classifier.ControlPoints\n0\n1 1 2 1 1 2\n6 1 5 1 6 2\n0.5\n"
			+ "fr.cyvirex.caor.levis.classifier.ControlPoints\n0\n1 4 2 5 1 6\n6 4 5 5 6 6\n";

	/** A weak classifier of the tests: always the same answer */
	private static class Answer extends Classifier {
		private static final long serialVersionUID = 1L;
		private int _answer;

		Answer(int answer) {
			_answer = answer;
		}

		public int classify(Sample sample) {
			return _answer;
		}

		protected void writeData(BufferedWriter writer) {
		}

		protected void readData(BufferedReader reader) {
		}
	}

	private File write(String name, String content) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	/** @return a sample whose pixels are left on the columns < 4, right on the others */
	private static Sample sample(int left, int right) {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				image.setRGB(x, y, TestImages.gray(x < 4 ? left : right));
		return new Sample(image, new File("s.png"), Sample.getModelInstance(8, 8, "None", "Gray", true, 0), 0, true);
	}

	@Test
	public void precisionRecallOfALoadedAdaBoost() throws Exception {
		File images = TestImages.makeClassFolders(folder.newFolder("images"), 6);
		String lines = "";
		for (String name : new String[] { "neg", "pos" })
			for (File image : new File(images, name).listFiles())
				lines += "L\t" + name + "\t" + image + "\nT\t" + name + "\t" + image + "\n";
		Levis levis = TestImages.levis(write("database.txt", lines), "");
		levis.loadDataBase();
		File file = write("adaboost.txt", ADABOOST);
		levis.addfoundClassifier(Classifier.read(file));
		levis.setClassifierFile(file);
		assertTrue(levis.computePRtest());
		// The precision recall file is found in the temporary folder by the prefix
		// adaboost.txt__PR, taken from the classifier file set just above.
		String[] names = folder.getRoot().list((dir, name) -> name.startsWith("adaboost.txt__PR"));
		List<String> pr = Files.readAllLines(new File(folder.getRoot(), names[0]).toPath());
		assertEquals("// Precision Recall", pr.get(0));
		// the lowest threshold takes every sample, 6 positives of 12
		assertEquals("0.5 1.0", pr.get(1));
		// The last point keeps recall 1.0 with precision above the 0.5 base rate, so at that
		// threshold some negatives are dropped without losing a positive.
		String[] last = pr.get(pr.size() - 1).split(" ");
		assertTrue(Double.parseDouble(last[0]) > 0.5);
		assertEquals("1.0", last[1]);
	}

	@Test
	public void miniNegExtractCopiesOnlyFalsePositives() throws Exception {
		File images = TestImages.makeClassFolders(folder.newFolder("images"), 1);
		File output = folder.newFolder("output");
		Classifier classifier = Classifier.read(write("adaboost.txt", ADABOOST));
		// Only the positive image may reach the output folder. The uniform sample gives the
		// control points no brighter or darker side, and controlPointsAreAllBrighterOrAllDarker
		// shows that such a sample gets 0.
		MiniNegExtract.extract(new Sample(new File(images, "pos/p0.png"), classifier.getModel(), 0), classifier, output);
		MiniNegExtract.extract(sample(50, 50), classifier, output);
		assertArrayEquals(new String[] { "p0.png" }, output.list());
	}

	@Test
	public void adaBoostVotesWithHalfTheAlpha() {
		// Traced as the weight of the Answer(1) votes against the weight of the Answer(0) votes:
		// 1.0 against 1.0 gives 1, so a tie goes to class 1; 1.0 against 1.5 gives 0; 1.6 against
		// 1.5 gives 1.
		AdaBoost adaBoost = new AdaBoost();
		adaBoost.add(new Answer(1), 1.0);
		adaBoost.add(new Answer(0), 1.0);
		assertEquals(1, adaBoost.classify(sample(0, 0)));
		adaBoost.add(new Answer(0), 0.5);
		assertEquals(0, adaBoost.classify(sample(0, 0)));
		adaBoost.add(new Answer(1), 0.6);
		assertEquals(1, adaBoost.classify(sample(0, 0)));
		assertEquals(4, adaBoost.getNbWeakClassifier());
	}

	@Test
	public void controlPointsAreAllBrighterOrAllDarker() throws Exception {
		// Level 0 text: points (1, 1) and (2, 5) form the first group, (6, 1) the second.
		// Coordinates are x then y, so the first group lies in the left half of sample and the
		// second in the right.
		String name = "fr.cyvirex.caor.levis.classifier.ControlPoints\n" + MODEL;
		Classifier level0 = Classifier.read(write("level0.txt", name + "0\n1 1 2 5\n6 1\n"));
		// Left 200 against right 50 makes every first-group point brighter, so 1. With 50 against
		// 200 every point is darker, also 1. Equal sides give 0.
		assertEquals(1, level0.classify(sample(200, 50)));
		assertEquals(1, level0.classify(sample(50, 200)));
		assertEquals(0, level0.classify(sample(100, 100)));
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, TestImages.gray(200));
		image.setRGB(6, 1, TestImages.gray(100));
		// On a black image with (1, 1) at 200 and (6, 1) at 100, (1, 1) is brighter but (2, 5),
		// still 0, is darker. The groups are mixed, so the answer is 0.
		assertEquals(0, level0.classify(new Sample(image, new File("m.png"), level0.getModel(), 0, true)));
		// level 1: half size, (0, 0) stands for the pixels 0 and 1 of the rows 0 and 1
		Classifier level1 = Classifier.read(write("level1.txt", name + "1\n0 0\n3 3\n"));
		// At level 1 the block (0, 0) holds 0, 0, 0 and the 200 of (1, 1), and the block (3, 3)
		// covers (6, 6) to (7, 7). With 30 in (6, 6) the first block is brighter, so 1.
		image.setRGB(6, 6, TestImages.gray(30));
		assertEquals(1, level1.classify(new Sample(image, new File("m.png"), level1.getModel(), 0, true)));
		image.setRGB(6, 6, TestImages.gray(0));
		// With (6, 6) back to 0 and 200 in (7, 7), both blocks hold the same total of 200. Neither
		// is brighter nor darker, so 0.
		image.setRGB(7, 7, TestImages.gray(200));
		assertEquals(0, level1.classify(new Sample(image, new File("m.png"), level1.getModel(), 0, true)));
	}

	@Test
	public void learningErrorIsWeightedAndErrorIsCounted() throws Exception {
		DataBase dataBase = TestImages.levis(TestImages.makeClassFolders(folder.getRoot(), 2), "1").getDataBase()[0];
		dataBase.load(null, "A");
		dataBase.initUniformallyWeigth();
		dataBase.getDataClass(0).get(0).weightLearning = 0.7;
		Classifier classifier = new Answer(1);
		// Answer(1) misses the two class 0 samples, 0.7 + 0.25 = 0.95, over a total of 0.7 + 3 ×
		// 0.25 = 1.45.
		assertEquals(0.95 / 1.45, classifier.computeLearningError(dataBase), 1e-12);
		assertEquals(0.95 / 1.45, classifier.learningError, 1e-12);
		// computeLearningError(dataBase) passes isRootLearner false, so the missed sample is not
		// marked yet.
		assertFalse(dataBase.getDataClass(0).get(0).missClassified);
		// Unweighted, 2 misses out of 4 give 0.5. With isRootLearner true the misses are now
		// marked.
		assertEquals(0.5, classifier.computeError(dataBase, true), 1e-12);
		assertTrue(dataBase.getDataClass(0).get(1).missClassified);
		assertFalse(dataBase.getDataClass(1).get(1).missClassified);
		// The other Answer never computed its error and keeps -1, below 0.95 / 1.45.
		assertTrue(classifier.compareTo(new Answer(0)) > 0);
	}

	@Test
	public void readGivesNullForWhatIsNotAClassifier() throws Exception {
		// read catches each failure and returns null: an unknown class name, a class that is not a
		// Classifier, and a missing file.
		assertNull(Classifier.read(write("text.txt", "hello\n")));
		assertNull(Classifier.read(write("string.txt", "java.lang.String\n" + MODEL)));
		assertNull(Classifier.read(new File(folder.getRoot(), "none.txt")));
	}

	@Test
	public void levisIniKeepsTheLearnersAndClassifiers() throws Exception {
		// Learner.get returns shared instances, so loadConfig is checked to refill these same
		// objects.
		Learner adaBoostLearner = Learner.get(AdaBoostLearner.class);
		Learner perceptronLearner = Learner.get(MultilayerPerceptronLearner.class);
		Levis levis = TestImages.levis(folder.getRoot(), "");
		levis.getDataBase()[0].setParameter("Preprocessing", "SobelX");
		levis.setLearner(adaBoostLearner);
		adaBoostLearner.setParameter(AdaBoostLearner.WEAK_LEARNER, perceptronLearner);
		adaBoostLearner.setParameter(AdaBoostLearner.TYPE_ALGO, AdaBoostLearner.WIKIPEDIA_VERSION);
		perceptronLearner.setParameter(MultilayerPerceptronLearner.MOMENTUM, 0.3);
		((Classifier) perceptronLearner.getParameter("classifier")).setParameter("topology", "5 3 2");
		File ini = new File(folder.getRoot(), "levis.ini");
		levis.saveConfig(ini);

		adaBoostLearner.setParameter(AdaBoostLearner.WEAK_LEARNER, RandomLearner.class);
		adaBoostLearner.setParameter(AdaBoostLearner.TYPE_ALGO, AdaBoostLearner.VIOLA_JONE_VERSION);
		perceptronLearner.setParameter(MultilayerPerceptronLearner.MOMENTUM, 0.1);
		perceptronLearner.setParameter("classifier", new MultilayerPerceptron());
		Levis loaded = new Levis();
		loaded.loadConfig(ini);
		assertSame(adaBoostLearner, loaded.getLearner());
		assertSame(perceptronLearner, adaBoostLearner.getParameter(AdaBoostLearner.WEAK_LEARNER));
		assertEquals(AdaBoostLearner.WIKIPEDIA_VERSION, adaBoostLearner.getParameter(AdaBoostLearner.TYPE_ALGO));
		assertEquals(0.3, perceptronLearner.getParameter(MultilayerPerceptronLearner.MOMENTUM));
		assertEquals("[5, 3, 2]", Arrays.toString((int[]) ((Classifier) perceptronLearner.getParameter("classifier"))
				.getParameter("topology")));
		DataBase dataBase = loaded.getDataBase()[0];
		assertEquals(folder.getRoot().getAbsoluteFile(), dataBase.getParameter("Directory"));
		assertEquals(8, dataBase.getParameter("Width"));
		assertEquals("SobelX", dataBase.getParameter("Preprocessing"));
		assertEquals(-1.0, dataBase.getParameter("Split Factor"));
		// Puts the shared learner back to the weak learner that the other tests expect.
		adaBoostLearner.setParameter(AdaBoostLearner.WEAK_LEARNER, RandomLearner.class);
	}
}
