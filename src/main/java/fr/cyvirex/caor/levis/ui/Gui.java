/*
 * Main window of the learning tool. It loads and saves settings in levis.ini through Levis and
 * builds tabs for the data set, the chosen learner and every nested weak learner, plus a graph and
 * a comparator. It routes button and combo actions to Levis. Learning runs on its own thread,
 * which disables the controls and restores them when it ends. The window is also Levis's UI
 * callback, so progress, curve points and loaded classifiers flow back into the panels, and curve
 * updates are where a paused run blocks until it is resumed.
 */
package fr.cyvirex.caor.levis.ui;

import fr.cyvirex.caor.levis.Levis;
import fr.cyvirex.caor.levis.UI;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.learner.Learner;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class Gui extends JFrame implements UI, ActionListener {

	private static final long serialVersionUID = 1L;

	private Levis _levis;

	private JTabbedPane _tabbedPane;
	private DataPanel _dataPane;
	private GraphPanel _graph;
	private ComparatorPanel _comparator;

	private JButton _learn;
	private JButton _pause;
	private JButton _stop;
	private JButton _computePR;
	private JButton _multiLearn;
	private JTextField _inNbRuns;
	private JButton _loadClassifier;

	private JComboBox _comboLearners; 
	private JPanel _learnerPane;

	private Thread _learningThread;

	/**
	 * Guarded by _pauseLock; while it is true, addCurveData blocks the learning thread.
	 */
	private boolean _paused = false;
	private final Object _pauseLock = new Object();

	/**
	 * Set while updateUI rebuilds the tabs, so the combo's own selection change is not sent back
	 * to Levis as a new learner choice.
	 */
	private boolean _isUIUpdating = false;
	
	public Gui() 
	{

		super("LEVIS -  LEarning algorithms in VIsion Systems");

		_levis = new Levis();
		// Config is loaded before the panels are built, so they and updateUI see the stored
		// settings.
		_levis.loadConfig(new File("levis.ini"));
		_levis.setUI(this);
		_tabbedPane = new JTabbedPane();

		// DataSet panel
		_dataPane = new DataPanel(_levis, this);
		// Graph panel
		_graph = new GraphPanel();
		_graph.setTitle("Learning Error");
		// Comparator panel
		_comparator = new ComparatorPanel(_levis, this);

		_learn = new JButton("Learn");
		_pause = new JButton("Pause");
		_stop = new JButton("Stop");
		_inNbRuns = new JTextField("10");
		_multiLearn = new JButton("MultiLearn");
		_computePR = new JButton("Precision-Recall");
		_loadClassifier = new JButton("Load Classifier");
		// Learn, Pause and Stop stay disabled until dataBaseLoaded reports a loaded data base.
		_learn.setEnabled(false);
		_pause.setEnabled(false);
		_stop.setEnabled(false);
		_learn.addActionListener(this);
		_pause.addActionListener(this);
		_stop.addActionListener(this);
		_multiLearn.addActionListener(this);
		_computePR.addActionListener(this);
		_loadClassifier.addActionListener(this);
		
		JPanel panel = new JPanel();
		panel.add(_loadClassifier);
		panel.add(_learn);
		panel.add(_pause);
		panel.add(_stop);
		panel.add(_inNbRuns);
		panel.add(_multiLearn);
		panel.add(_computePR);
		
		// ComboBox
		_comboLearners = new JComboBox(Learner.LEARNERS);
		_comboLearners.addActionListener(this);
		_comboLearners.setRenderer(new CellRender());

		updateUI();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				_levis.saveConfig(new File("levis.ini"));
			}
		});
		this.getContentPane().add(_tabbedPane, BorderLayout.CENTER);
		this.getContentPane().add(panel, BorderLayout.SOUTH);
		pack();
		this.setLocationRelativeTo(null);
		setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		
		this.setVisible(true);
	}

	/**
	 * In the NORTH slot of a BorderLayout the wrapped panel keeps its preferred height instead of
	 * stretching to fill its container.
	 */
	public static JPanel getFakePanel(JPanel pane) {
		JPanel fakePanel = new JPanel(new BorderLayout());
		fakePanel.add(pane, BorderLayout.NORTH);
		return fakePanel;
	}
	
	public void updateUI() {
		_isUIUpdating = true;
		_learnerPane = new JPanel(new BorderLayout());
		_learnerPane.add(_comboLearners, BorderLayout.NORTH);
		
		// Find the first/only non weak learner
		Learner learner = _levis.getLearner();
		
		// No learner
		if(learner == null) {
			// Update default learner
			Learner l = Learner.LEARNERS[0];
			// With no learner, the first LEARNERS entry is set and the method returns before any
			// tab is built.
			_levis.setLearner(l);
			return;
		}
		_learnerPane.add(new LearnerPanel(learner, this), BorderLayout.CENTER);
		
		for(int i=0; i<Learner.LEARNERS.length; i++) {
			if(Learner.LEARNERS[i] == learner) {
				_comboLearners.setSelectedIndex(i);
				break;
			}
		}

		// The previous selection is kept and clamped below: with 5 tabs an index of 6 becomes 4,
		// and -1 from an empty pane becomes 0.
		int tabIndex = _tabbedPane.getSelectedIndex();
		_tabbedPane.removeAll();

		
		// Update UI
		_tabbedPane.addTab("DataSet", _dataPane);
		_tabbedPane.addTab(learner.toString(), _learnerPane);
		// Tab order is DataSet, main learner, weak learners, Graph, Comparator; setLearnerEnable
		// and learnAndSave depend on this order.
		for(Learner wl : getWeakLearners(learner)) {
			_tabbedPane.addTab(wl.toString(), new LearnerPanel(wl, this));
		}
		_tabbedPane.addTab("Graph", _graph);
		_tabbedPane.addTab("Comparator", _comparator);
		
		// Set available tab 
		Component[] components = _tabbedPane.getComponents();
		if(tabIndex >= components.length) {
			tabIndex = components.length - 1;
		}
		if(tabIndex < 0)
			tabIndex = 0;
		_tabbedPane.setSelectedIndex(tabIndex);

		_isUIUpdating = false;
	}

	/**
	 * Walks the learner's parameters depth first and collects each value that is itself a Learner,
	 * followed by that learner's own nested learners. If A holds B and B holds C, the result is
	 * [B, C].
	 */
	private List<Learner> getWeakLearners(Learner learner) {
		List<Learner> weakLearners =  new LinkedList<Learner>();
		String[] param = learner.getParameters();
		for(int i=0; i<param.length; i++) {		    	
			Object val = learner.getParameter(param[i]);
			if(val instanceof Learner) {
				Learner l = (Learner) val;
				weakLearners.add(l);
				weakLearners.addAll(getWeakLearners(l));
			}
		}
		return weakLearners;
	}
	
	/**
	 * Tab 1 holds _learnerPane, whose component 1 is the LearnerPanel added after the combo box.
	 * The weak learner panels sit in tabs 2 through tabCount-3, before Graph and Comparator.
	 */
	private void setLearnerEnable(boolean value) {
		// First Learner
		((LearnerPanel) ((JPanel) _tabbedPane.getComponentAt(1)).getComponent(1)).setEnabled(value);
		// Weak Learner
		for(int i=2; i<_tabbedPane.getTabCount() - 2; i++) {
			((LearnerPanel) _tabbedPane.getComponentAt(i)).setEnabled(value);
		}
	}
	
	private void multiLearn() {
		try {
			// A non-numeric run count throws here, before any thread starts, and the catch below
			// shows it to the user.
			final int nbRuns = Integer.parseInt(_inNbRuns.getText());
			_learningThread = new Thread(new Runnable () {
				public void run () {
					_learn.setEnabled(false);
					_dataPane.setLoadable(false);
					_dataPane.clearClassifiers();
					_pause.setEnabled(true);
					_stop.setEnabled(true);
					setLearnerEnable(false);
					_comboLearners.setEnabled(false);
					eraseGraph();
					// The controls are restored after the run whether it ends normally or throws,
					// since the exception is caught here.
					try {
						_levis.multiLearn(Gui.this, nbRuns);
					} catch (Exception e) {
						e.printStackTrace();
						System.err.println(e);
					}
					_learn.setEnabled(true);
					_pause.setEnabled(false);
					_stop.setEnabled(false);
					_dataPane.setLoadable(true);
					setLearnerEnable(true);
					_comboLearners.setEnabled(true);
					
				}
			});
			_learningThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e);
			showError(e.toString());
		}
	}
	private void computePR() {
		try {
			_levis.computePRtest();
		} catch (Exception e) {
			System.err.println(e);
			showError(e.toString());
		}
	}

	private void loadClassifier() {
		// The chooser starts at the data panel's Directory value and lists only directories and
		// .txt files.
		String directory = _dataPane.getTextValue("Directory");
		File newClassifierFile = ParameterizableUI.chooseFile(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if(f.isDirectory() || f.getName().endsWith(".txt"))
					return true;
				return false;
			}

			@Override
			public String getDescription() {
				return "LEVIS Classifier (*.txt)";
			}
		}, directory, JFileChooser.FILES_AND_DIRECTORIES);

		if(newClassifierFile == null) {
			System.out.println("Classifier reload aborted (no selected file)");
			return;
		}
		
		// Read Classifier file
		Classifier foundClassifier = Classifier.read(newClassifierFile);
		
		// A null result from Classifier.read means the file gave no classifier; nothing is
		// registered then.
		if(foundClassifier != null) {
			System.out.println("Successfully reload from " + newClassifierFile + " the following Classifier:" + foundClassifier);
			_levis.addfoundClassifier(foundClassifier);
			_levis.setClassifierFile(newClassifierFile);
		}
		else {
			System.out.println("Failed to reload Classifier from " + newClassifierFile);
		}
	}
	private void learn () {
		_learningThread = new Thread(new Runnable () {
			public void run () {
				_learn.setEnabled(false);
				_dataPane.setLoadable(false);
				_dataPane.clearClassifiers();
				_pause.setEnabled(true);
				_stop.setEnabled(true);
				setLearnerEnable(false);
				_comboLearners.setEnabled(false);
				eraseGraph();
				
				try {
					learnAndSave();
				}catch (Exception e) {
					e.printStackTrace();
					showError(e.getMessage());
				}
				
				_learn.setEnabled(true);
				_pause.setEnabled(false);
				_stop.setEnabled(false);
				_dataPane.setLoadable(true);
				setLearnerEnable(true);
				_comboLearners.setEnabled(true);
			}
		});
		_learningThread.start();
	}

	JFileChooser _fileChooser = new JFileChooser();
	/**
	 * Asks for an output file, defaulting to classifier.txt in the data directory, then switches
	 * to the Graph tab and runs the learning with that file.
	 */
	private void learnAndSave () throws Exception {
		File outputFile = null;
		_fileChooser.setSelectedFile(new File(_dataPane.getTextValue("Directory"), "classifier.txt"));
		// Ask again for a file while the user refuses to overwrite an existing one
		boolean overwritte = true;
		// Answering No to the overwrite prompt reopens the chooser, while Yes or closing the
		// prompt keeps the file. Cancelling the chooser ends the loop with a null file, which is
		// still passed to learn.
		while (overwritte) {
			if (_fileChooser.showSaveDialog(Gui.this) == JFileChooser.APPROVE_OPTION) {
				outputFile = _fileChooser.getSelectedFile();
				if (outputFile.exists()) { 
					int returnValue = JOptionPane.showConfirmDialog(this, "File already exist, overwritte it?", "Warning", JOptionPane.YES_NO_OPTION);	         
					overwritte = (returnValue == JOptionPane.NO_OPTION);
				}
				else
					overwritte = false;
			}
			else {
				overwritte = false;
				outputFile = null;
			}
		}

		// getComponentCount()-2 is the Graph tab, second to last.
		_tabbedPane.setSelectedIndex(_tabbedPane.getComponentCount() - 2);
		_levis.learn(outputFile);
	}

	public void eraseCurves (Object curve) {
		_graph.eraseCurves(curve);
	}

	public void addCurveData (Object curve, int nb, double value, double error) {
		// a paused learning waits here, at its next step, for Resume
		synchronized (_pauseLock) {
			while (_paused)
				try {
					_pauseLock.wait();
				} catch (InterruptedException e) {
					break;
				}
		}
		_graph.addCurveData(curve, nb, value, error);
	}

	private void setPaused(boolean paused) {
		// notifyAll wakes any thread blocked in addCurveData so it re-checks _paused.
		synchronized (_pauseLock) {
			_paused = paused;
			_pauseLock.notifyAll();
		}
	}

	public void saveGraph (File outFile) {
		_graph.saveGraph(outFile);
	}

	public void eraseGraph () {
		_graph.erase();
	}

	public void setTotalSample(int nbSamples) {
		_dataPane.setTotalSample(nbSamples);
	}

	public void incrementSampleLoaded() {
		_dataPane.incrementSampleLoaded();
	}

	public void errorLoading() {
		showError("Out Of Memory!  (Try to run program with vm args -Xms512m -Xmx1024m)");
		_dataPane.errorLoading();
	}

	public void addFoundClassifier(Classifier foundClassifier) {
		_dataPane.addFoundClassifier(foundClassifier);
	}

	public void dataBaseLoaded(boolean dataBaseLoaded) {
		_learn.setEnabled(dataBaseLoaded);
		_stop.setEnabled(dataBaseLoaded);
		_pause.setEnabled(dataBaseLoaded);
	}

	public void setNewLearnDataBase(DataBase db) {
		_dataPane.setNewLearnDataBase(db);
	}

	public void clearDataBase() {
		_dataPane.clearData();
	}

	public void actionPerformed (ActionEvent e) {
		if (e.getSource() == _learn) {
			learn();	
		}  else if (e.getSource() == _multiLearn) {
			multiLearn();	
		}  else if (e.getSource() == _computePR) {
			computePR();
		} else if (e.getSource() == _loadClassifier) {
			loadClassifier();
		} else if (e.getSource() == _pause) {
			// The button label holds the pause state. Pause turns into Resume and holds the run at
			// its next curve point, and Stop is unavailable while paused.
			if (_pause.getText().compareTo("Pause") == 0) {
				_pause.setText("Resume");
				_stop.setEnabled(false);
				setPaused(true);
			} else {
				_pause.setText("Pause");
				_stop.setEnabled(true);
				setPaused(false);
			}
		} else if (e.getSource() == _stop) {
			_levis.stopLearn();
		} else if (e.getSource() == _comboLearners) {
			// Ignored during updateUI, where setSelectedIndex on the combo fires an action event
			// of its own.
			if(!_isUIUpdating)
				_levis.setLearner((Learner) _comboLearners.getSelectedItem());
		}
	}		

	public void showError (String error) {
		JOptionPane.showMessageDialog(this, error, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	public void showMessage (String message) {
		JOptionPane.showMessageDialog(this, message, "Information",
				JOptionPane.INFORMATION_MESSAGE);	
	}

	public void setStep(String string) {
	}

	public void setComparatorDataBase(File comparatorDirectory) throws Exception {		
		_comparator.setComparatorDataBase(comparatorDirectory);
	}

	public Frame getFrame() {
		return this;
	}

}
