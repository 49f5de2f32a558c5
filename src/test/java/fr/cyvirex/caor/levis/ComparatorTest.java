package fr.cyvirex.caor.levis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Comparator against the stand-in validator of stubs/validator. */
public class ComparatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** @return the files whose answers differ, for a control points classifier with that preprocessing */
	private Set<String> compare(String preprocessing) throws Exception {
		Levis levis = TestImages.levis(TestImages.makeClassFolders(folder.newFolder("images"), 4), "0.5");
		levis.loadDataBase();
		File dataBase = TestImages.saveDataBase(levis, folder.newFile("database.txt"));
		File classifier = folder.newFile("classifier.txt");
		Files.write(classifier.toPath(), ("fr.cyvirex.caor.levis.classifier.ControlPoints\nmodel width = 8\n"
				+ "model height = 8\nmodel preprocessing = " + preprocessing + "\nmodel isColor = true\n"
				+ "model channel = Gray\nmodel negative class id = 0\n\n0\n1 1 2 1 1 2\n6 1 5 1 6 2\n").getBytes());

		Comparator comparator = new Comparator();
		comparator.setParameter(Comparator.DATA_BASE, dataBase);
		comparator.setParameter(Comparator.CLASSIFIER, classifier);
		comparator.setParameter(Comparator.COMMAND, System.getProperty("basedir") + "/stubs/validator/validator.sh");
		return comparator.run(null);
	}

	@Test
	public void bothCodesAreCompatible() throws Exception {
		assertEquals(0, compare("None").size());
	}

	@Test
	public void aPreprocessingTheValidatorLacksGivesDifferences() throws Exception {
		Set<String> differences = compare("SobelX");
		assertTrue(differences.contains(new File(folder.getRoot(), "images/pos/p0.png").getAbsolutePath()));
	}
}
