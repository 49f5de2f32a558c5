/*
 * Holds one labelled image converted to the size and channel settings of a model sample, plus the
 * weights and flag used while boosting. A model instance, built by getModelInstance with classId
 * -1, carries width, height, preprocessing, channel, colour flag and negative class id. The other
 * constructors copy those settings and derive the pixel array through ImageUtils. write and read
 * store the model settings as six "model key = value" lines and a blank line, in a fixed order.
 * ThreeScale, IntegralImage and VectorImage views are built from this sample on first request and
 * then cached.
 */
package fr.cyvirex.caor.levis.sample;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

public class Sample implements Serializable {
	private static final long serialVersionUID = 1L;

	protected File _src;
	/**
	 * This field is transient, like the resized image and the cached views, so all of them are
	 * null after Java deserialization; _imageData is not transient and is kept.
	 */
	protected transient BufferedImage _imageOrigine;
	protected transient BufferedImage _imageResize;
	protected int[] _imageData;

	public int width;
	public int height;
	public int classId;
	public String preprocessing;
	public boolean isColor;
	public String channel;
	public int negClassId;

	// Used for boosting learning
	public double weightLearning;
	public double weightUniform;
	public boolean missClassified;

	
	/**
	 * Copies only the model settings. classId stays 0, and there is no source file or pixel data.
	 */
	public Sample(Sample model){
		this.width = model.width;
		this.height = model.height;
		this.preprocessing = model.preprocessing;
		this.isColor = model.isColor;
		this.channel = model.channel;
		this.negClassId = model.negClassId;
	}
	
