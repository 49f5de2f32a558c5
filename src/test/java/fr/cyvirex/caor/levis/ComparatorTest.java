/*
 * Runs the Comparator on a saved data base and a control points classifier, with an external
 * validator script, and checks the set of files whose answers differ. compare rebuilds the images
 * and the data base on each call. It keeps the image folder in _images, so a test can name a file
 * it expects.
 */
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

	/**
	 * Built from the basedir system property.
	 */
	private static final String VALIDATOR = System.getProperty("basedir") + "/stubs/validator/validator.sh";

	/** The images of the last data base compared */
	private File _images;

	/** @return the files whose answers differ, for a control points classifier with that preprocessing */
	private Set<String> compare(Comparator comparator, String preprocessing, String command) throws Exception {
		_images = TestImages.makeClassFolders(folder.newFolder(), 4);
		Levis levis = TestImages.levis(_images, "0.5");
		levis.loadDataBase();
		File dataBase = TestImages.saveDataBase(levis, folder.newFile());
		File classifier = folder.newFile();
		Files.write(classifier.toPath(), ("fr.cyvirex.caor.levis.classifier.ControlPoints\nmodel width = 8\n"
				+ "model height = 8\nmodel preprocessing = " + preprocessing + "\nmodel isColor = true\n"
				+ "model channel = Gray\nmodel negative class id = 0\n\n0\n1 1 2 1 1 2\n6 1 5 1 6 2\n").getBytes());

		comparator.setParameter(Comparator.DATA_BASE, dataBase);
		comparator.setParameter(Comparator.CLASSIFIER, classifier);
		comparator.setParameter(Comparator.COMMAND, command);
		return comparator.run(null);
	}

	/**
	 * Lists names in the working directory that begin with c:\test_java_. The first test checks
	 * that a run leaves their count unchanged.
	 */
	private static String[] debugFiles() {
		return new File(".").list((dir, name) -> name.startsWith("c:\\test_java_"));
	}

	@Test
	public void bothCodesAreCompatible() throws Exception {
		int debugFiles = debugFiles().length;
		assertEquals(0, compare(new Comparator(), "None", VALIDATOR).size());
		assertEquals(debugFiles, debugFiles().length);
	}

	@Test
	public void aPreprocessingTheValidatorLacksGivesDifferences() throws Exception {
		// With SobelX preprocessing the answers differ, at least for pos/p0.png.
		Set<String> differences = compare(new Comparator(), "SobelX", VALIDATOR);
		assertTrue(differences.contains(new File(_images, "pos/p0.png").getAbsolutePath()));
	}

	@Test
	public void aSecondRunComparesItsOwnDataBase() throws Exception {
		Comparator comparator = new Comparator();
		// a first run with a command that does not exist
		compare(comparator, "None", new File(folder.getRoot(), "nothere.sh").getPath());
		// After a run whose command cannot start, the same Comparator must still compare the new
		// base and find no difference.
		assertEquals(0, compare(comparator, "None", VALIDATOR).size());
	}

	@Test(timeout = 120000)
	public void aValidatorThatWritesMuchOnItsErrorStreamIsRead() throws Exception {
		File command = folder.newFile("validator.sh");
		// The script writes 300000 bytes to standard error before handing over to the validator. A
		// child whose error stream is not read blocks once the pipe fills, and the timeout turns
		// that into a failure.
		Files.write(command.toPath(), ("#!/bin/sh\nhead -c 300000 /dev/zero | tr '\\0' x >&2\nexec " + VALIDATOR
				+ " \"$@\"\n").getBytes());
		command.setExecutable(true);
		assertEquals(0, compare(new Comparator(), "None", command.getPath()).size());
	}
}
