/*
 * Trains a chosen weak learner again and again while sweeping up to five of its numeric parameters
 * over ranges, and writes each trained classifier, a graph image and the learner's configuration
 * to an output directory. Each sweep is a string such as "key1->key2=min:max:step", or
 * "key1->key2=[index]min:max:step" to target one cell of an int array. Parameters parses these
 * strings into Parameter objects, checks each path against the weak learner, then advances them
 * like an odometer. For each run, learn sets the current values on the weak learner, calls
 * runLearning, saves the result and passes it to the MetaClassifier built from the sample model.
 */
package fr.cyvirex.caor.levis.learner;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.Levis;
import fr.cyvirex.caor.levis.Parameterizable;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.classifier.MetaClassifier;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class MetaLearner extends Learner {
	
	/**
	 * Learner whose parameters are swept; it starts as the registered RandomLearner and can be
	 * replaced through WEAK_LEARNER by any registered learner that is not a MetaLearner.
	 */
	private Learner _weakLearner = Learner.get(RandomLearner.class);
	private MetaClassifier _model = new MetaClassifier();
	/**
	 * An empty path; learn turns it into its absolute form, which resolves to the current working
	 * directory.
	 */
	private File _directory = new File("");
	
	public MetaLearner() {
		super();
		
		// Blank strings mark unused sweep slots: Parameters skips them after trim, and
		// getPossibleKeys shows the full help for them.
		for (int i = 0; i < MAX_PARAM; i++)
			_parameters[i] = "";
	}
	
	private static final int MAX_PARAM = 5;
	private String[] _parameters = new String[MAX_PARAM];
	
	public final static String WEAK_LEARNER = "Type of weak learner";
	public final static String DIRECTORY = "Output directory";
	public final static String TEST_PARAMETER = "TestParam";
	
	@Override
	protected Classifier learn(DataBase base) throws Exception {		
		Parameters parameters = new Parameters();

		_directory = new File(_directory.getAbsolutePath());
		// Every sweep path is checked against the weak learner before the directory is touched or
		// any training runs, so a bad key fails early.
		parameters.testPath();
		
		if (!_directory.exists()) {
			if (!_directory.mkdirs())
				throw new Exception("Unable to create output directory '"
						+ _directory.getAbsolutePath() + "'");
		}
		if (!_directory.isDirectory())
			throw new Exception("Specified output file is not a directory!");
		if (!_directory.canWrite())
			throw new Exception("Specified output file is not writable!");

		MetaClassifier ret = (MetaClassifier) _model.getNewInstance(base.getSampleModel());
		
		// Numbering starts at 1, so the first run writes classifier_1.txt, graph_1.png and
		// learner_1.txt.
		int current_classifier = 1;
		// incIndex returns true only after every sweep has wrapped. With A=0:2:1 and B=5:6:1 this
		// trains six times (A at 0, 1, 2 with B at 5, then again with B at 6); with no sweep
		// strings it trains once. Clearing _learnLoop also ends the loop after the current run.
		do {
			parameters.setIndex();
			Classifier classifier = _weakLearner.runLearning(base);
			save(current_classifier, _weakLearner, classifier);
			
			ret.setClassifier(classifier);
			current_classifier ++;
		} while (!parameters.incIndex() && _learnLoop);

		return ret;
	}

	private void save(int current_classifier, Learner learner, Classifier classifier) throws Exception {
		// FileWriter replaces any existing file with the same number; each writer is closed in
		// finally even if the write throws.
		BufferedWriter out = new BufferedWriter(new FileWriter(new File(_directory, "classifier_" + current_classifier + ".txt")));
		try {
			classifier.write(out, false);
		} finally {
			out.close();
		}
		
		saveAndEraseGraph(new File(_directory, "graph_" + current_classifier + ".png"));

		out = new BufferedWriter(new FileWriter(new File(_directory, "learner_" + current_classifier + ".txt")));
		try {
			// Stores the weak learner's settings as they were for this run, so each classifier
			// file can be matched with the values that produced it.
			Levis.saveConfig(out, learner);
		} finally {
			out.close();
		}
	}
	
	/**
	 * One sweep: the key path into the weak learner, the inclusive range min..max, the step, the
	 * current value in index, and arrayIndex, which stays -1 unless the sweep targets one cell of
	 * an int array.
	 */
	private class Parameter {
		
		public String[] path;
		public int min;
		public int max;
		public int step;
		
		public Parameter(String parameter) throws Exception {
			// Example: "a->b=[2]0:10:5" gives path {a, b}, arrayIndex 2, min 0, max 10 and step 5.
			// Anything other than exactly one '=' is rejected, and fewer than three range fields
			// make params[1] or params[2] throw.
			String[] glob = parameter.split("=");
			if (glob.length != 2)
				throw new Exception("Syntax incorrect!");

			path = glob[0].split("->");
			
			if (glob[1].charAt(0) == '[') {
				arrayIndex = Integer.parseInt(glob[1].substring(1, glob[1].indexOf(']')));
				glob[1] = glob[1].substring(glob[1].indexOf(']') + 1);
			}
			String[] params = glob[1].split(":");
			min = Integer.parseInt(params[0]);
			max = Integer.parseInt(params[1]);
			step = Integer.parseInt(params[2]);
			
			initIndex();
		}
		
		public void initIndex() {
			index = min;
		}
		
		/**
		 * Returns false once the value passes max, without resetting it; Parameters.incIndex does
		 * the reset. With 0:10:5 the values run 0, 5, 10, and the step to 15 returns false.
		 */
		public boolean incIndex() {
			index += step;
			if (index > max)
				return false;
			return true;
		}
		
		/**
		 * Every key but the last is followed through nested Parameterizable values. The last key
		 * gets index directly; for an array sweep, the int array is fetched, one cell is changed
		 * and the array is set back.
		 */
		public void setIndex() throws Exception {
			Parameterizable current = _weakLearner;
			for (int i=0; i<path.length; i++) {
				if (i + 1 == path.length) {
					if (arrayIndex == -1) {
						current.setParameter(path[i], index);
					} else {
						int param[] = (int[]) current.getParameter(path[i]);
						param[arrayIndex] = index;
						current.setParameter(path[i], param);
					}
				} else {
					current = (Parameterizable) current.getParameter(path[i]);
				}
			}
		}
		
		/**
		 * Checks only that intermediate keys yield Parameterizable values (a failed cast becomes
		 * "Incorrect path parameter!") and, for array sweeps, that the last key holds an int[].
		 */
		public void testPath() throws Exception {
			Parameterizable current = _weakLearner;
			for (int i=0; i<path.length; i++) {
				if (i + 1 == path.length) {
					if (arrayIndex != -1 && !(current.getParameter(path[i]) instanceof int[]))
						throw new Exception("Incorrect path parameter!");
				} else {
					try {
						current = (Parameterizable) current.getParameter(path[i]);
					} catch (Exception e) {
						throw new Exception("Incorrect path parameter!");
					}
				}
			}
		}
		
		private int arrayIndex = -1;
		public int index;
		public boolean error;
	}

	/**
	 * Sweeps are built from the non-blank TestParam0 to TestParam4 strings, in order; the first
	 * one changes fastest.
	 */
	private class Parameters {
		
		private ArrayList<MetaLearner.Parameter> parameters = new ArrayList<MetaLearner.Parameter>();
		
		public Parameters() throws Exception {
			for (int i=0; i<MAX_PARAM; i++) {
				String glob = ((String) getLearnerParameter(TEST_PARAMETER + i)).trim();
				if (glob.length() > 0)
					parameters.add(new MetaLearner.Parameter(glob));
			}
		}
		
		public void testPath() throws Exception {
			for (int i=0; i<parameters.size(); i++)
				parameters.get(i).testPath();
		}

		/**
		 * Odometer step: the first sweep that can still advance stops the scan and false is
		 * returned. Each sweep that overflowed is reset to min before the next one is tried. True
		 * means every sweep wrapped, so all combinations are done.
		 */
		public boolean incIndex() {
			for (int i=0; i<parameters.size(); i++) {
				if (parameters.get(i).incIndex())
					return false;
				parameters.get(i).initIndex();
			}
			return true;
		}

		public void setIndex() throws Exception {
			for (int i=0; i<parameters.size(); i++)
				parameters.get(i).setIndex();
		}
	}

	/**
	 * Empty input gives the syntax plus the weak learner's top-level keys; input without "->"
	 * gives only the syntax. Otherwise the keys left of '=' are followed through Parameterizable
	 * values. A non-Parameterizable last key gives that path's syntax, with "[index]" if it holds
	 * an int[]. A non-Parameterizable key in the middle gives a syntax error. If every key
	 * resolves, the keys of the object reached are listed.
	 */
	private String[] getPossibleKeys(String s) {
		if (s.length() == 0) {
			String[] help1 = new String[] {"Syntax is :", "if array parameter: \"key1->key2=[index]min:max:step\"", "else \"key1->key2=min:max:step\"", "", "Possible values are:"};
			String[] help2 = _weakLearner.getParameters();
			String[] ret = new String[help1.length + help2.length];
			int i = 0;
			for (int k=0; k<help1.length; k++)
				ret[i++] = help1[k];
			for (int k=0; k<help2.length; k++)
				ret[i++] = help2[k];
			
			return ret;
		}
		
		if (s.indexOf("->") == -1)
			return new String[] {"Syntax is :", "if array parameter: \"key1->key2=[index]min:max:step\"", "else \"key1->key2=min:max:step\""};

		String[] glob = (s.indexOf('=') != -1)?s.split("=")[0].split("->"):s.split("->");
		Parameterizable current = _weakLearner;
		for (int i=0; i<glob.length; i++) {
			if (current.getParameter(glob[i]) instanceof Parameterizable) {
				current = (Parameterizable)current.getParameter(glob[i]);
				continue;
			} else if (i+1 == glob.length) {
				if (current.getParameter(glob[i]) instanceof int[]) {
					return new String[] {"Syntax is :", "\"" + s.split("=")[0] + "=[index]min:max:step\""};
				} else {
					return new String[] {"Syntax is :", "\"" + s.split("=")[0] + "=min:max:step\""};
				}
			} else {
				return new String[] {"Syntax error!", "Syntax is :", "\"key1->key2=min:max:step\""};
			}
		}
		
		return current.getParameters();
	}
	
	@Override
	protected String[] getLearnerParameters() {
		// Seven names: WEAK_LEARNER, DIRECTORY, then TestParam0 to TestParam4.
		String[] ret = new String[2 + MAX_PARAM];
		ret[0] = WEAK_LEARNER;
		ret[1] = DIRECTORY;
		for (int i=0; i<MAX_PARAM; i++)
			ret[i+2] = TEST_PARAMETER + i;
		return ret;
	}

	@Override
	protected Object getLearnerParameter(String name) {
		if (name.compareTo(WEAK_LEARNER) == 0)
			return _weakLearner;
		// "classifier" is answered here but is not listed by getLearnerParameters.
		if (name.compareTo("classifier") == 0)
			return _model;
		if (name.compareTo(DIRECTORY) == 0)
			return _directory;
		if (name.startsWith(TEST_PARAMETER)) {
			// The suffix after TestParam is the slot number, so "TestParam3" reads slot 3. A
			// suffix outside 0..4 returns null, and a non-numeric one makes parseInt throw
			// NumberFormatException.
			int id = Integer.parseInt(name.substring(TEST_PARAMETER.length()));
			return (id >= 0 && id < MAX_PARAM)?_parameters[id]:null;
		}
		return null;
	}

	@Override
	protected String getLearnerParameterDescription(String name) {
		if (name.compareTo(WEAK_LEARNER) == 0)
			return "The weak learner to be used.";
		if (name.compareTo(DIRECTORY) == 0)
			return "Directory to save results";
		if (name.startsWith(TEST_PARAMETER)) {
			int id = Integer.parseInt(name.substring(TEST_PARAMETER.length()));
			if (id >= 0 && id < MAX_PARAM) {
				// Each help line is wrapped in its own <p> element inside <html>.
				String[] possible = getPossibleKeys(_parameters[id]);
				String ret = "<html>";
				for (int i=0; i<possible.length; i++)
					ret += "<p>" + possible[i] + "</p>";
				return ret + "</html>";
			}
			return null;
		}
		return null;
	}

	@Override
	protected void setLearnerParameter(String name, Object param) throws Exception {
		if (name.compareTo(WEAK_LEARNER) == 0) {
			_weakLearner = CheckParam.getLearner(name, param, getLearnerPossibleValues(name));
		} else if (name.compareTo("classifier") == 0) {
			CheckParam.getClassifier(name, param, getLearnerPossibleValues(name));
		} else if (name.compareTo(DIRECTORY) == 0) {
			_directory = CheckParam.getFileValue(name, param);
		} else if (name.startsWith(TEST_PARAMETER)) {
			int id = Integer.parseInt(name.substring(TEST_PARAMETER.length()));
			// Slot numbers outside 0..4 are ignored without error.
			if (id >= 0 && id < MAX_PARAM)
				_parameters[id] = CheckParam.getStringValue(name, param, getLearnerPossibleValues(name));
		}
	}

	@Override
	protected Object[] getLearnerPossibleValues(String name) {
		if (name.compareTo(WEAK_LEARNER) == 0) {
			int i = 0;
			// Sized one less than LEARNERS, which fits when exactly one registered learner is a
			// MetaLearner; that entry is left out so a MetaLearner cannot be chosen as its own
			// weak learner.
			Learner[] ret = new Learner[Learner.LEARNERS.length - 1];
			for (int j = 0; j < Learner.LEARNERS.length; j++) {
				if (!(Learner.LEARNERS[j] instanceof MetaLearner))
					ret[i++] = Learner.LEARNERS[j];
			}
			return ret;
		}
		
		if (name.compareTo("classifier") == 0)
			return new Classifier[] {_model};
		
		return null;
	}
}
