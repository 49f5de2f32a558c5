/*
 * Drives the LEVIS window and its dialogs on a display: tabs, class reordering, the image size
 * chooser, tab dragging, a cancelled save, learning runs and the graph panel. Each test gets a new
 * Gui, built and later disposed on the event thread. Before that, the shared AdaBoost learner is
 * given RandomLearner.class as weak learner. Swing changes go through invokeAndWait so the
 * assertions see their effect, and dialogs are found by polling Window.getWindows. find walks the
 * component tree to reach controls by class and position.
 */
package fr.cyvirex.caor.levis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.learner.AdaBoostLearner;
import fr.cyvirex.caor.levis.learner.Learner;
import fr.cyvirex.caor.levis.learner.MultilayerPerceptronLearner;
import fr.cyvirex.caor.levis.learner.RandomLearner;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.ui.DataViewer;
import fr.cyvirex.caor.levis.ui.DraggableTabbedPane;
import fr.cyvirex.caor.levis.ui.GraphPanel;
import fr.cyvirex.caor.levis.ui.Gui;
import fr.cyvirex.caor.levis.ui.ImageSizeChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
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
		// Learner.get instances outlive each test. This reset fixes which weak learner tab
		// appears, as the titles expected in theWindowOpensWithItsTabs show.
		Learner.get(AdaBoostLearner.class).setParameter(AdaBoostLearner.WEAK_LEARNER, RandomLearner.class);
		SwingUtilities.invokeAndWait(() -> _gui = new Gui());
		// The tabbed pane is the first component of the content pane.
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
		// The learner combo box is the first component of the second tab.
		JComboBox learners = (JComboBox) ((Container) _tabs.getComponentAt(1)).getComponent(0);
		SwingUtilities.invokeAndWait(() -> learners.setSelectedItem(Learner.get(AdaBoostLearner.class)));
		// Choosing AdaBoostLearner adds its own tab and one for its weak learner, between DataSet
		// and the last two tabs.
		assertEquals("[DataSet, AdaBoostLearner, RandomLearner, Graph, Comparator]", titles(_tabs).toString());
	}

	@Test
	public void theViewerReordersClassesAndSetsTheNegativeClass() throws Exception {
		Levis levis = TestImages.levis(TestImages.makeClassFolders(folder.getRoot(), 3), "0.666");
		levis.loadDataBase();
		DataBase learn = levis.getDataBase()[0], test = levis.getDataBase()[1];
		DataViewer viewer = new DataViewer();
		viewer.setData(levis.getDataBase());
		// The second tabbed pane of the viewer holds one tab per class.
		JTabbedPane classes = find(viewer, JTabbedPane.class, new ArrayList<JTabbedPane>()).get(1);
		assertEquals("[neg, pos]", titles(classes).toString());
		// Moving the neg tab to the end and calling tabMoved reorders both bases. pos becomes
		// class 0, and the negative class id follows neg to 1.
		SwingUtilities.invokeAndWait(() -> {
			Component neg = classes.getComponentAt(0);
			classes.removeTabAt(0);
			classes.addTab("neg", neg);
			viewer.tabMoved(null);
		});
		assertEquals("pos", learn.getClassName(0));
		assertEquals("pos", test.getClassName(0));
		assertEquals(1, learn.getSampleModel().negClassId);
		// The fifth check box makes the selected class, here pos at 0, negative in the learn and
		// test bases and in their samples.
		JCheckBox isNegative = find(viewer, JCheckBox.class, new ArrayList<JCheckBox>()).get(4);
		SwingUtilities.invokeAndWait(() -> classes.setSelectedIndex(0));
		SwingUtilities.invokeAndWait(() -> isNegative.doClick());
		assertEquals(0, test.getDataClass(1).get(0).negClassId);
		assertEquals(0, learn.getSampleModel().negClassId);
	}

	@Test
	public void theImageSizeChooserTakesTheSizeOfAnImage() throws Exception {
		File root = TestImages.makeClassFolders(folder.getRoot(), 1);
		// a file the image reader cannot read, selected first
		for (String name : new String[] { "neg", "pos" })
			Files.write(new File(root, name + "/bad.png").toPath(), "not an image".getBytes());
		// An array, so the helper thread's lambda can hand back its result.
		boolean[] keepsRatio = new boolean[1];
		// The dialog is driven from its own thread because the test thread is held in the
		// ImageSizeChooser constructor while the dialog shows. The thread polls until the dialog
		// is visible.
		new Thread(() -> {
			JDialog chooser = null;
			try {
				while (chooser == null) {
					Thread.sleep(100);
					for (Window window : Window.getWindows())
						if (window.isVisible() && window instanceof ImageSizeChooser)
							chooser = (JDialog) window;
				}
				List<JList> lists = find(chooser, JList.class, new ArrayList<JList>());
				// Selects the second folder, then bad.png, then the other file of that folder, so
				// an unreadable image is chosen before a readable one.
				SwingUtilities.invokeAndWait(() -> lists.get(0).setSelectedIndex(1));
				SwingUtilities.invokeAndWait(() -> lists.get(1).setSelectedValue("bad.png", false));
				SwingUtilities.invokeAndWait(() -> lists.get(1).setSelectedIndex(1 - lists.get(1).getSelectedIndex()));
				// the ratio of a square image at its size, kept again
				JCheckBox keepRatio = find(chooser, JCheckBox.class, new ArrayList<JCheckBox>()).get(0);
				// Clicking keep ratio twice must leave it selected.
				SwingUtilities.invokeAndWait(() -> keepRatio.doClick());
				SwingUtilities.invokeAndWait(() -> keepRatio.doClick());
				keepsRatio[0] = keepRatio.isSelected();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Disposing in finally lets the constructor return even when the thread fails.
				chooser.dispose();
			}
		}).start();
		ImageSizeChooser chooser = new ImageSizeChooser(_gui, root);
		// The readable image sets the size to 8 by 8.
		assertEquals(8, chooser.getSelectedWidth());
		assertEquals(8, chooser.getSelectedHeight());
		assertTrue(keepsRatio[0]);
	}

	@Test
	public void aDraggedTabStaysSelected() throws Exception {
		DraggableTabbedPane tabs = new DraggableTabbedPane();
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			for (String title : new String[] { "a", "b", "c" })
				tabs.addTab(title, new JPanel());
			frame.add(tabs);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
		Component dragged = tabs.getComponentAt(0);
		SwingUtilities.invokeAndWait(() -> {
			// Sends drag events from tab 0 to tab 2, then a release, straight to the pane with
			// button 1 down.
			Rectangle from = tabs.getBoundsAt(0), to = tabs.getBoundsAt(2);
			for (int[] event : new int[][] { { MouseEvent.MOUSE_DRAGGED, from.x + 2 }, { MouseEvent.MOUSE_DRAGGED, to.x + 2 },
					{ MouseEvent.MOUSE_RELEASED, to.x + 2 } })
				tabs.dispatchEvent(new MouseEvent(tabs, event[0], 0, InputEvent.BUTTON1_DOWN_MASK, event[1], to.y + 2, 1,
						false, MouseEvent.BUTTON1));
		});
		// The dragged tab ends at index 2 and stays the selected one.
		assertEquals(2, tabs.indexOfComponent(dragged));
		assertSame(dragged, tabs.getSelectedComponent());
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void aCancelledSaveSaysNothing() throws Exception {
		TestImages.makeClassFolders(folder.getRoot(), 1);
		Container dataSet = (Container) _tabs.getComponentAt(0);
		JTextField directory = find(dataSet, JTextField.class, new ArrayList<JTextField>()).get(0);
		SwingUtilities.invokeAndWait(() -> directory.setText(folder.getRoot().getPath()));
		JButton load = null, save = null;
		for (JButton button : find(dataSet, JButton.class, new ArrayList<JButton>()))
			if (button.getText().compareTo("Load") == 0)
				load = button;
			else if (button.getText().compareTo("Save") == 0)
				save = button;
		SwingUtilities.invokeAndWait(load::doClick);
		// The test polls until Save becomes enabled after loading.
		while (!save.isEnabled())
			Thread.sleep(100);
		// Uses invokeLater because the save dialog is modal, and invokeAndWait would wait until it
		// closes.
		SwingUtilities.invokeLater(save::doClick);
		JFileChooser chooser = null;
		while (chooser == null) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window.isVisible() && window instanceof JDialog)
					for (JFileChooser found : find((JDialog) window, JFileChooser.class, new ArrayList<JFileChooser>()))
						chooser = found;
		}
		SwingUtilities.invokeAndWait(chooser::cancelSelection);
		// An empty task on the event thread lets whatever the cancel queued run before the windows
		// are checked.
		SwingUtilities.invokeAndWait(() -> {
		});
		// Any visible dialog left here means a message followed the cancel.
		for (Window window : Window.getWindows())
			if (window.isVisible() && window instanceof JDialog) {
				window.dispose();
				fail("a box shows " + ((JDialog) window).getTitle());
			}
	}

	@Test
	public void multiLearnWritesAClassifierARun() throws Exception {
		Levis levis = TestImages.levis(TestImages.makeClassFolders(folder.getRoot(), 3), "0.666");
		levis.setLearner(Learner.get(RandomLearner.class));
		// A short RandomLearner run of 10 iterations.
		Learner.get(RandomLearner.class).setParameter(Learner.MAX_ITERATION, 10);
		// Two runs, written to classif_0.txt and classif_1.txt in the working directory and read
		// back.
		Classifier[] classifiers = levis.multiLearn(_gui, 2);
		assertEquals(2, classifiers.length);
		for (int i = 0; i < 2; i++) {
			assertNotNull(classifiers[i]);
			assertEquals(classifiers[i].getClass(), Classifier.read(new File("classif_" + i + ".txt")).getClass());
		}
	}

	@Test
	public void aPerceptronWithoutOutputForTheNegativeClassLearnsIt() throws Exception {
		// 20 positives and 2 negatives, the negative class last and without output
		File root = TestImages.makeClassFolders(folder.getRoot(), 20);
		// Renaming neg to zneg makes it sort after pos, so it becomes class 1. The loop below
		// keeps only n0 and n1.
		new File(root, "neg").renameTo(new File(root, "zneg"));
		for (int i = 2; i < 20; i++)
			new File(root, "zneg/n" + i + ".png").delete();
		Levis levis = TestImages.levis(root, "1");
		levis.setUI(_gui);
		levis.loadDataBase();
		DataBase dataBase = levis.getDataBase()[0];
		// setNegClassId takes the unique id of class 1.
		dataBase.setNegClassId(dataBase.getDataClass(1).getUniqueId());
		Learner learner = Learner.get(MultilayerPerceptronLearner.class);
		learner.setParameter(Learner.MAX_ITERATION, 100);
		((Classifier) learner.getParameter("classifier")).setParameter("topology", "1");
		levis.setLearner(learner);
		// With topology 1 the perceptron has no output for the negative class, yet it must
		// classify every learn sample rightly.
		Classifier perceptron = levis.learn(new File(folder.getRoot(), "classifier.txt"));
		assertEquals(0, perceptron.computeError(dataBase, false), 0);
	}

	@Test
	public void theGraphIsSavedAsAnImage() throws Exception {
		// The Graph tab is second to last.
		SwingUtilities.invokeAndWait(() -> _tabs.setSelectedIndex(_tabs.getTabCount() - 2));
		// as for a weak learner, erased before its first step
		_gui.eraseCurves("curve");
		_gui.addCurveData("curve", 0, 0.5, 0.4);
		_gui.addCurveData("curve", 1, 0.3, 0.35);
		File image = new File(folder.getRoot(), "graph.png");
		_gui.saveGraph(image);
		// The saved image is as wide as the graph panel.
		assertEquals(_tabs.getSelectedComponent().getWidth(), ImageIO.read(image).getWidth());
	}

	/** @return whether the curves show that colour, on their middle row or anywhere */
	private static boolean shows(JComponent curves, Color color, boolean middleRow) throws Exception {
		BufferedImage image = new BufferedImage(curves.getWidth(), curves.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> curves.paint(image.getGraphics()));
		// Scans rows h/2 - 1 to h/2 + 1, or every row, and compares colours without alpha.
		for (int y = middleRow ? image.getHeight() / 2 - 1 : 0; y <= (middleRow ? image.getHeight() / 2 + 1 : image.getHeight() - 1); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF))
					return true;
		return false;
	}

	private static void select(JComponent curves, int x1, int y1, int x2, int y2) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Press, drag and release with button 1, as a rubber-band selection.
			for (int[] event : new int[][] { { MouseEvent.MOUSE_PRESSED, x1, y1 }, { MouseEvent.MOUSE_DRAGGED, x2, y2 },
					{ MouseEvent.MOUSE_RELEASED, x2, y2 } })
				curves.dispatchEvent(new MouseEvent(curves, event[0], 0, InputEvent.BUTTON1_DOWN_MASK, event[1], event[2], 1,
						false, MouseEvent.BUTTON1));
		});
	}

	@Test
	public void theGraphZoomsOnASelectionOnly() throws Exception {
		SwingUtilities.invokeAndWait(() -> _tabs.setSelectedIndex(_tabs.getTabCount() - 2));
		GraphPanel graph = (GraphPanel) _tabs.getSelectedComponent();
		JComponent curves = (JComponent) ((BorderLayout) graph.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		shows(curves, Color.BLUE, true);
		// the same learn (red) and test (blue) errors: the test curve covers the learn one
		for (int i = 0; i < 5; i++)
			_gui.addCurveData("curve", 0, 0.5, 0.5);
		int width = curves.getWidth(), height = curves.getHeight();
		// A one-pixel selection must not zoom, so the curve at 0.5 stays on the middle row.
		select(curves, 100, 100, 101, 101);
		assertTrue(shows(curves, Color.BLUE, true));
		// Selecting the middle half of the height keeps 0.5 in the middle. Red shows nowhere,
		// since the blue test curve covers the red learn curve.
		select(curves, 0, height / 4, width - 1, height * 3 / 4);
		assertTrue(shows(curves, Color.BLUE, true));
		assertFalse(shows(curves, Color.RED, false));
	}
}
