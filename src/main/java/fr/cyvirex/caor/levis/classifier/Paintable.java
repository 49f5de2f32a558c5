package fr.cyvirex.caor.levis.classifier;

import java.awt.Graphics2D;

/**
 * A classifier that paints itself over a sample drawn in a rectangle.
 */
public interface Paintable {
	public void paintClassifier(Graphics2D g, int x, int y, int width, int height);
}
