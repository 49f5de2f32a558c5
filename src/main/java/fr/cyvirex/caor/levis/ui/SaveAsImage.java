package fr.cyvirex.caor.levis.ui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Provides methods to save a graphical component as an image (bmp, jpeg, png, gif, ...).
 */
public class SaveAsImage {

	private static boolean isImageFile(File f) {
		String lowercase = f.getName().toLowerCase();
		if (lowercase.lastIndexOf('.') == -1)
			return false;
		return ImageIO.getImageWritersBySuffix(lowercase.substring(lowercase
				.lastIndexOf('.') + 1)).hasNext();

	}

	/**
	 * Draws the given component and saves it as an image file at the given location.
	 * 
	 * @param panel the component to save as an image file
	 * @param file the location where the image is saved
	 */
	public static void save(JPanel panel, File file) {
		BufferedImage img = new BufferedImage(panel.getSize().width, panel
				.getSize().height, BufferedImage.TYPE_INT_RGB);
		panel.paint(img.getGraphics());
		try {
			String lowercase = file.getName().toLowerCase();
			String suffix = lowercase.substring(lowercase.lastIndexOf('.') + 1);

			if (!isImageFile(file))
				System.err.println("Unable to save graph as '" + suffix
						+ "' image file.\n"
						+ "Try an other image format (jpg, bmp, png, gif,...).");
			else
				ImageIO.write(img, suffix, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the given component and saves it as an image file at the location selected by the user in a file browser.
	 * 
	 * @param panel the component to save as an image file
	 */
	public static void save(final JPanel panel) {
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				return isImageFile(file);
			}

			public String getDescription() {
				return "Image file (bmp, png, jpg, gif,...)";
			}
		};

		JFileChooser fc = new JFileChooser();
		fc.addChoosableFileFilter(filter);
		int choice = fc.showSaveDialog(panel);
		if (choice == JFileChooser.APPROVE_OPTION) {
			save(panel, fc.getSelectedFile());
		}
	}
}
