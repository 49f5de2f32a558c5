/*
 * Applies named image filters to a BufferedImage. process looks up a public static method of this
 * class whose name equals the given string and calls it reflectively, so each entry of NAMES must
 * match such a method exactly. The Sobel filters convolve with fixed 3x3 kernels, and Sobel merges
 * the two results by a bitwise OR of RGB values. EqualizeHisto remaps sample values through the
 * cumulative histogram.
 */
package fr.cyvirex.caor.levis.sample;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class Preprocessing {
	
	/**
	 * Entries double as method names for process, and their positions are the indices
	 * getPreprocessingIndex returns.
	 */
	public final static String[] NAMES = new String[] { "None", "SobelX", "SobelY", "Sobel", "EqualizeHisto",};	

	public static int getPreprocessingIndex(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			// The match is exact and case-sensitive, so "sobel" gives -1.
			if (NAMES[i].compareTo(name) == 0)
				return i;
		}
		return -1; // Can't find processing type: process() will return the original image.
	}

	public static BufferedImage process(BufferedImage image, String preproc) {

		try {
			Class[] parameters = new Class[] { BufferedImage.class };
			java.lang.reflect.Method method;

			// Any failure is caught below and the input image is returned unchanged. This covers
			// an unknown or null name and an exception thrown inside the filter.
			method = Preprocessing.class.getMethod(preproc, parameters);
			// The receiver is null because every filter is static.
			return (BufferedImage) method.invoke(null, image);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	public static BufferedImage None(BufferedImage image) {
		return image;
	}

	public static BufferedImage SobelX(BufferedImage image) {

		// The rows are -1 -2 -1, 0 0 0 and 1 2 1, so the response is the weighted difference
		// between the row below and the row above. ConvolveOp's default edge handling zero-fills a
		// one-pixel border.
		Kernel kx = new Kernel(3, 3, new float[] { -1, -2, -1, 0, 0, 0, 1, 2, 1 });

		return convolve(image, kx);

	}

	public static BufferedImage SobelY(BufferedImage image) {

		Kernel ky = new Kernel(3, 3, new float[] { -1, 0, 1, -2, 0, 2, -1, 0, 1 });

		return convolve(image, ky);
	}

	public static BufferedImage Sobel(BufferedImage image) {

		BufferedImage x = SobelX(image);
		BufferedImage y = SobelY(image);

		return or(x, y);
	}

	public static BufferedImage EqualizeHisto(BufferedImage image) {

		if (image == null)
			return null;

		Raster raster = image.getData();
		final int height = raster.getHeight();
		final int width = raster.getWidth();

		final int size = width * height * raster.getNumBands();

		final int[] in = new int[size];
		final int[] out = new int[size];
		raster.getPixels(0, 0, width, height, in);

		// Calcul de l'histograme de l'image d'entree

		final int[] histogram = new int[256];
		final double[] pro_dis = new double[256];
		final double[] cum_dis = new double[256];

		for (int i = 0; i < 256; i++) {
			histogram[i] = 0;

		}

		// All bands share one histogram and each sample indexes it directly, so sample values must
		// lie in 0..255.
		for (int i = 0; i < size; i++) {
			histogram[in[i]]++;
		}

		// Calcul de la probabilite de distribuer de chaque pixel

		for (int i = 0; i < 256; i++) {
			pro_dis[i] = (double) histogram[i] / size;
		}

		double sum = 0;

		for (int i = 0; i < 256; i++) {
			sum += pro_dis[i];
			cum_dis[i] = sum;
		}

		// Creation de l'image de l'histograme

		for (int i = 0; i < size; i++) {

			// Example: samples {0, 0, 128, 255} give cumulative fractions 0.5, 0.75 and 1.0. These
			// map to (int)127.5 = 127, (int)191.25 = 191 and 255.
			out[i] = (int) (255 * cum_dis[in[i]]);
		}

		WritableRaster result = raster.createCompatibleWritableRaster();
		result.setPixels(0, 0, width, height, out);
		return new BufferedImage(image.getColorModel(), result, false, null);
	}

	private static BufferedImage or(BufferedImage i1, BufferedImage i2) {

		int w = Math.min(i1.getWidth(), i2.getWidth());
		int h = Math.min(i1.getHeight(), i2.getHeight());

		// The result is TYPE_INT_RGB and is cropped to the smaller width and the smaller height of
		// the two inputs.
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				result.setRGB(x, y, i1.getRGB(x, y) | i2.getRGB(x, y));
			}
		}

		return result;
	}

	private static BufferedImage convolve(BufferedImage image, Kernel kernel) {

		ConvolveOp cop = new ConvolveOp(kernel);

		return cop.filter(image, null);

	}

}
