package fr.cyvirex.caor.levis.classifier;

/**
 * A classifier that describes itself (an HTML fragment).
 */
public interface Describable {
	public String getDescription();
}
