/*
 * Checks that an external validator program classifies a sample database the same way as the Java
 * classifier read from a file. run clears the result holders, classifies every sample in Java
 * keyed by absolute source path, runs the command with the database and classifier paths as its
 * two arguments, parses its per-sample output, then compares the two maps. The result is the set
 * of paths whose classes differ. Progress goes to an optional UI in five numbered steps.
 */
package fr.cyvirex.caor.levis;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.Sample;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Comparator implements Parameterizable {

	private File _dataBase = new File("database.txt");
	private File _classifier = new File("Classifier.txt");
	private File _command = new File("Validator.exe");

	/**
	 * Maps a sample's absolute path to the class index computed in Java; the validator must print
	 * the same path strings for the keys to pair up.
	 */
	private Map<String, Integer> _resultJava = new HashMap<String, Integer>();
	private Map<String, Integer> _resultCPP = new HashMap<String, Integer>();
	
	/**
	 * Cleared at the start of each run and returned by it, so a set returned earlier is emptied by
	 * the next run.
	 */
	private Set<String> _filesError=new HashSet<String>();
	

	public static final String DATA_BASE = "DataBase";
	public static final String CLASSIFIER = "Classifier";
	public static final String COMMAND = "Command";

	public Set<String> run(UI ui) {
		try {
			_filesError.clear();
			_resultJava.clear();
			_resultCPP.clear();
			validate(ui);
			executeCommand(ui);
			compare(ui);
			return _filesError;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, including a mismatch between the two key sets, is printed and yields null
		// rather than an empty set.
		return null;
	}
	
	private void compare(UI ui) throws Exception {
		if (ui != null) {
			ui.setStep("Step 5/5 : Comparing results");
			// The total counts both passes, since every key of each map advances the progress
			// once.
			ui.setTotalSample(_resultJava.size()+_resultCPP.size());
		}
		
		// Comparing in both directions makes the check symmetric: a path found in only one map
		// throws in whichever pass iterates that map.
		compare(ui,_resultJava,_resultCPP);
		compare(ui,_resultCPP,_resultJava);
	}
	private void compare(UI ui,Map<String, Integer> result1,Map<String, Integer> result2) throws Exception {
		for (String path:result1.keySet()) {
			Integer i1 = result1.get(path);
			Integer i2 = result2.get(path);
			if (i1 == null || i2 == null) {
				throw new Exception("Not same database!!!");
			}
			if (ui != null)
				ui.incrementSampleLoaded();
			// Classes are compared with intValue because the boxed Integers are distinct objects.
			if (i1.intValue() != i2.intValue()) {
				_filesError.add(path);
				if (ui != null)
					ui.setStep("Step 5/5 : Comparing results (" + _filesError.size() + " errors)");
			}
		}
	}

	private void executeCommand(UI ui) throws Exception {

		
		String cmd[] = new String[3];
		cmd[0] = _command.getAbsolutePath();
		cmd[1] = _dataBase.getAbsolutePath();
		cmd[2] = _classifier.getAbsolutePath();
		// its error stream goes straight to ours: a full pipe would block the validator
		Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		int totalSample = 0;
		// Output lines are tab-separated: a line starting with '#' is a progress message whose
		// second field gives its kind (db_size carries the count in the third), and any other line
		// is path then class, e.g. "/data/a.bmp\t1".
		while ((line = reader.readLine()) != null) {
			String[] split = line.split("\t");
			if (line.charAt(0) == '#') {
				if (ui != null) {
					if (split[1].compareTo("db_loading")==0) {
						ui.setStep("Step 3/5 : Loading database in cpp");
					} else if (split[1].compareTo("db_size")==0) {
						int total = Integer.parseInt(split[2].trim());	
						// The size is kept so the testing step can reuse it as its progress total.
						totalSample=total;
						ui.setTotalSample(total);
					} else if (split[1].compareTo("db_line_read")==0) {
						ui.incrementSampleLoaded();
					} else if (split[1].compareTo("testing_samples")==0) {
						ui.setStep("Step 4/5 : Testing classifier on database in cpp");	
						ui.setTotalSample(totalSample);
					}
				}
			} else {
				// A repeated path overwrites the class stored earlier.
				_resultCPP.put(split[0], new Integer(split[1].trim()));
				if (ui != null)
					ui.incrementSampleLoaded();
			}
		}
		reader.close();
	}

	private void validate(UI ui) throws Exception {
		// The classifier's model sample supplies the width, height, preprocessing and channel the
		// database is loaded with, so the samples match the model.
		Classifier classifier = Classifier.read(_classifier);
		Sample s = classifier.getModel();
		if (ui != null) {
			ui.setStep("Step 1/5 : Loading database in java");
		}

		DataBase db = new DataBase();
		db.setParameter("Directory", _dataBase);
		db.setParameter("Width", s.width);
		db.setParameter("Height", s.height);
		db.setParameter("Preprocessing", s.preprocessing);
		db.setParameter("Learning Channel", s.channel);
		db.load(ui, "A");

		if (ui != null){
			ui.setStep("Step 2/5 : Testing classifier on database in java");
			ui.setTotalSample(db.getNbSamples());
		}
		
		// Each Java result is also written, as path and class per line, to a temporary file that
		// is removed when the JVM exits.
		File debugFile = File.createTempFile("test_java_", ".txt");
		debugFile.deleteOnExit();
		BufferedWriter buf = new BufferedWriter(new FileWriter(debugFile));
		
		try {
			for (int i = 0; i < db.getNbClasses(); i++) {
				DataClass dc = db.getDataClass(i);
				for (int j = 0; j < dc.size(); j++) {
					Sample sample = dc.get(j);
					int cl = classifier.classify(sample);
					buf.write(sample.getSource().getAbsolutePath()+"\t"+cl+"\n");
					// Keys are absolute source paths, which the validator output must reproduce
					// exactly for compare to pair them.
					_resultJava.put(sample.getSource().getAbsolutePath(), cl);
					if (ui!=null)
						ui.incrementSampleLoaded();
				}
			}
		} finally {
			buf.close();
		}
	}

	public String[] getParameters() {
		return new String[] { DATA_BASE, CLASSIFIER, COMMAND };
	}

	public Object getParameter(String name) {
		if (name.compareTo(DATA_BASE) == 0)
			return _dataBase;
		if (name.compareTo(CLASSIFIER) == 0)
			return _classifier;
		if (name.compareTo(COMMAND) == 0)
			return _command;
		return null;
	}

	public String getParameterDescription(String parameterName) {
		if (parameterName.compareTo(DATA_BASE) == 0) {
			return "Database path (as a file).";
		} else if (parameterName.compareTo(CLASSIFIER) == 0) {
			return "Classifier path (as a file).";
		} else if (parameterName.compareTo(COMMAND) == 0) {
			return "Command line (with path) to generate a result file comparator.";
		}
		return null;
	}

	public Object[] getPossibleValues(String name) {
		return null;
	}

	public void setParameter(String name, Object parameter) throws Exception {
		if (name.compareTo(DATA_BASE) == 0) {
			// Unknown names are ignored without error.
			_dataBase = CheckParam.getFileValue(name, parameter);
		} else if (name.compareTo(CLASSIFIER) == 0) {
			_classifier = CheckParam.getFileValue(name, parameter);
		} else if (name.compareTo(COMMAND) == 0) {
			_command = CheckParam.getFileValue(name, parameter);
		}
	}
}
