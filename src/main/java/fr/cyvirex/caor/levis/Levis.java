/*
 * Coordinates one learning session: it holds a learning database at index 0 and an optional test
 * database at index 1, the current learner, the last found classifier, a result comparator and an
 * optional UI. loadDataBase fills the databases. learn opens a timestamped log beside the
 * classifier file, resets sample weights and runs the learner, while learnStep records errors and
 * saves the classifier per step. saveConfig and loadConfig write and read the comparator, learning
 * database and learner as nested blocks of class names and tab-separated parameter values.
 */
package fr.cyvirex.caor.levis;

import fr.cyvirex.caor.levis.classifier.AdaBoost;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.learner.AdaBoostLearner;
import fr.cyvirex.caor.levis.learner.Learner;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.ui.Gui;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.UIManager;

public class Levis {
	/**
	 * Index 1 is null when no test set is used, and loadDataBase may replace the whole array.
	 */
	private DataBase[] _dataBase = new DataBase[2];
	private Learner _learner;
	private Classifier _classif;
	private Comparator _comparator;
	private UI _ui;
	private File _file;
	/**
	 * Opened by learn and closed when it returns; learnStep appends to it in between.
	 */
	private PrintWriter log;


	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		new Gui();
	}

	public Levis() {
		_dataBase[0] = new DataBase();
		_dataBase[1] = new DataBase();
		_comparator = new Comparator();
		_learner = Learner.LEARNERS[0];
		_learner.setLevis(this);
	}

	public void setUI(UI ui) {
		_ui = ui;
	}

	public UI getUI() {
		return _ui;
	}

	public void setClassifierFile(File file) {
		_file = file;
	}

	public boolean computePRtest() throws Exception {
		// Only AdaBoost classifiers are supported; others are reported on stderr and yield false
		// without writing a file.
		if(!(_classif instanceof AdaBoost)){
			System.err.println("PR computation implemented ONLY FOR ADABOOST");
			return false;
		}
		
		AdaBoost adaboost=(AdaBoost)_classif;
		
		double[][] pr;
		// Evaluated on the test database, so one must be loaded; each row is written as two
		// space-separated values under the header.
		pr=adaboost.computePRcurve(this.getDataBase()[1]);

		long nowdate=System.currentTimeMillis();		
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(nowdate);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd(hh_mm_ss)");
		String dateclock = dateFormat.format( cal.getTime() );
		// The name appends "__PR", a date-time stamp and ".txt" to the classifier file path, so
		// _file must be set by learn or setClassifierFile first.
		String logfilename = _file.getAbsolutePath() +"__PR"+dateclock+".txt";
		PrintWriter log=new PrintWriter(new FileWriter(logfilename));
		log.println("// Precision Recall");
		for(int i=0;i<pr.length;i++){
			log.println(pr[i][0]+" "+pr[i][1]);
		}

		log.close();
		return true;
	}
	
	public Classifier getCurrentClassifier(){
		return _classif;
	}
	
	public Classifier[] multiLearn(Gui gui,int numSubBase) throws Exception {
		Classifier[] result=new Classifier[numSubBase];
		for(int b=0;b<numSubBase;b++){
			// Reloading each round repeats the split step of loadDataBase, so with a split factor
			// between 0 and 1 splitRandom runs again for each classifier.
			loadDataBase();
			_dataBase[0].initUniformallyWeigth();
			if(_dataBase[1] != null)
				_dataBase[1].initUniformallyWeigth();
			_learner.setLevis(this);
			gui.eraseGraph();
			String logfilename = "./classif_"+b+".txt";
			result[b]=learn(new File(logfilename));
		}
		return result;
	}
	

	
	public Classifier learn(File inputfile) throws Exception {
		_file=inputfile;
		_learner.setLevis(this);
		Classifier classifier;

		long nowDate=System.currentTimeMillis();		
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(nowDate);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd(hh_mm_ss)");
		String dateclock = dateFormat.format( cal.getTime() );

		 
		// The log sits beside the classifier file, e.g. model.txt gives model.txt__log, then the
		// stamp, then .log.
		String logfilename = _file.getAbsolutePath() +"__log"+dateclock+".log";
		
		//log
		log=new PrintWriter(new FileWriter(logfilename));
		//log parameters
		log.println("// "+_learner);
		String[] param=_learner.getParameters();
		for(int i=0;i<param.length;i++){			
			String key=param[i];
			// Every parameter value must be non-null, since toString is called on it.
			String val=_learner.getParameter(param[i]).toString();
			log.println("// "+key+" : "+val);
		}
		// For a boosting learner the weak learner's parameters are logged as well, on the same "//
		// key : value" lines.
		if(_learner instanceof AdaBoostLearner){
			Learner weakLearner=((AdaBoostLearner)_learner).getWeakLearner();
			param=weakLearner.getParameters();
			for(int i=0;i<param.length;i++){			
				String key=param[i];
				String val=weakLearner.getParameter(param[i]).toString();
				log.println("// "+key+" : "+val);
			}

		}
        
		
		log.println("// Iter LearnError TestError");	
		// The counter and weights are reset so each run starts from uniform weights and logs its
		// rows from iteration 1.
		_iter=0;
		_dataBase[0].initUniformallyWeigth();
		if(_dataBase[1] != null)
			_dataBase[1].initUniformallyWeigth();
		try {
			classifier = _learner.runLearning(_dataBase[0]);
			// The final classifier overwrites any file learnStep wrote during the steps.
			if (_file != null)
				saveClassifier(_file, classifier);	
		} finally {
			//log close
			log.close();
		}
		
		return classifier;
	}
	private int _iter;
	
	public double learnStep(Learner learner, Classifier classifier, int number) {
		double learnError = 0;
		// Passed on to the error computations, and limits saving to steps of the learner set on
		// this instance.
		boolean isRootLearner = (_learner == learner);
		// Errors are computed only with a UI attached, so without one the method returns 0.
		if (_ui != null) {
			String[] parameters = learner.getParameters();
			for (int i = 0; i < parameters.length; i++) {
				Object parameter = learner.getParameter(parameters[i]);
				// Sub-learners held as parameters get their curves cleared and iteration state
				// reset at every step of this learner.
				if (parameter instanceof Learner) {
					_ui.eraseCurves(parameter);
					((Learner) parameter).initIter();
				}
			}
			learnError = classifier.computeLearningError(_dataBase[0], isRootLearner);
			double learnerr = classifier.computeError(_dataBase[0], isRootLearner);
			// Without a test database the test error is reported as Double.MAX_VALUE.
			double testerr = _dataBase[1] == null ? Double.MAX_VALUE : classifier.computeError(_dataBase[1], isRootLearner);
			_ui.addCurveData(learner, number, learnerr, testerr);
			// Only AdaBoost steps advance _iter and write a log row, which needs log open, so such
			// calls must come during learn.
			if (classifier instanceof AdaBoost){
				 
				_iter++;
				System.out.printf("LearnError= %f testError= %f\n", learnerr,testerr);
				log.println(_iter+" "+learnerr+" "+testerr);
			}
		}
		learner.checkStopCriteria();
		if (_file != null && isRootLearner)
			saveClassifier(_file, classifier);
		return learnError;
	}

	public void addfoundClassifier(Classifier classifier) {
		_classif = classifier;
		if (_ui != null)
			_ui.addFoundClassifier(classifier);
	}

	public Learner getLearner() {
		return _learner;
	}

	public void setLearner(Learner learner) {
		_learner = learner;
		if (_ui != null) {
			_ui.updateUI();
		}
	}

	public DataBase[] getDataBase() {
		return _dataBase;
	}

	public void setDataBase(DataBase[] dataBase) {
		_dataBase = dataBase;
	}

	public Comparator getComparator() {
		return _comparator;
	}

	public void stopLearn() {
		_learner.stopLearn();
	}

	public void loadDataBase() {
		try {
			if (_ui != null) {
				_ui.dataBaseLoaded(false);
			}
			// The split factor picks the layout: strictly between 0 and 1 splits one "A" load into
			// learning and test sets; -1 loads "L" and "T" sets separately; any other value, e.g.
			// 0 or 1, loads everything for learning and drops the test set.
			double splitFactor = (Double) _dataBase[0].getParameter("Split Factor");
			if (0 < splitFactor && splitFactor < 1) {
				_dataBase[0].load(_ui, "A");
				// splitRandom returns a new array that replaces both entries.
				_dataBase = _dataBase[0].splitRandom(splitFactor);
			} else if (splitFactor == -1) {
				_dataBase[0].load(_ui, "L");
				_dataBase[1] = new DataBase();
				for (String parameter : _dataBase[0].getParameters())
					_dataBase[1].setParameter(parameter, _dataBase[0].getParameter(parameter));
				_dataBase[1].load(_ui, "T");
			} else {
				_dataBase[0].load(_ui, "A");
				_dataBase[1] = null;
			}

			if (_ui != null) {
				_ui.dataBaseLoaded(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (_ui != null) {
				_ui.showError(e.getMessage());
			}
		}
	}

	public void saveDataBase(BufferedWriter bufferedWriter) throws IOException {
		if (_dataBase[0] != null) {
			// Tags "L" and "T" are the ones loadDataBase reads back when the split factor is -1.
			_dataBase[0].write(bufferedWriter, "L");
		}
		if (_dataBase[1] != null) {
			_dataBase[1].write(bufferedWriter, "T");
		}
	}

	private void saveClassifier(File file, Classifier classifier) {
		// A null classifier is reported to the UI and nothing is written, leaving any earlier file
		// untouched.
		if (classifier == null) {
			if (_ui != null)
				_ui.showError("classifier is null (in the function Levis.saveClassifier )");
			return;
		}
		try {
			BufferedWriter outputWriter = new BufferedWriter(new FileWriter(file));
			// The whole file is rewritten each time; an IOException is shown and printed, never
			// thrown.
			classifier.write(outputWriter, false);
			outputWriter.close();
		} catch (IOException e) {
			if (_ui != null)
				_ui.showError(e.getMessage());
			e.printStackTrace();
		}
	}

	public void saveAndEraseGraph(File file) {
		if (_ui != null) {
			_ui.saveGraph(file);
			_ui.eraseGraph();
		}
	}

	private static String getString(Object parameter) {
		if (parameter == null) {
			return "null";
		} else if (parameter instanceof Parameterizable) {
			// Nested components are saved as their class name, which loadConfig instantiates; int
			// arrays become space-separated text, e.g. {2,4} gives "2 4".
			return parameter.getClass().getName();
		} else if (parameter instanceof int[]) {
			String s = "";
			for (int i = 0; i < ((int[]) parameter).length; i++) {
				s += ((int[]) parameter)[i] + " ";
			}
			return s.trim();
		}
		return parameter.toString();
	}

	public void saveConfig(File file) {
		try {
			BufferedWriter outputWriter = new BufferedWriter(new FileWriter(file));
			saveConfig(outputWriter, _comparator);
			saveConfig(outputWriter, _dataBase[0]);
			saveConfig(outputWriter, _learner);
			outputWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one block per component: class name, one name-tab-value line per parameter, a blank
	 * line, then depth first the blocks of every parameter that is itself Parameterizable, in
	 * parameter order; loadConfig reads blocks back in exactly this order.
	 */
	public static void saveConfig(BufferedWriter writer, Parameterizable parameterizable) throws Exception {
		writer.write(getString(parameterizable) + "\n");
		String[] parameters = parameterizable.getParameters();
		// A component without parameters ends after its class line, with no blank separator,
		// matching loadConfig's early return.
		if (parameters == null)
			return;
		for (int i = 0; i < parameters.length; i++) {
			writer.write(parameters[i] + "\t" + getString(parameterizable.getParameter(parameters[i])) + "\n");
		}
		writer.write("\n");
		for (int i = 0; i < parameters.length; i++) {
			if (parameterizable.getParameter(parameters[i]) instanceof Parameterizable) {
				saveConfig(writer, (Parameterizable) parameterizable.getParameter(parameters[i]));
			}
		}
	}

	public void loadConfig(File file) {
		try {
			if (!file.exists())
				return;
			BufferedReader reader = new BufferedReader(new FileReader(file));
			// The blocks must appear in the order saveConfig wrote them; a failure part way keeps
			// the components already replaced.
			_comparator = (Comparator) loadConfig(reader);
			_dataBase[0] = (DataBase) loadConfig(reader);
			_learner = (Learner) loadConfig(reader);
			reader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Parameterizable loadConfig(BufferedReader reader) throws Exception {
		// Learners are swapped for the shared instance Learner.get returns for their class.
		Parameterizable parameterizable = (Parameterizable) Class.forName(reader.readLine()).newInstance();
		if (parameterizable instanceof Learner) {
			parameterizable = Learner.get(parameterizable.getClass());
		}
		String[] parameters = parameterizable.getParameters();
		if (parameters == null)
			return parameterizable;
		for (int i = 0; i < parameters.length; i++) {
			// Exactly one line is read per parameter, so the parameter list must match the saved
			// one; a line without exactly two fields, such as one with an empty value, is skipped
			// and keeps the default.
			String[] st = reader.readLine().trim().split("\t");
			if (st.length == 2) {
				parameterizable.setParameter(st[0], st[1]);
			}
		}
		// Skips the blank line that ends the block.
		reader.readLine();
		for (int i = 0; i < parameters.length; i++) {
			// Nested blocks are read for parameters whose value is Parameterizable after the text
			// values are set, which must match those saveConfig recursed into.
			if (parameterizable.getParameter(parameters[i]) instanceof Parameterizable) {
				Parameterizable p = loadConfig(reader);
				parameterizable.setParameter(parameters[i], p);
			}
		}
		return parameterizable;
	}
}
