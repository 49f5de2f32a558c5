package fr.cyvirex.caor.levis;

import fr.cyvirex.caor.levis.sample.DataBase;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Makes the image folders of the tests: "neg" holds noise, "pos" images
 * bright on their left half and dark on their right half.
 */
public class TestImages {

	public static File makeClassFolders(File root, int nbImages) throws IOException {
		// A fixed seed gives the same images on every run.
		Random random = new Random(1);
		for (int i = 0; i < nbImages; i++) {
			BufferedImage pos = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			BufferedImage neg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 8; y++) {
					// Left pixels are 180 to 209 and right pixels 40 to 69, so the two halves
					// never share a level.
					pos.setRGB(x, y, gray((x < 4 ? 180 : 40) + random.nextInt(30)));
					neg.setRGB(x, y, gray(random.nextInt(256)));
				}
			write(pos, new File(root, "pos/p" + i + ".png"));
			write(neg, new File(root, "neg/n" + i + ".png"));
		}
		return root;
	}

	public static int gray(int level) {
		// The same level goes in red, green and blue, e.g. 100 gives 0x646464; a level above 255
		// would spill into the next channel.
		return (level << 16) | (level << 8) | level;
	}

	public static void write(BufferedImage image, File file) throws IOException {
		// ImageIO.write does not create missing folders.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/** Saves the data base of levis in that file, as the Save button does */
	public static File saveDataBase(Levis levis, File file) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		levis.saveDataBase(writer);
		writer.close();
		return file;
	}

	/** @return a Levis whose data base is that folder, 8x8 samples, split by splitFactor */
	public static Levis levis(File directory, String splitFactor) throws Exception {
		Levis levis = new Levis();
		// Only the first data base is set up.
		DataBase dataBase = levis.getDataBase()[0];
		dataBase.setParameter("Directory", directory);
		dataBase.setParameter("Width", "8");
		dataBase.setParameter("Height", "8");
		dataBase.setParameter("Split Factor", splitFactor);
		return levis;
	}
}
