/*
 * Swing panel for running the comparator of a Levis instance. Its parameters are edited through a
 * ParameterizableUI, which reports clicks and text edits back to actionPerformed. actionPerformed
 * then opens a file chooser or pushes the text into the comparator. The Run button starts the
 * comparator on a separate thread with this panel as its UI, so progress arrives through setStep,
 * setTotalSample and incrementSampleLoaded. The returned set decides which message is shown, and
 * most other UI callbacks do nothing here.
 */
package fr.cyvirex.caor.levis.ui;

import fr.cyvirex.caor.levis.Levis;
import fr.cyvirex.caor.levis.UI;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class ComparatorPanel extends JPanel implements ActionListener, UI {
	private static final long serialVersionUID = 1L;
	private ParameterizableUI _comparatorPanel;
	private JButton _run;
	private JPanel _info;
	private JLabel _step;
	private JProgressBar _dataProgressBar;
	private Gui _gui;
	private Levis _levis;

	public ComparatorPanel(Levis l, Gui g) {
		_levis = l;
		_gui = g;
		// This panel is the listener, so field events come back to actionPerformed with the
		// parameter name as the action command.
		_comparatorPanel = new ParameterizableUI(null, _levis.getComparator(), this);
		_run = new JButton("Run");

		_info = new JPanel(new BorderLayout());
		_step = new JLabel();
		_dataProgressBar = new JProgressBar();

		_info.add(_step, BorderLayout.WEST);
		_info.add(_dataProgressBar, BorderLayout.SOUTH);
		// Hidden until a run starts; run and errorLoading toggle it.
		_info.setVisible(false);

		JPanel down = new JPanel();
		down.add(_run);

		JPanel center = new JPanel(new BorderLayout());
		center.add(_comparatorPanel, BorderLayout.NORTH);
		center.add(Gui.getFakePanel(down), BorderLayout.CENTER);

		_run.addActionListener(this);

		setLayout(new BorderLayout());
		add(center, BorderLayout.CENTER);
		add(_info, BorderLayout.SOUTH);

	}

	public void actionPerformed(ActionEvent e) {
		try {
			// The Run button is tested first. Other events are matched by parameter name and by
			// ParameterizableUI event id: a click opens a chooser, and a text update copies the
			// field into the comparator parameter.
			if (e.getSource() == _run) {
				run();
			} else if (e.getActionCommand().compareTo("DataBase") == 0 && e.getID() == ParameterizableUI.MOUSE_CLICK_EVENT) {
				chooseDirectory((JTextField) e.getSource(), ".txt", "LEVIS DataBase (*.txt)");
			} else if (e.getActionCommand().compareTo("DataBase") == 0 && e.getID() == ParameterizableUI.TEXT_UPDATE_EVENT) {
				JTextField t = (JTextField) e.getSource();
				_levis.getComparator().setParameter("DataBase", t.getText());
			} else if (e.getActionCommand().compareTo("Classifier") == 0 && e.getID() == ParameterizableUI.MOUSE_CLICK_EVENT) {
				chooseDirectory((JTextField) e.getSource(), ".txt", "LEVIS classifier (*.txt)");
			} else if (e.getActionCommand().compareTo("Classifier") == 0 && e.getID() == ParameterizableUI.TEXT_UPDATE_EVENT) {
				JTextField t = (JTextField) e.getSource();
				_levis.getComparator().setParameter("Classifier", t.getText());
			} else if (e.getActionCommand().compareTo("Command") == 0 && e.getID() == ParameterizableUI.MOUSE_CLICK_EVENT) {
				chooseDirectory((JTextField) e.getSource(), ".exe", "Executable (*.exe)");
			} else if (e.getActionCommand().compareTo("Command") == 0 && e.getID() == ParameterizableUI.TEXT_UPDATE_EVENT) {
				JTextField t = (JTextField) e.getSource();
				_levis.getComparator().setParameter("Command", t.getText());
			}

		} catch (Exception ex) {
			// Failures from the chooser or from setParameter are only printed.
			ex.printStackTrace();
		}
	}

	private void chooseDirectory(JTextField button, final String ext, final String description) {
		FileFilter filter = new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory())
					return true;

				// Directories are accepted so the chooser can be navigated. File suffixes match
				// case-sensitively, so "db.TXT" is hidden under ".txt".
				if (f.getName().endsWith(ext))
					return true;

				return false;
			}

			public String getDescription() {
				return description;
			}
		};
		// Only files, not directories, can be selected.
		ParameterizableUI.chooseFile(filter, button, JFileChooser.FILES_ONLY);
	}

	private void run() {
		new Thread(new Runnable() {
			public void run() {
				// The button stays disabled until the run ends. The finally block re-enables it
				// and hides the progress panel even if the comparator throws.
				_run.setEnabled(false);
				_info.setVisible(true);
				_dataProgressBar.setStringPainted(true);
				try {
					Set<String> set = _levis.getComparator().run(ComparatorPanel.this);
					dispError(set);
				} finally {
					_info.setVisible(false);
					_run.setEnabled(true);
				}
			}

		}).start();
	}

	private void dispError(Set<String> set) {
		// An empty set yields the compatibility message, and any entry yields the error.
		if (set.size() == 0)
			_gui.showMessage("Both code are compatible (on this database with this classifier)");
		else
			_gui.showError("Theses two code are not compatible!");
	}

	@Override
	public void addCurveData(Object key, int n, double trainError, double testError) {
		// Useless here
	}

	@Override
	public void eraseCurves(Object key) {
		// Useless here
	}

	
	@Override
	public void addFoundClassifier(Classifier c) {
		// useless
	}
	
	
	@Override
	public void saveGraph(File f) {
		// useless
	}
	
	@Override
	public void eraseGraph() {
		// useless
	}
	
	@Override
	public void showError(String message) {
		// useless
	}

	@Override
	public void dataBaseLoaded(boolean complete) {
		// useless
	}

	public void setClassifierFile(File toLoad) throws Exception {
		// A null file is stored as the string "null" in both the field and the comparator.
		// Otherwise the field shows the absolute path and the File object itself is passed.
		if (toLoad == null) {
			((JTextField) _comparatorPanel.getValue("Classifier")).setText("null");
			_levis.getComparator().setParameter("Classifier", "null");
		} else {
			((JTextField) _comparatorPanel.getValue("Classifier")).setText(toLoad.getAbsolutePath());
			_levis.getComparator().setParameter("Classifier", toLoad);
		}
	}

	public void setComparatorDataBase(File file) throws Exception {
		if (file != null) {
			((JTextField) _comparatorPanel.getValue("DataBase")).setText(file.getAbsolutePath());
			_levis.getComparator().setParameter("DataBase", file);
		} else {
			((JTextField) _comparatorPanel.getValue("DataBase")).setText("null");
			_levis.getComparator().setParameter("DataBase", "null");
		}
	}

	// LEARN UI
	
	public void setTotalSample(int n) {
		// Resets the bar to 0 out of n; each incrementSampleLoaded call then advances it by one.
		_dataProgressBar.setMinimum(0);
		_dataProgressBar.setMaximum(n);
		_dataProgressBar.setValue(0);
	}

	public void incrementSampleLoaded() {
		_dataProgressBar.setValue(_dataProgressBar.getValue() + 1);
	}

	public void setNewLearnDataBase(DataBase db) {
		// useless
	}
	
	public void setStep(String step) {
		_step.setText(step);
	}

	public void errorLoading() {
		// Besides reporting through the main Gui, this undoes what run set up so that another run
		// can be started.
		_gui.errorLoading();
		_info.setVisible(false);
		_run.setEnabled(true);
	}

	@Override
	public void clearDataBase() {
		// useless
	}

	@Override
	public Frame getFrame() {
		// Returns the frame of the main Levis UI, not of this panel.
		return _levis.getUI().getFrame();
	}

}
