/*
 * Shows the editable parameters of a Learner, and of the Classifier held in its "classifier"
 * parameter, as two stacked ParameterizableUI forms, and serves as their shared action listener. A
 * combo-box change rebuilds the whole Gui when a Learner was chosen and otherwise just this panel.
 * A double-click on a File parameter opens a file chooser.
 */
package fr.cyvirex.caor.levis.ui;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.learner.Learner;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.filechooser.FileFilter;

/**
 * LearnerPanel is used to display different information on a given
 * <code>Learner</code>. It contains the <code>ParameterizableUI</code> panels of
 * <code>Learner</code> and its <code>Classifier</code>.
 */
public class LearnerPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private Gui _gui;

	public Learner _learner;

	private List<ParameterizableUI> _panels;

	/**
	 * Builds a new LearnerPanel for the given <code>Learner</code>, on the
	 * given <code>Gui</code>.
	 * 
	 * @param learner the given <code>Learner</code>
	 * @param gui the <code>Gui</code> on which this panel is built
	 */
	public LearnerPanel(Learner learner, Gui gui) {
		super();
		_gui = gui;
		_learner = learner;
		// JPanel's own constructor already calls updateUI before _learner is assigned, so this
		// second call is the one that builds the forms.
		updateUI();
	}

	public void updateUI() {
		super.updateUI();

		// Returns early during the call made by the JPanel constructor, when no learner is set
		// yet.
		if (_learner == null)
			return;

		removeAll();
		_panels = new LinkedList<ParameterizableUI>();

		JPanel p_aux = new JPanel(new SpringLayout());

		ParameterizableUI p_learner = (ParameterizableUI) p_aux.add(
				new ParameterizableUI("Learner", _learner, this));
		_panels.add(p_learner);
		
		Classifier classifier = (Classifier)(_learner.getParameter("classifier"));

		ParameterizableUI p_classifier = (ParameterizableUI) p_aux.add(
				new ParameterizableUI("Classifier", classifier, this));
		_panels.add(p_classifier);
		
		// Two rows in one column, with 6-pixel initial offsets and gaps.
		SpringUtilities.makeCompactGrid(p_aux, 2, 1, 6, 6, 6, 6);

		setLayout(new BorderLayout());
		add(Gui.getFakePanel(p_aux), BorderLayout.CENTER);
	}

	public void setEnabled(boolean enabled) {
		for (int i = 0; i < _panels.size(); i++) {
			ParameterizableUI p = _panels.get(i);
			p.setEnabled(enabled);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JComboBox) {
			if(((JComboBox) e.getSource()).getSelectedItem() instanceof Learner)
				_gui.updateUI();
			else
				updateUI();
		}else if (e.getSource() instanceof JTextField && e.getID() == ParameterizableUI.MOUSE_CLICK_EVENT ) {
			String fields[] = _learner.getParameters();
			for (int i = 0; i < fields.length; i++) {
				Object o = _learner.getParameter(fields[i]);
				if (o instanceof File
						&& e.getActionCommand().compareTo(fields[i]) == 0)
					ParameterizableUI.chooseFile(new FileFilter() {
						public boolean accept(File f) {
							return true;
						}

						public String getDescription() {
							return "File Learner";
						}
					}, (JTextField) e.getSource(), JFileChooser.FILES_AND_DIRECTORIES);
			}
		}
	}
}
