/*
 * Callbacks through which loading and learning report to the display: the sample total, each
 * sample loaded or a load failure, classifiers found, errors and step names, curve points and the
 * graph, and data base changes; getFrame supplies the Frame that DataBase.load passes to negative
 * sample generation.
 */
package fr.cyvirex.caor.levis;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.awt.Frame;
import java.io.File;

/**
 * What Levis, the data base and the comparator tell the user interface.
 */
public interface UI {
	public void setTotalSample(int nbSamples);
	public void incrementSampleLoaded();
	public void errorLoading();
	public void addFoundClassifier(Classifier classifier);
	public void dataBaseLoaded(boolean dataBaseLoaded);
	public void setNewLearnDataBase(DataBase db);
	public void showError(String error);
	public void setStep(String step);
	public void addCurveData(Object curve, int nb, double value, double error);
	public void eraseCurves(Object curve);
	public void saveGraph(File outFile);
	public void eraseGraph();
	public void clearDataBase();
	public Frame getFrame();
	public void updateUI();
}