	public Sample(File src, Sample model, int classId) throws IOException {
		this.width = model.width;
		this.height = model.height;
		this.preprocessing = model.preprocessing;
		this.isColor = model.isColor;
		this.channel = model.channel;
		this.classId = classId;
		this.negClassId = model.negClassId;

		_src = src;
		BufferedImage image = ImageIO.read(_src);
		// ImageIO.read returns null when no registered reader accepts the file.
		if (image == null)
			throw new IOException("Cannot read the image " + _src);
		_imageOrigine = javaBugGrayImage(image);
		missClassified = false;
		try {
			
			// The channel data is resized from the source size to the model width and height. If
			// anything in this block throws, the trace is printed and _imageData and _imageResize
			// stay null.
			_imageData = ImageUtils.resize(ImageUtils.getData(_imageOrigine, channel, isColor), _imageOrigine.getWidth(),
					_imageOrigine.getHeight(), this.width, this.height);
			boolean isC = false;
			// A colour buffered image is built only when channel is "all" in any case and isColor
			// is set; otherwise isC stays false.
			if (this.channel.compareToIgnoreCase("all") == 0 && this.isColor)
				isC = true;
			_imageResize = ImageUtils.toBufferedImage(_imageData, this.width, this.height, isC);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public Sample(BufferedReader sampleReader) throws Exception {
		read(sampleReader);
	}

	public Sample(BufferedImage image, File src, Sample model, int classId, boolean keepSource) {
		this.width = model.width;
		this.height = model.height;
		this.preprocessing = model.preprocessing;
		this.isColor = model.isColor;
		this.channel = model.channel;
		this.classId = classId;
		this.negClassId = model.negClassId;

		_src = src;
		// When keepSource is false, getImage(false) returns null. Unlike the file constructor,
		// this path does not pass gray images through javaBugGrayImage.
		_imageOrigine = (keepSource ? image : null);
		missClassified = false;
		try {
			
			_imageData = ImageUtils.resize(ImageUtils.getData(image, channel, isColor), image.getWidth(),
					image.getHeight(), this.width, this.height);
			boolean isC = false;
			if (this.channel.compareToIgnoreCase("All") == 0 && this.isColor)
				isC = true;
			_imageResize = ImageUtils.toBufferedImage(_imageData, this.width, this.height, isC);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static Sample getModelInstance(int width, int height, String preprocessing, String channel, boolean isColor,
			int negClassId) {

		return new Sample(width, height, preprocessing, channel, isColor, negClassId);

	}

	/**
	 * classId is set to -1 rather than to a class label.
	 */
	public Sample(int width, int height, String preprocessing, String channel, boolean isColor, int negClassId) {
		this.width = width;
		this.height = height;
		this.preprocessing = preprocessing;
		this.isColor = isColor;
		this.channel = channel;
		this.classId = -1;
		this.negClassId = negClassId;
	}

	private BufferedImage javaBugGrayImage(BufferedImage image) {
		// There is a java bug on image GRAY I/O
		// So if we have such an image, this function copy pixels to an
		// gray-buffered image (grey you understand).

		if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			// This is an identity palette: index i maps to red, green and blue all equal to i, so
			// drawing into the indexed image keeps each gray level.
			byte[] reds = new byte[256];
			for (int i = 0; i < reds.length; i++) {
				reds[i] = (byte) i;
			}

			IndexColorModel cm = new IndexColorModel(8, reds.length, reds, reds, reds);

			BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_BYTE_INDEXED, cm);

			((Graphics2D) newImage.getGraphics()).drawImage(image, AffineTransform.getRotateInstance(0), null);
			// Releases the original image's resources once its pixels have been copied.
			image.flush();
			image = newImage;
		}

		return image;
	}

	public String toString() {
		// Needs a source file; on a model instance _src is null and this throws
		// NullPointerException.
		return _src.getName();
	}

	public BufferedImage getImage(boolean resized) {	
		if (!resized)
			return _imageOrigine;
		else
			return _imageResize;
	}

	public boolean isMissClassified() {
		return missClassified;
	}

	public void setSource(File src) {
		_src = src;
	}

	public final File getSource() {
		return _src;
	}

	public void write(BufferedWriter resultWriter) throws IOException {

		resultWriter.write("model width = " + width + "\n");
		resultWriter.write("model height = " + height + "\n");
		resultWriter.write("model preprocessing = " + preprocessing + "\n");
		resultWriter.write("model isColor = " + isColor + "\n");
		resultWriter.write("model channel = " + channel + "\n");
		resultWriter.write("model negative class id = " + negClassId + "\n");

		resultWriter.write("\n");

	}

	public void read(BufferedReader resultReader) throws Exception {
		
		// Each line is split on "=" and its second piece is trimmed. Lines must come in the order
		// write emits them, and the final readLine consumes the blank separator.
		String[] split = resultReader.readLine().split("=");
		width = Integer.parseInt(split[1].trim());
		split = resultReader.readLine().split("=");
		height = Integer.parseInt(split[1].trim());
		split = resultReader.readLine().split("=");
		preprocessing = (split[1].trim());
		split = resultReader.readLine().split("=");
		isColor = Boolean.parseBoolean(split[1].trim());
		split = resultReader.readLine().split("=");
		channel = split[1].trim();
		split = resultReader.readLine().split("=");
		negClassId = Integer.parseInt(split[1].trim());
		resultReader.readLine();

	}

	public String toStringDebug() {
		String result = "";
		result = result + "src =" + _src + "\n";
		result = result + "imageOrigine =" + _imageOrigine + "\n";
		result = result + "imageResize =" + _imageResize + "\n";
		result = result + "imageData =" + _imageData + "\n";
		result = result + "lenght imageData =" + _imageData.length + "\n";
		result = result + "width =" + width + "\n";
		result = result + "height =" + height + "\n";
		result = result + "classId =" + classId + "\n";
		result = result + "preprocessing =" + preprocessing + "\n";
		result = result + "isColor =" + isColor + "\n";
		result = result + "channel =" + channel + "\n";
		result = result + "negClassId =" + negClassId + "\n";
		result = result + "weightLearning =" + weightLearning + "\n";
		result = result + "weightUniform =" + weightUniform + "\n";
		result = result + "missClassified =" + missClassified + "\n";

		return result;
	}

	public int[] getData() {
		return _imageData;
	}

	public int getPixel(int x, int y) {
		// Indexing is row-major with width as the stride; with width 20, (3, 2) reads index 43.
		return _imageData[x + y * width];
	}

	public int getPixel(Point p) {
		return getPixel(p.x, p.y);
	}

	
	private transient ThreeScale _threeScale = null;
	public ThreeScale getThreeScale() {
		// Built lazily and reused. Because the field is transient, it is rebuilt after
		// deserialization.
		if (_threeScale == null)
			_threeScale = new ThreeScale(this);
		return _threeScale;
	}
	
	private transient IntegralImage _integralImage = null;
	public IntegralImage getIntegralImage() {
		if (_integralImage == null)
			_integralImage = new IntegralImage(this);
		return _integralImage;
	}
	
	
	private transient VectorImage _vectorImage = null;
	public VectorImage getVectorImage() {
		if (_vectorImage == null)
			_vectorImage = new VectorImage(this);
		return _vectorImage;
	}
	
	
}
