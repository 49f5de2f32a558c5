/*
 * Builds a two-column Swing form from a Parameterizable, with one label and editor per parameter
 * name, and writes edited values back into that object. A parameter with more than one possible
 * value gets a combo box. Otherwise a Boolean value gets a check box and any other value a text
 * field, with int[] shown as space-separated numbers. Each editor is kept in _parameters under its
 * name, and setParameters pushes every editor's value into the object on combo actions, check box
 * changes and caret moves. Events also reach the caller's listener with the parameter name as
 * action command, and double-clicks and text edits carry the ids MOUSE_CLICK_EVENT and
 * TEXT_UPDATE_EVENT.
 */
package fr.cyvirex.caor.levis.ui;

import fr.cyvirex.caor.levis.Parameterizable;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.ToolTipManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;

public class ParameterizableUI extends JPanel implements MouseListener,
		CaretListener, ActionListener, ItemListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Event ids set on the ActionEvents sent to the external listener, so it can tell a
	 * double-click from a caret update.
	 */
	public static final int MOUSE_CLICK_EVENT = 1;
	public static final int TEXT_UPDATE_EVENT = 2;

	private Map<String, JComponent> _parameters = new HashMap<String, JComponent>();

	private Parameterizable _object;
	private ActionListener _listener;

	private String _title;

	/**
	 * A single chooser is shared by every instance and by both chooseFile overloads, so it keeps
	 * its last directory between calls.
	 */
	private static JFileChooser _fileChooser = new JFileChooser();

	public static void chooseFile(FileFilter filter, JTextField field,
			int fileSelectionMode) {
		// Only the text up to the selection end is taken as the starting path. An existing
		// directory preselects its first entry so the chooser opens inside it, and an existing
		// file preselects its parent folder.
		File file = new File(field.getText().substring(0,
				field.getSelectionEnd()));
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				if (children != null && children.length > 0)
					_fileChooser.setSelectedFile(children[0]);
			} else
				_fileChooser.setSelectedFile(file.getParentFile());
		}
		_fileChooser.setFileFilter(filter);
		_fileChooser.setFileSelectionMode(fileSelectionMode);
		_fileChooser.setMultiSelectionEnabled(false);
		int valid = _fileChooser.showOpenDialog(null);
		// On cancel the field keeps its text.
		if (valid == JFileChooser.APPROVE_OPTION)
			field.setText(_fileChooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Same chooser setup, starting from a plain path; returns the chosen file, or null when the
	 * dialog is not approved.
	 */
	public static File chooseFile(FileFilter filter, String path,
			int fileSelectionMode) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				if (children != null && children.length > 0)
					_fileChooser.setSelectedFile(children[0]);
			} else
				_fileChooser.setSelectedFile(file.getParentFile());
		}
		_fileChooser.setFileFilter(filter);
		_fileChooser.setFileSelectionMode(fileSelectionMode);
		_fileChooser.setMultiSelectionEnabled(false);
		int valid = _fileChooser.showOpenDialog(null);
		if (valid == JFileChooser.APPROVE_OPTION)
			return _fileChooser.getSelectedFile();
		else
			return null;
	}

	public ParameterizableUI(String title, Parameterizable p, ActionListener l) {
		super(new SpringLayout());
		_listener = l;
		_object = p;
		_title = title;
		build();
	}

	public void rebuild(Parameterizable p) {
		_object = p;
		rebuild();
	}

	public void rebuild() {
		_parameters.clear();
		removeAll();
		build();
	}

	/**
	 * rows counts the grid rows actually added so makeCompactGrid gets the real count: the
	 * optional title row plus one per parameter given an editor. A parameter with one or zero
	 * possible values adds no row.
	 */
	private void build() {
		int rows = 0;
		String[] fields = _object.getParameters();
		if (fields != null) {
			if (fields.length > 0)
				if (_title != null)
					rows += addBlockTitle(_title);
			for (int i = 0; i < fields.length; i++) {
				JLabel label = new JLabel(fields[i] + " : ");
				label.setToolTipText(_object.
						getParameterDescription(fields[i]));
				
				// A null list of possible values means free input, so the editor type follows the
				// parameter's current value.
				Object[] poss = _object.getPossibleValues(fields[i]);
				if (poss == null) {
					JComponent c = null;
					Object o = _object.getParameter(fields[i]);
					if (o != null) {
						if (o instanceof Boolean) {
							c = new JCheckBox("", (Boolean) o);
							((JCheckBox) c).setActionCommand(fields[i]);
							((JCheckBox) c).addActionListener(_listener);
							((JCheckBox) c).addItemListener(this);
						} else {
							c = new JTextField(15);
							if(o instanceof int[]){
								int[] array = (int[])o;
								String s = "";
								for (int j = 0; j < array.length; j++) {
									s += array[j] + " ";
								}
								((JTextField) c).setText(s);
								} else {
									((JTextField) c).setText(o.
											toString());
							}
							((JTextField) c).setActionCommand(fields[i]);
							((JTextField) c).addActionListener(_listener);
							((JTextField) c).addMouseListener(this);
							((JTextField) c).addCaretListener(this);	
						}
					}

					add(label);
					add(c);
					rows++;

					// The maximum dismiss delay keeps tooltips up while the pointer stays on the
					// component; the setting is global to the shared ToolTipManager.
					ToolTipManager.sharedInstance().setDismissDelay(
							Integer.MAX_VALUE);
					c.setToolTipText(_object.
							getParameterDescription(fields[i]));
					
					_parameters.put(fields[i], c);
				} else if (poss.length > 1) {
					JComboBox c = new JComboBox(poss);
					c.setRenderer(new CellRender());

					Object o = _object.getParameter(fields[i]);
					if (o != null) {
						// The first matching entry is selected. Class entries are matched against
						// the value's runtime class, a Class value against each entry's class, and
						// other pairs by equal toString. With no match the combo keeps its first
						// item.
						for (int j = 0; j < poss.length; j++) {
							if (poss[j] instanceof Class
									&& o instanceof Class == false) {
								if (o.getClass() == poss[j]) {
									c.setSelectedIndex(j);
									break;
								}
							} else if (poss[j] instanceof Class == false
									&& o instanceof Class) {
								if (o == poss[j].getClass()) {
									c.setSelectedIndex(j);
									break;
								}
							} else 
								if (poss[j].toString().compareTo(o.toString()) == 0) {
								c.setSelectedIndex(j);
								break;
							}
						}
					}

					_parameters.put(fields[i], c);
					add(label);
					add(c);
					rows++;

					c.setToolTipText(_object.getParameterDescription(
							fields[i]));
					c.setActionCommand(fields[i]);
					c.addActionListener(_listener);
					// Both the external listener and this panel hear the combo; this panel's
					// handler writes the new choice into the object.
					c.addActionListener(this);
				}
			}
		}
		SpringUtilities.makeCompactGrid(ParameterizableUI.this, rows, 2, 6, 6,
				6, 6);
	}

	public void setEnabled(boolean enabled) {
		Iterator it = _parameters.keySet().iterator();
		while (it.hasNext())
			_parameters.get(it.next()).setEnabled(enabled);
	}

	/**
	 * Writes all editors into the object: text fields as raw strings, combos as the selected item
	 * and check boxes as Boolean. An exception from setParameter stops the loop, and HashMap order
	 * decides which keys are then left unwritten.
	 */
	public void setParameters() throws Exception {
		Iterator it = _parameters.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();

			JComponent c = _parameters.get(k);
			if (c instanceof JTextField) {
				JTextField tf = (JTextField) c;
				_object.setParameter(k, tf.getText());
			} else if (c instanceof JComboBox) {
				JComboBox cb = (JComboBox) c;
				_object.setParameter(k, cb.getSelectedItem());
			} else if (c instanceof JCheckBox) {
				JCheckBox cb = (JCheckBox) c;
				_object.setParameter(k, cb.isSelected());
			} else
				System.err
						.println("Error JComponent int setParameter in Parameterizable.");
		}
	}

	public JComponent getValue(String fieldName) {
		return _parameters.get(fieldName);
	}

	/**
	 * Reverse lookup by identity, returning null for a component this form does not hold.
	 */
	private String getKey(JComponent value) {
		Iterator it = _parameters.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			if (value == _parameters.get(k))
				return k;
		}
		return null;
	}

	public void actionPerformed(ActionEvent arg0) {
		try {
			setParameters();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void itemStateChanged(ItemEvent arg0) {
		// actionPerformed does not read its event argument, so null is passed.
		actionPerformed(null);
	}

	public void caretUpdate(CaretEvent arg0) {
		if (arg0.getSource() instanceof JTextField) {
			JTextField tf = (JTextField) arg0.getSource();
			// Each caret move first notifies the external listener with TEXT_UPDATE_EVENT, then
			// rewrites every parameter.
			_listener.actionPerformed(new ActionEvent(tf, TEXT_UPDATE_EVENT,
					getKey(tf)));
			try {
				setParameters();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void mouseClicked(MouseEvent arg0) {
		// Only a double-click on an enabled text field is forwarded, as MOUSE_CLICK_EVENT.
		if (arg0.getClickCount() == 2
				&& arg0.getSource() instanceof JTextField) {
			JTextField tf = (JTextField) arg0.getSource();
			if (tf.isEnabled())
				_listener.actionPerformed(new ActionEvent(tf,
						MOUSE_CLICK_EVENT, getKey(tf)));
		}

	}

	public void mouseEntered(MouseEvent arg0) {
		// Mouse listeners are attached only to text fields; each hover re-reads the description,
		// so the tooltip follows the object set by rebuild.
		for (Map.Entry<String, JComponent> en : _parameters.entrySet())
		{
            String key = en.getKey();
            JComponent value = en.getValue();
	        if(value == arg0.getSource())
	        	value.setToolTipText(_object.
	        			getParameterDescription(key));
		}
	}

	public void mouseExited(MouseEvent arg0) {
	}

	public void mousePressed(MouseEvent arg0) {
	}

	public void mouseReleased(MouseEvent arg0) {
	}

	private int addBlockTitle(String title) {
		JLabel label = new JLabel(title);
		Font f = label.getFont();
		// XOR toggles the bold bit, which makes a plain font bold.
		label.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
		add(label);
		// An empty label fills the second column so the title takes a whole row.
		add(new JLabel(""));
		return 1;
	}
}
