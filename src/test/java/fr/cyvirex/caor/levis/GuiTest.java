package fr.cyvirex.caor.levis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.cyvirex.caor.levis.learner.AdaBoostLearner;
import fr.cyvirex.caor.levis.learner.Learner;
import fr.cyvirex.caor.levis.learner.RandomLearner;
import fr.cyvirex.caor.levis.ui.Gui;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Runs under a display (xvfb-run): the window of LEVIS. */
public class GuiTest {

	private static List<String> titles(JTabbedPane tabs) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		return titles;
	}

	@Test
	public void theWindowOpensWithItsTabs() throws Exception {
		Learner.get(AdaBoostLearner.class).setParameter(AdaBoostLearner.WEAK_LEARNER, RandomLearner.class);
		final Gui[] gui = new Gui[1];
		SwingUtilities.invokeAndWait(() -> gui[0] = new Gui());
		try {
			assertTrue(gui[0].isVisible());
			JTabbedPane tabs = (JTabbedPane) gui[0].getContentPane().getComponent(0);
			List<String> titles = titles(tabs);
			assertEquals("DataSet", titles.get(0));
			assertEquals("Graph", titles.get(titles.size() - 2));
			assertEquals("Comparator", titles.get(titles.size() - 1));
			JComboBox learners = (JComboBox) ((Container) tabs.getComponentAt(1)).getComponent(0);
			SwingUtilities.invokeAndWait(() -> learners.setSelectedItem(Learner.get(AdaBoostLearner.class)));
			assertEquals("[DataSet, AdaBoostLearner, RandomLearner, Graph, Comparator]", titles(tabs).toString());
		} finally {
			SwingUtilities.invokeAndWait(() -> gui[0].dispose());
		}
	}
}
