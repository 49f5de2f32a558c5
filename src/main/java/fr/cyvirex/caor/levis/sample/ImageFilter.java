package fr.cyvirex.caor.levis.sample;

import java.io.File;
import java.io.FileFilter;

import javax.imageio.ImageIO;

/**
 * Accepts the plain files whose extension ImageIO can read.
 */
public class ImageFilter implements FileFilter {

	public boolean accept(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return file.isFile() && dot > 0 && ImageIO.getImageReadersBySuffix(name.substring(dot + 1)).hasNext();
	}
}
