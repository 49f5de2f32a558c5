/*
 * Renders list cells with Swing's default renderer, but shows a Class value by its simple name
 * instead.
 */
package fr.cyvirex.caor.levis.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class CellRender implements ListCellRenderer {

	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {

		// Delegating keeps the default selection colours and focus border; the cast holds because
		// DefaultListCellRenderer is a JLabel.
		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected,
				cellHasFocus);

		if (value instanceof Class) {
			renderer.setText(((Class) value).getSimpleName());
		}
		return renderer;
	}
}
