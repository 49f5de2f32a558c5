/*
 * Checks how a DataBase loads images from class folders or from a text list, splits them into
 * learn and test parts, and preprocesses them. It also covers reordering classes, choosing the
 * negative class and handling learning weights. Most tests build their images through TestImages
 * and a Levis whose split factor sets the learn share.
 */
package fr.cyvirex.caor.levis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.Sample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataBaseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsAFolderOfClassFoldersAndSplitsIt() throws Exception {
		// Six images per class split at 0.5 put three of each class in learn and three in test, 6
		// samples each.
		Levis levis = TestImages.levis(TestImages.makeClassFolders(folder.getRoot(), 6), "0.5");
		levis.loadDataBase();
		DataBase learn = levis.getDataBase()[0], test = levis.getDataBase()[1];
		assertEquals(2, learn.getNbClasses());
		assertEquals("neg", learn.getClassName(0));
		assertEquals("pos", test.getClassName(1));
		assertEquals(6, learn.getNbSamples());
		assertEquals(6, test.getNbSamples());
		assertEquals(3, test.getDataClass(1).size());
		// The learn and test parts of pos share a unique id, since DataClass keys unique ids on
		// the class name.
		assertEquals(learn.getDataClass(1).getUniqueId(), test.getDataClass(1).getUniqueId());
		Sample sample = learn.getDataClass(1).get(0);
		assertEquals(1, sample.classId);
		// The model is 8 by 8, so each sample holds 64 values.
		assertEquals(64, sample.getData().length);
		assertTrue(sample.getSource().getName().startsWith("p"));
	}

	@Test
	public void savesAndLoadsBackATxtDataBase() throws Exception {
		// Three images per class at 0.666 give two learn samples and one test sample per class,
		// hence 6 lines.
		Levis levis = TestImages.levis(TestImages.makeClassFolders(folder.newFolder("images"), 3), "0.666");
		levis.loadDataBase();
		File saved = TestImages.saveDataBase(levis, folder.newFile("database.txt"));
		List<String> lines = Files.readAllLines(saved.toPath());
		assertEquals(6, lines.size());
		// Each line is kind, class name and absolute path, tab separated, with learn lines first.
		assertTrue(lines.get(0).startsWith("L\tneg\t" + folder.getRoot().getAbsolutePath()));
		assertTrue(lines.get(5).startsWith("T\tpos\t"));

		Levis reloaded = TestImages.levis(saved, "");
		reloaded.loadDataBase();
		DataBase learn = reloaded.getDataBase()[0], test = reloaded.getDataBase()[1];
		assertEquals(2, learn.getNbClasses());
		assertEquals(2, test.getNbClasses());
		assertEquals("pos", test.getClassName(1));
		assertEquals(2, learn.getDataClass(1).size());
		assertEquals(1, test.getDataClass(1).size());
		assertEquals(1, test.getDataClass(1).get(0).classId);
		assertEquals(levis.getDataBase()[1].getDataClass(1).get(0).getSource(), test.getDataClass(1).get(0).getSource());
	}

	@Test
	public void equalizesTheHistogramOfColourImages() throws Exception {
		Levis levis = TestImages.levis(TestImages.makeClassFolders(folder.getRoot(), 1), "1");
		// The preprocessing is set before loading, so it applies as the images are read.
		// Equalizing stretches the brightest pixel to 255.
		levis.getDataBase()[0].setParameter("Preprocessing", "EqualizeHisto");
		levis.loadDataBase();
		int max = 0;
		for (int pixel : levis.getDataBase()[0].getDataClass(1).get(0).getData())
			max = Math.max(max, pixel);
		assertEquals(255, max);
	}

	@Test
	public void aMissingDirectoryIsAnError() throws Exception {
		DataBase dataBase = new DataBase();
		dataBase.setParameter("Directory", new File(folder.getRoot(), "nothing"));
		try {
			dataBase.load(null, "A");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("does not exist"));
		}
	}

	@Test
	public void reordersClassesAndKeepsTheNegativeClass() throws Exception {
		File root = TestImages.makeClassFolders(folder.getRoot(), 2);
		// Adds a black image in a third folder. Class folders load in name order, so other sits
		// between neg and pos.
		TestImages.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), new File(root, "other/o.png"));
		DataBase dataBase = TestImages.levis(root, "1").getDataBase()[0];
		dataBase.load(null, "A");
		assertEquals("other", dataBase.getClassName(1));
		DataClass neg = dataBase.getDataClass(0), other = dataBase.getDataClass(1), pos = dataBase.getDataClass(2);
		assertEquals(0, dataBase.getSampleModel().negClassId);

		// setOrder takes unique ids, not positions: pos, other, neg. Each moved class passes its
		// new id on to its samples, and the negative class id follows neg from 0 to 2.
		dataBase.setOrder(new int[] { pos.getUniqueId(), other.getUniqueId(), neg.getUniqueId() });
		assertSame(pos, dataBase.getDataClass(0));
		assertEquals(2, neg.getClassId());
		assertEquals(2, neg.get(0).classId);
		assertEquals(0, pos.get(1).classId);
		assertEquals(2, dataBase.getSampleModel().negClassId);
		assertSame(other, dataBase.getDataClassByUniqueId(other.getUniqueId()));

		// setNegClassId also takes a unique id. It stores that class's position, here 0, in the
		// model and in every sample, and -1 means no negative class.
		dataBase.setNegClassId(pos.getUniqueId());
		assertEquals(0, dataBase.getSampleModel().negClassId);
		assertEquals(0, neg.get(0).negClassId);
		dataBase.setNegClassId(-1);
		assertEquals(-1, dataBase.getSampleModel().negClassId);
		// An unknown unique id gives null.
		assertNull(dataBase.getDataClassByUniqueId(-5));
	}

	@Test
	public void weightsAreUniformNormalizedAndDrawn() throws Exception {
		DataBase dataBase = TestImages.levis(TestImages.makeClassFolders(folder.getRoot(), 2), "1").getDataBase()[0];
		dataBase.load(null, "A");
		dataBase.initUniformallyWeigth();
		Sample first = dataBase.getDataClass(0).get(0);
		// Four samples with uniform weights get 0.25 each, both as learning and as uniform weight.
		assertEquals(0.25, first.weightLearning, 1e-12);
		assertEquals(0.25, dataBase.getDataClass(1).get(1).weightUniform, 1e-12);
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++)
				dataBase.getDataClass(i).get(j).weightLearning = 0;
		first.weightLearning = 3;
		// With only the first sample weighted, at 3, normalizing makes its weight 1.
		dataBase.normalizeLearningWeights();
		assertEquals(1, first.weightLearning, 1e-12);
		// A draw by learning weight (true) can only give the first sample. A uniform draw gives
		// another sample within 200 tries.
		for (int i = 0; i < 20; i++)
			assertSame(first, dataBase.getRandomSample(true));
		boolean other = false;
		for (int i = 0; i < 200; i++)
			other |= dataBase.getRandomSample(false) != first;
		assertTrue(other);
	}
}
