package fr.cyvirex.caor.levis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.learner.AdaBoostLearner;
import fr.cyvirex.caor.levis.learner.Learner;
import fr.cyvirex.caor.levis.learner.RandomLearner;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.ui.DataViewer;
import fr.cyvirex.caor.levis.ui.Gui;
import fr.cyvirex.caor.levis.ui.ImageSizeChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs under a display (xvfb-run): the window of LEVIS. */
public class GuiTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Gui _gui;
	private JTabbedPane _tabs;

	@Before
	public void openWindow() throws Exception {
		Learner.get(AdaBoostLearner.class).setParameter(AdaBoostLearner.WEAK_LEARNER, RandomLearner.class);
		SwingUtilities.invokeAndWait(() -> _gui = new Gui());
		_tabs = (JTabbedPane) _gui.getContentPane().getComponent(0);
	}

	@After
	public void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> _gui.dispose());
	}

	private static List<String> titles(JTabbedPane tabs) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		return titles;
	}

	/** @return the components of that class in the container, in order */
	private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
		for (Component component : container.getComponents())
			if (type.isInstance(component))
				found.add(type.cast(component));
			else if (component instanceof Container)
				find((Container) component, type, found);
		return found;
	}

	@Test
	public void theWindowOpensWithItsTabs() throws Exception {
		assertTrue(_gui.isVisible());
		List<String> titles = titles(_tabs);
		assertEquals("DataSet", titles.get(0));
		assertEquals("Graph", titles.get(titles.size() - 2));
		assertEquals("Comparator", titles.get(titles.size() - 1));
		JComboBox learners = (JComboBox) ((Container) _tabs.getComponentAt(1)).getComponent(0);
		SwingUtilities.invokeAndWait(() -> learners.setSelectedItem(Learner.get(AdaBoostLearner.class)));
		assertEquals("[DataSet, AdaBoostLearner, RandomLearner, Graph, Comparator]", titles(_tabs).toString());
	}

	@Test
	public void theViewerReordersClassesAndSetsTheNegativeClass() throws Exception {
		Levis levis = TestImages.levis(TestImages.makeClassFolders(folder.getRoot(), 3), "0.666");
		levis.loadDataBase();
		DataBase learn = levis.getDataBase()[0], test = levis.getDataBase()[1];
		DataViewer viewer = new DataViewer();
		viewer.setData(levis.getDataBase());
		JTabbedPane classes = find(viewer, JTabbedPane.class, new ArrayList<JTabbedPane>()).get(1);
		assertEquals("[neg, pos]", titles(classes).toString());
		SwingUtilities.invokeAndWait(() -> {
			Component neg = classes.getComponentAt(0);
			classes.removeTabAt(0);
			classes.addTab("neg", neg);
			viewer.tabMoved(null);
		});
		assertEquals("pos", learn.getClassName(0));
		assertEquals("pos", test.getClassName(0));
		assertEquals(1, learn.getSampleModel().negClassId);
		JCheckBox isNegative = find(viewer, JCheckBox.class, new ArrayList<JCheckBox>()).get(4);
		SwingUtilities.invokeAndWait(() -> classes.setSelectedIndex(0));
		SwingUtilities.invokeAndWait(() -> isNegative.doClick());
		assertEquals(0, test.getDataClass(1).get(0).negClassId);
		assertEquals(0, learn.getSampleModel().negClassId);
	}

	@Test
	public void theImageSizeChooserTakesTheSizeOfAnImage() throws Exception {
		File root = TestImages.makeClassFolders(folder.getRoot(), 1);
		new Thread(() -> {
			try {
				JDialog chooser = null;
				while (chooser == null) {
					Thread.sleep(100);
					for (Window window : Window.getWindows())
						if (window.isVisible() && window instanceof ImageSizeChooser)
							chooser = (JDialog) window;
				}
				List<JList> lists = find(chooser, JList.class, new ArrayList<JList>());
				SwingUtilities.invokeAndWait(() -> lists.get(0).setSelectedIndex(1));
				SwingUtilities.invokeAndWait(() -> lists.get(1).setSelectedIndex(0));
				chooser.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		ImageSizeChooser chooser = new ImageSizeChooser(_gui, root);
		assertEquals(8, chooser.getSelectedWidth());
		assertEquals(8, chooser.getSelectedHeight());
	}

	@Test
	public void multiLearnWritesAClassifierARun() throws Exception {
		Levis levis = TestImages.levis(TestImages.makeClassFolders(folder.getRoot(), 3), "0.666");
		levis.setLearner(Learner.get(RandomLearner.class));
		Learner.get(RandomLearner.class).setParameter(Learner.MAX_ITERATION, 10);
		Classifier[] classifiers = levis.multiLearn(_gui, 2);
		assertEquals(2, classifiers.length);
		for (int i = 0; i < 2; i++) {
			assertNotNull(classifiers[i]);
			assertEquals(classifiers[i].getClass(), Classifier.read(new File("classif_" + i + ".txt")).getClass());
		}
	}

	@Test
	public void theGraphIsSavedAsAnImage() throws Exception {
		SwingUtilities.invokeAndWait(() -> _tabs.setSelectedIndex(_tabs.getTabCount() - 2));
		_gui.addCurveData("curve", 0, 0.5, 0.4);
		_gui.addCurveData("curve", 1, 0.3, 0.35);
		File image = new File(folder.getRoot(), "graph.png");
		_gui.saveGraph(image);
		assertEquals(_tabs.getSelectedComponent().getWidth(), ImageIO.read(image).getWidth());
	}
}
