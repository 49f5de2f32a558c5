/*
 * Holds the samples of a data base as one DataClass per class, indexed by class id, with the
 * parameters that say where and how to load them. load lists image files with their class ids from
 * a folder tree or a tab-separated text file, builds one sample model, loads each image into its
 * class and may add negative samples cut from a video, either locally or through the RMI master.
 * The loaded base is then split into learn and test bases, weighted and drawn from for learning,
 * reordered, and written back in the text format that load reads.
 */
package fr.cyvirex.caor.levis.sample;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.Parameterizable;
import fr.cyvirex.caor.levis.SRandom;
import fr.cyvirex.caor.levis.UI;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.rmi.Master;
import fr.cyvirex.caor.levis.rmi.RMINegGenerator;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A data base of samples, one DataClass a class, loaded from a folder of class
 * folders or from a .txt data base.
 */
public class DataBase implements Parameterizable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final String DIRECTORY = "Directory";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	public static final String PREPROCESSING = "Preprocessing";
	public static final String CHANNEL = "Learning Channel";
	public static final String SPLIT_FACTOR = "Split Factor";
	public static final String NEGATIVE_VIDEO = "Negative Video";
	public static final String NEGATIVE_GROUND_TRUTH = "Negative Ground Truth";
	public static final String NEGATIVE_REGIONS = "Negative Regions";
	public static final String NEGATIVE_CLASSIFIER = "Negative Classifier";
	public static final String NEGATIVE_NUMBER = "Negative Number";
	public static final String NEGATIVE_RMI = "Negative RMI";

	/**
	 * The channel names that setParameter accepts for CHANNEL.
	 */
	public static final String[] CHANNELS = { "Gray", "All", "Red", "Green", "Blue" };

	/** tries to find a hard negative sample before taking an easy one */
	private static final int MAX_FIND_HARD_SAMPLE = 1000;
	/** negative samples asked to a slave processor at once */
	private static final int RMI_SIZE_BUFFER = 10;
	/** the RMI master of the program, created at its first use */
	private static Master _master;

	private File _directory = new File("");
	private int _width = 24;
	private int _height = 24;
	private String _preprocessing = "None";
	private String _channel = "Gray";
	private double _splitFactor = 0.666;
	private File _negativeVideo = new File("");
	private File _negativeGroundTruth = new File("");
	private File _negativeRegions = new File("");
	private File _negativeClassifier = new File("");
	private int _negativeNumber = 0;
	private boolean _negativeRMI = false;

	/**
	 * Class id of the negative class, -1 for none; setNegClassId keeps this value, the model and
	 * every sample in step.
	 */
	private int _negClassId = 0;
	private Sample _sampleModel;
	private List<DataClass> _classes = new ArrayList<DataClass>();

	/**
	 * Loads the data base. A folder: each sub-folder is a class, its images are
	 * its samples. A .txt file: the lines of that tag ("A": all of them).
	 */
	public void load(UI ui, String tag) throws Exception {
		if (ui != null)
			ui.clearDataBase();
		if (!_directory.exists())
			throw new Exception("The data base <" + _directory + "> does not exist!");
		// The model is built before any sample, since each Sample below is made from it.
		_sampleModel = Sample.getModelInstance(_width, _height, _preprocessing, _channel, true, _negClassId);
		_classes = new ArrayList<DataClass>();
		List<File> files = new ArrayList<File>();
		List<Integer> classIds = new ArrayList<Integer>();
		if (_directory.isDirectory())
			listDirectory(files, classIds);
		else
			listFile(tag, files, classIds);
		if (ui != null)
			ui.setTotalSample(files.size());
		try {
			for (int i = 0; i < files.size(); i++) {
				// Samples are added in list order, so each class keeps the sorted or file order of
				// its images.
				BufferedImage image = Preprocessing.process(ImageIO.read(files.get(i)), _preprocessing);
				int classId = classIds.get(i);
				_classes.get(classId).addSample(new Sample(image, files.get(i), _sampleModel, classId, true));
				if (ui != null)
					ui.incrementSampleLoaded();
			}
		} catch (OutOfMemoryError e) {
			// On running out of memory the partly loaded classes are dropped, the display is told,
			// and the error is rethrown to the caller.
			_classes = new ArrayList<DataClass>();
			if (ui != null)
				ui.errorLoading();
			throw e;
		}
		// Negatives are added only for all lines or for the learning lines, with a video file and
		// a positive count; they join the class at _negClassId, which must exist.
		if ((tag.compareTo("A") == 0 || tag.compareTo("L") == 0) && _negativeVideo.isFile() && _negativeNumber > 0)
			getDataClass(_negClassId).addSamples(createNegativeSamples(ui == null ? null : ui.getFrame()));
	}

	private void listDirectory(List<File> files, List<Integer> classIds) {
		File[] directories = _directory.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		// Sorting fixes the class ids by folder name: folders car and background give background 0
		// and car 1; images are sorted too, so every load gives the same order.
		Arrays.sort(directories);
		for (int i = 0; i < directories.length; i++) {
			_classes.add(new DataClass(i, directories[i].getName()));
			File[] images = directories[i].listFiles(new ImageFilter());
			Arrays.sort(images);
			for (File image : images) {
				files.add(image);
				classIds.add(i);
			}
		}
	}

	private void listFile(String tag, List<File> files, List<Integer> classIds) throws IOException {
		List<String> names = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(_directory));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] split = line.split("\t");
				// A line is tag, class name and image path separated by tabs; any other line is
				// skipped.
				if (split.length != 3)
					continue;
				// Classes are created for every line, whatever its tag, in order of first
				// appearance, so class ids are the same for the L, T and A loads of one file: with
				// tag L, the lines L car a.png and T bg b.png give car 0 and bg 1 but load only
				// a.png.
				if (!names.contains(split[1])) {
					_classes.add(new DataClass(names.size(), split[1]));
					names.add(split[1]);
				}
				if (tag.compareTo("A") == 0 || tag.compareTo(split[0]) == 0) {
					files.add(new File(split[2]));
					classIds.add(names.indexOf(split[1]));
				}
			}
		} finally {
			reader.close();
		}
	}

	private DataClass createNegativeSamples(Frame frame) throws Exception {
		// The filtering classifier is optional; Classifier.read gives null when the file cannot be
		// read.
		Classifier classifier = _negativeClassifier.isFile() ? Classifier.read(_negativeClassifier) : null;
		if (!_negativeRMI)
			return new NegatifGenerator(_negativeVideo, existing(_negativeGroundTruth), existing(_negativeRegions),
					MAX_FIND_HARD_SAMPLE).createNegativeSample(_negativeNumber, _negClassId, _sampleModel, frame,
							classifier);
		// The RMI generator must get its data and classifier before runSlaveForNegatifGenerator,
		// and the result is read only after it.
		RMINegGenerator generator = getMaster().getRMINegGenerator();
		generator.setData(_negativeNumber, _sampleModel, _negClassId, frame, _negativeVideo, RMI_SIZE_BUFFER);
		generator.setClassifier(classifier);
		generator.runSlaveForNegatifGenerator();
		return generator.getResultNegativeGenerator();
	}

	private static File existing(File file) {
		// Optional files that are not there are passed on as null.
		return file.isFile() ? file : null;
	}

	/**
	 * synchronized so that concurrent loads create a single Master, which is then shared by all
	 * data bases of the program.
	 */
	private static synchronized Master getMaster() throws IOException {
		if (_master == null)
			_master = new Master();
		return _master;
	}

	/**
	 * @return {learn, test}: each class shuffled, the share splitFactor of its
	 *         samples to learn, the others to test
	 */
	public DataBase[] splitRandom(double splitFactor) {
		DataBase learn = emptyCopy();
		DataBase test = emptyCopy();
		for (DataClass dataClass : _classes) {
			List<Sample> samples = new ArrayList<Sample>();
			for (int i = 0; i < dataClass.size(); i++)
				samples.add(dataClass.get(i));
			Collections.shuffle(samples, SRandom.getInstance());
			// Rounded per class: 10 samples with 0.666 give round(6.66) = 7 to learn and 3 to
			// test; each class keeps its id and name in both parts.
			int nbLearn = (int) Math.round(splitFactor * samples.size());
			DataClass learnClass = new DataClass(dataClass.getClassId(), dataClass.getName());
			DataClass testClass = new DataClass(dataClass.getClassId(), dataClass.getName());
			for (int i = 0; i < samples.size(); i++)
				(i < nbLearn ? learnClass : testClass).addSample(samples.get(i));
			learn._classes.add(learnClass);
			test._classes.add(testClass);
		}
		return new DataBase[] { learn, test };
	}

	/** @return a data base with the same parameters and sample model, and no class */
	private DataBase emptyCopy() {
		try {
			// clone is shallow, so the copy shares the parameters and the sample model; it gets
			// its own class list, so filling it leaves this base untouched.
			DataBase copy = (DataBase) clone();
			copy._classes = new ArrayList<DataClass>();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes a line "tag, class name, image path" a sample. */
	public void write(BufferedWriter writer, String tag) throws IOException {
		// The same tab-separated format that listFile reads, so a split can be saved under the
		// tags L and T and loaded again.
		for (DataClass dataClass : _classes)
			for (int i = 0; i < dataClass.size(); i++)
				writer.write(tag + "\t" + dataClass.getName() + "\t" + dataClass.get(i).getSource().getAbsolutePath()
						+ "\n");
	}

	public int getNbClasses() {
		return _classes.size();
	}

	public DataClass getDataClass(int classId) {
		return _classes.get(classId);
	}

	public String getClassName(int classId) {
		return _classes.get(classId).getName();
	}

	public int getNbSamples() {
		int nbSamples = 0;
		for (DataClass dataClass : _classes)
			nbSamples += dataClass.size();
		return nbSamples;
	}

	public Sample getSampleModel() {
		return _sampleModel;
	}

	/**
	 * @param byLearningWeight true: a sample drawn by the learning weights,
	 *            false: drawn uniformly
	 */
	public Sample getRandomSample(boolean byLearningWeight) {
		// Roulette draw: a number in [0, total) is reduced by each sample's weight, or by 1 when
		// uniform, until it goes below 0; weights 0.2, 0.5, 0.3 with a draw of 0.6 go to 0.4, then
		// -0.1, and pick the second sample.
		double drawn = SRandom.getInstance().nextDouble() * (byLearningWeight ? getTotalLearningWeight() : getNbSamples());
		Sample sample = null;
		for (DataClass dataClass : _classes)
			for (int i = 0; i < dataClass.size(); i++) {
				sample = dataClass.get(i);
				drawn -= byLearningWeight ? sample.weightLearning : 1;
				if (drawn < 0)
					return sample;
			}
		// Reached only when rounding leaves the draw at or above 0, giving the last sample, or
		// when the base is empty, giving null.
		return sample;
	}

	public void initUniformallyWeigth() {
		// Both weights start at 1/n: 200 samples get 0.005 each.
		double weight = 1.0 / getNbSamples();
		for (DataClass dataClass : _classes)
			for (int i = 0; i < dataClass.size(); i++) {
				dataClass.get(i).weightLearning = weight;
				dataClass.get(i).weightUniform = weight;
			}
	}

	private double getTotalLearningWeight() {
		double total = 0;
		for (DataClass dataClass : _classes)
			for (int i = 0; i < dataClass.size(); i++)
				total += dataClass.get(i).weightLearning;
		return total;
	}

	public void normalizeLearningWeights() {
		// Afterwards the learning weights sum to 1.
		double total = getTotalLearningWeight();
		for (DataClass dataClass : _classes)
			for (int i = 0; i < dataClass.size(); i++)
				dataClass.get(i).weightLearning /= total;
	}

	/**
	 * Puts the classes in the order of these unique ids and renumbers them;
	 * the negative class stays the same class.
	 */
	public void setOrder(int[] uniqueIds) {
		// The negative class is remembered by its unique id because the class ids change below.
		int negUniqueId = _negClassId < 0 ? -1 : _classes.get(_negClassId).getUniqueId();
		List<DataClass> classes = new ArrayList<DataClass>();
		for (int i = 0; i < uniqueIds.length; i++) {
			DataClass dataClass = getDataClassByUniqueId(uniqueIds[i]);
			dataClass.setClassId(i);
			classes.add(dataClass);
		}
		// Only the listed classes remain in the base, and each unique id must match one of its
		// classes.
		_classes = classes;
		setNegClassId(negUniqueId);
	}

	public DataClass getDataClassByUniqueId(int uniqueId) {
		for (DataClass dataClass : _classes)
			if (dataClass.getUniqueId() == uniqueId)
				return dataClass;
		return null;
	}

	/** @param uniqueId the unique id of the negative class, -1: none */
	public void setNegClassId(int uniqueId) {
		// The unique id is turned into the current class id and written into the model and every
		// sample, since classifiers such as the perceptron read negClassId from them.
		_negClassId = uniqueId == -1 ? -1 : getDataClassByUniqueId(uniqueId).getClassId();
		if (_sampleModel != null)
			_sampleModel.negClassId = _negClassId;
		for (DataClass dataClass : _classes)
			for (int i = 0; i < dataClass.size(); i++)
				dataClass.get(i).negClassId = _negClassId;
	}

	public String[] getParameters() {
		return new String[] { DIRECTORY, WIDTH, HEIGHT, PREPROCESSING, CHANNEL, SPLIT_FACTOR, NEGATIVE_VIDEO,
				NEGATIVE_GROUND_TRUTH, NEGATIVE_REGIONS, NEGATIVE_CLASSIFIER, NEGATIVE_NUMBER, NEGATIVE_RMI };
	}

	public Object getParameter(String name) {
		// An unknown name gives null here, is ignored by setParameter and has no description or
		// value list.
		if (name.compareTo(DIRECTORY) == 0)
			return _directory;
		if (name.compareTo(WIDTH) == 0)
			return _width;
		if (name.compareTo(HEIGHT) == 0)
			return _height;
		if (name.compareTo(PREPROCESSING) == 0)
			return _preprocessing;
		if (name.compareTo(CHANNEL) == 0)
			return _channel;
		if (name.compareTo(SPLIT_FACTOR) == 0)
			return _splitFactor;
		if (name.compareTo(NEGATIVE_VIDEO) == 0)
			return _negativeVideo;
		if (name.compareTo(NEGATIVE_GROUND_TRUTH) == 0)
			return _negativeGroundTruth;
		if (name.compareTo(NEGATIVE_REGIONS) == 0)
			return _negativeRegions;
		if (name.compareTo(NEGATIVE_CLASSIFIER) == 0)
			return _negativeClassifier;
		if (name.compareTo(NEGATIVE_NUMBER) == 0)
			return _negativeNumber;
		if (name.compareTo(NEGATIVE_RMI) == 0)
			return _negativeRMI;
		return null;
	}

	/**
	 * Each value goes through CheckParam for its type; preprocessing and channel are also given
	 * the list from getPossibleValues.
	 */
	public void setParameter(String name, Object parameter) throws Exception {
		if (name.compareTo(DIRECTORY) == 0)
			_directory = CheckParam.getFileValue(name, parameter);
		else if (name.compareTo(WIDTH) == 0)
			_width = CheckParam.getIntegerValue(name, parameter);
		else if (name.compareTo(HEIGHT) == 0)
			_height = CheckParam.getIntegerValue(name, parameter);
		else if (name.compareTo(PREPROCESSING) == 0)
			_preprocessing = CheckParam.getStringValue(name, parameter, getPossibleValues(name));
		else if (name.compareTo(CHANNEL) == 0)
			_channel = CheckParam.getStringValue(name, parameter, getPossibleValues(name));
		else if (name.compareTo(SPLIT_FACTOR) == 0)
			_splitFactor = CheckParam.getDoubleValue(name, parameter);
		else if (name.compareTo(NEGATIVE_VIDEO) == 0)
			_negativeVideo = CheckParam.getFileValue(name, parameter);
		else if (name.compareTo(NEGATIVE_GROUND_TRUTH) == 0)
			_negativeGroundTruth = CheckParam.getFileValue(name, parameter);
		else if (name.compareTo(NEGATIVE_REGIONS) == 0)
			_negativeRegions = CheckParam.getFileValue(name, parameter);
		else if (name.compareTo(NEGATIVE_CLASSIFIER) == 0)
			_negativeClassifier = CheckParam.getFileValue(name, parameter);
		else if (name.compareTo(NEGATIVE_NUMBER) == 0)
			_negativeNumber = CheckParam.getIntegerValue(name, parameter);
		else if (name.compareTo(NEGATIVE_RMI) == 0)
			_negativeRMI = CheckParam.getBooleanValue(name, parameter);
	}

	public String getParameterDescription(String name) {
		if (name.compareTo(DIRECTORY) == 0)
			return "A folder of class folders, or a LEVIS data base (*.txt).";
		if (name.compareTo(WIDTH) == 0 || name.compareTo(HEIGHT) == 0)
			return "Size of the samples (double click to choose it on the images).";
		if (name.compareTo(PREPROCESSING) == 0)
			return "Preprocessing of the images.";
		if (name.compareTo(CHANNEL) == 0)
			return "Channel of the images to learn on.";
		if (name.compareTo(SPLIT_FACTOR) == 0)
			return "Share of the samples to learn on, the others to test (empty: the L and T lines of a *.txt).";
		if (name.compareTo(NEGATIVE_VIDEO) == 0)
			return "Video to cut negative samples from (empty: none).";
		if (name.compareTo(NEGATIVE_GROUND_TRUTH) == 0)
			return "Ground truth of the video: its targets are not cut.";
		if (name.compareTo(NEGATIVE_REGIONS) == 0)
			return "Regions of the video to cut the negative samples in.";
		if (name.compareTo(NEGATIVE_CLASSIFIER) == 0)
			return "Classifier: only the negative samples it takes for positives are kept.";
		if (name.compareTo(NEGATIVE_NUMBER) == 0)
			return "Number of negative samples cut from the video.";
		if (name.compareTo(NEGATIVE_RMI) == 0)
			return "Cut the negative samples on the RMI slaves.";
		return null;
	}

	public Object[] getPossibleValues(String name) {
		if (name.compareTo(PREPROCESSING) == 0)
			return Preprocessing.NAMES;
		if (name.compareTo(CHANNEL) == 0)
			return CHANNELS;
		return null;
	}
}
