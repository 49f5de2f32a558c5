/*
 * Drives Levis through learning with each kind of learner and checks what comes out. Before each
 * test, six bright-left images and six noise images become a data base of 8x8 samples split by
 * 0.666, loaded once, and random learning is capped at 10 iterations. Most tests configure a
 * learner through Learner.get and then call learn. That helper learns into classifier.txt, reads
 * the file back, compares the class and every answer, and checks that exactly one log file was
 * written. Parameters set on a learner from Learner.get are expected to reach the learner that
 * learn picks up with the same call.
 */
package fr.cyvirex.caor.levis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.cyvirex.caor.levis.classifier.AdaBoost;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.classifier.MetaClassifier;
import fr.cyvirex.caor.levis.classifier.MultilayerPerceptron;
import fr.cyvirex.caor.levis.learner.AdaBoostLearner;
import fr.cyvirex.caor.levis.learner.GeneticLearner;
import fr.cyvirex.caor.levis.learner.Learner;
import fr.cyvirex.caor.levis.learner.MetaLearner;
import fr.cyvirex.caor.levis.learner.MultilayerPerceptronLearner;
import fr.cyvirex.caor.levis.learner.MutationLearner;
import fr.cyvirex.caor.levis.learner.RandomLearner;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.DataClass;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Learning with each learner through Levis, as the Learn button does. */
public class LearnTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Levis _levis;

	@Before
	public void loadDataBase() throws Exception {
		_levis = TestImages.levis(TestImages.makeClassFolders(folder.newFolder("images"), 6), "0.666");
		_levis.loadDataBase();
		// The cap applies wherever RandomLearner runs, including as the weak learner of AdaBoost
		// and of the meta learner below, which keeps those tests short.
		Learner.get(RandomLearner.class).setParameter(Learner.MAX_ITERATION, 10);
	}

	/** Learns with that learner, and reads the saved classifier back */
	private Classifier learn(Class<?> learnerClass) throws Exception {
		_levis.setLearner(Learner.get(learnerClass));
		File file = new File(folder.getRoot(), "classifier.txt");
		// Learning writes the classifier to that file, which is why it can be read back at once
		// and must answer exactly as the learned one.
		Classifier learned = _levis.learn(file);
		assertNotNull(learned);
		Classifier read = Classifier.read(file);
		assertEquals(learned.getClass(), read.getClass());
		assertSameAnswers(learned, read);
		// Deleting the one log keeps this count at one when a test calls learn several times in a
		// row, as the AdaBoost and genetic loops do.
		File[] logs = folder.getRoot().listFiles((dir, name) -> name.startsWith("classifier.txt__log"));
		assertEquals(1, logs.length);
		logs[0].delete();
		return learned;
	}

	/**
	 * Compares the two classifiers sample by sample over every class of every data base Levis
	 * holds, failing on the first different answer.
	 */
	private void assertSameAnswers(Classifier expected, Classifier actual) {
		for (DataBase dataBase : _levis.getDataBase())
			for (int i = 0; i < dataBase.getNbClasses(); i++) {
				DataClass dataClass = dataBase.getDataClass(i);
				for (int j = 0; j < dataClass.size(); j++)
					assertEquals(expected.classify(dataClass.get(j)), actual.classify(dataClass.get(j)));
			}
	}

	@Test
	public void learnsAMultilayerPerceptron() throws Exception {
		Learner learner = Learner.get(MultilayerPerceptronLearner.class);
		learner.setParameter(Learner.MAX_ITERATION, 3);
		((Classifier) learner.getParameter("classifier")).setParameter("topology", "4 2");
		MultilayerPerceptron perceptron = (MultilayerPerceptron) learn(MultilayerPerceptronLearner.class);
		// 8x8 samples give 64 inputs, and the first number of the topology string, 4, becomes the
		// hidden layer.
		assertEquals(64, perceptron.topology[0]);
		assertEquals(4, perceptron.topology[1]);
	}

	@Test
	public void learnsAtRandom() throws Exception {
		Classifier classifier = learn(RandomLearner.class);
		// Any error rate is accepted; the run only has to end with one between 0 and 1.
		assertTrue(classifier.learningError >= 0 && classifier.learningError <= 1);
	}

	@Test
	public void learnsByMutation() throws Exception {
		Learner learner = Learner.get(MutationLearner.class);
		learner.setParameter(Learner.MAX_ITERATION, 2);
		// Small counts keep the run short: 4 selected, 2 random, 3 mutations each, on 2 threads.
		learner.setParameter(MutationLearner.NUM_SELECTED, 4);
		learner.setParameter(MutationLearner.NUM_RANDOM, 2);
		learner.setParameter(MutationLearner.NUM_MUTATION_EACH, 3);
		learner.setParameter(MutationLearner.NUM_THREAD, 2);
		Classifier classifier = learn(MutationLearner.class);
		assertTrue(classifier.learningError >= 0 && classifier.learningError <= 1);
	}

	@Test
	public void learnsWithAdaBoostBothAlgorithms() throws Exception {
		Learner learner = Learner.get(AdaBoostLearner.class);
		learner.setParameter(Learner.MAX_ITERATION, 3);
		learner.setParameter(AdaBoostLearner.WEAK_LEARNER, RandomLearner.class.getName());
		// The same learner object runs both algorithms in turn; with MAX_ITERATION 3, neither may
		// keep more than 3 weak classifiers.
		for (String algorithm : new String[] { AdaBoostLearner.VIOLA_JONE_VERSION, AdaBoostLearner.WIKIPEDIA_VERSION }) {
			learner.setParameter(AdaBoostLearner.TYPE_ALGO, algorithm);
			AdaBoost adaBoost = (AdaBoost) learn(AdaBoostLearner.class);
			assertTrue(adaBoost.getNbWeakClassifier() <= 3);
		}
	}

	@Test
	public void anErrorInARandomWorkerStopsTheLearning() throws Exception {
		// a 1x1 sample has no control point at its smaller scales
		_levis.getDataBase()[0].setParameter("Width", "1");
		_levis.getDataBase()[0].setParameter("Height", "1");
		// The reload is needed for the new 1x1 size to reach the samples before learning.
		_levis.loadDataBase();
		_levis.setLearner(Learner.get(RandomLearner.class));
		// The failure happens in a worker of the random learner; learn must rethrow it here as an
		// IllegalArgumentException rather than return a classifier.
		try {
			_levis.learn(new File(folder.getRoot(), "classifier.txt"));
			fail("the error of a worker was lost");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void wikipediaAdaBoostLeavesHalfTheWeightOnTheMistakesOfItsWeakClassifier() throws Exception {
		// a positive image in the negative class too: no weak classifier is perfect
		Files.copy(new File(folder.getRoot(), "images/pos/p0.png").toPath(),
				new File(folder.getRoot(), "images/neg/p0.png").toPath());
		_levis.getDataBase()[0].setParameter("Split Factor", "1");
		// The reload picks up both the copied image and the new split factor.
		_levis.loadDataBase();
		Learner learner = Learner.get(AdaBoostLearner.class);
		learner.setParameter(Learner.MAX_ITERATION, 1);
		learner.setParameter(AdaBoostLearner.WEAK_LEARNER, RandomLearner.class.getName());
		learner.setParameter(AdaBoostLearner.TYPE_ALGO, AdaBoostLearner.WIKIPEDIA_VERSION);
		_levis.setLearner(learner);
		AdaBoost adaBoost = (AdaBoost) _levis.learn(new File(folder.getRoot(), "classifier.txt"));
		// with one weak classifier, AdaBoost answers as it does
		assertEquals(1, adaBoost.getNbWeakClassifier());
		// The error measured on the whole data base must be one half within 1e-9.
		assertEquals(0.5, adaBoost.computeLearningError(_levis.getDataBase()[0]), 1e-9);
	}

	/** 3 iterations on 8 perceptrons of 3 hidden neurons */
	private static void setSmallRuns(Learner genetic) throws Exception {
		// Population 8 with 4 selected; the topology string gives 3 hidden neurons, which each run
		// checks.
		genetic.setParameter(Learner.MAX_ITERATION, 3);
		genetic.setParameter(GeneticLearner.POPULATION_SIZE, 8);
		genetic.setParameter(GeneticLearner.SELECTED_SIZE, 4);
		((Classifier) genetic.getParameter("classifier")).setParameter("topology", "3 2");
	}

	@Test
	public void learnsGeneticallyWhenPickedFromTheLearners() throws Exception {
		// The learner comes from the LEARNERS list, the last GeneticLearner found, while learn
		// fetches it with Learner.get; the hidden-layer check shows whether settings made on one
		// reach the other.
		Learner genetic = null;
		for (Learner learner : Learner.LEARNERS)
			if (learner instanceof GeneticLearner)
				genetic = learner;
		setSmallRuns(genetic);
		// Every type in LEARN_TYPES runs in turn with the same small settings.
		for (String type : GeneticLearner.LEARN_TYPES) {
			genetic.setParameter(GeneticLearner.LEARN_TYPE, type);
			MultilayerPerceptron perceptron = (MultilayerPerceptron) learn(GeneticLearner.class);
			assertEquals(3, perceptron.topology[1]);
		}
	}

	@Test
	public void aSecondGeneticRunKeepsNothingOfTheFirst() throws Exception {
		setSmallRuns(Learner.get(GeneticLearner.class));
		learn(GeneticLearner.class);
		// then 4x4 samples all alike: none is better classified than the first data base
		File alike = folder.newFolder("alike");
		// Six black 4x4 images in each of two classes, a and b.
		for (int i = 0; i < 6; i++)
			for (String name : new String[] { "a", "b" })
				TestImages.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), new File(alike, name + "/" + i + ".png"));
		DataBase dataBase = _levis.getDataBase()[0];
		dataBase.setParameter("Directory", alike);
		dataBase.setParameter("Width", "4");
		dataBase.setParameter("Height", "4");
		// Reloading rebuilds the samples at 4x4.
		_levis.loadDataBase();
		// 4x4 gives 16 inputs; a perceptron kept from the first run would still have 64.
		assertEquals(16, ((MultilayerPerceptron) learn(GeneticLearner.class)).topology[0]);
	}

	@Test
	public void metaLearnerSavesEachClassifierAndLearner() throws Exception {
		File output = new File(folder.getRoot(), "meta");
		Learner learner = Learner.get(MetaLearner.class);
		learner.setParameter(MetaLearner.WEAK_LEARNER, RandomLearner.class.getName());
		learner.setParameter(MetaLearner.DIRECTORY, output.getPath());
		// The test parameter names the thread counts to try; the checks below expect two runs,
		// saved as numbers 1 and 2, the second with 2 threads.
		learner.setParameter(MetaLearner.TEST_PARAMETER + "0", RandomLearner.NB_THREAD + "=1:2:1");
		try {
			MetaClassifier meta = (MetaClassifier) learn(MetaLearner.class);
			// The meta classifier must answer as the one saved by the second run.
			assertSameAnswers(Classifier.read(new File(output, "classifier_2.txt")), meta);
		} finally {
			// Cleared in finally so that a later use of the same meta learner does not repeat the
			// sweep, even when an assertion fails.
			learner.setParameter(MetaLearner.TEST_PARAMETER + "0", "");
		}
		assertTrue(new File(output, "classifier_1.txt").isFile());
		// The saved learner file starts with the learner's class name and holds the thread count
		// as a name and a value separated by a tab.
		List<String> config = Files.readAllLines(new File(output, "learner_2.txt").toPath());
		assertEquals(RandomLearner.class.getName(), config.get(0));
		assertTrue(config.contains(RandomLearner.NB_THREAD + "\t2"));
	}
}
