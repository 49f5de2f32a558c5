/*
 * Checks how loading a data base cuts negative samples from a video and its ground truth, and how
 * the video readers behave. Each test starts from eight 64x48 PNG frames. Their left half is white
 * and marked as a target in every frame, the top right is flat gray 60 and the bottom right random
 * below 200. The data base has two images per class and asks for 5 negatives from that video.
 * loadNegatives reloads, expects those 5 after the 2 images of class 0, and returns them in a
 * separate class so each test can check its own option.
 */
package fr.cyvirex.caor.levis.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.cyvirex.caor.levis.Levis;
import fr.cyvirex.caor.levis.TestImages;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.rmi.SlaveNegativeGenerator;
import fr.cyvirex.caor.rtmaps.video.Video;
import fr.cyvirex.caor.samgt.rois.TargetMovie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Negative samples cut from a video of 8 frames: its left half is a white
 * target of the ground truth, its right half flat on top and noisy below.
 * Runs under a display (xvfb-run): the generator shows its progress dialogs.
 */
public class NegativeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File _video;
	private File _groundTruth;
	private Levis _levis;

	@Before
	public void makeVideo() throws Exception {
		// A fixed seed makes the noisy part the same on every run.
		Random random = new Random(2);
		String groundTruth = "ground truth\n";
		for (int frame = 0; frame < 8; frame++) {
			BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 48; y++)
					image.setRGB(x, y, TestImages.gray(x < 32 ? 255 : y < 24 ? 60 : random.nextInt(200)));
			// Frames are named frame_001 to frame_008; the two-zero prefix fits only while there
			// are fewer than ten frames.
			TestImages.write(image, new File(folder.getRoot(), "video/frame_00" + (frame + 1) + ".png"));
			// One line per frame, giving the target that covers the white left half.
			groundTruth += "f / " + frame + " 0 0 32 48 1 'Vehicle' 'Car'\n";
		}
		_video = new File(folder.getRoot(), "video/frame_001.png");
		_groundTruth = new File(folder.getRoot(), "gt.txt");
		Files.write(_groundTruth.toPath(), groundTruth.getBytes());
		_levis = TestImages.levis(TestImages.makeClassFolders(folder.newFolder("images"), 2), "1");
		DataBase dataBase = _levis.getDataBase()[0];
		dataBase.setParameter("Negative Video", _video);
		dataBase.setParameter("Negative Ground Truth", _groundTruth);
		dataBase.setParameter("Negative Number", "5");
	}

	/** @return the negatives cut by the load, after the 2 images of the negative class */
	private DataClass loadNegatives() {
		_levis.loadDataBase();
		DataClass negatives = _levis.getDataBase()[0].getDataClass(0);
		// 7 is the 2 images of the negative class plus the 5 negatives asked for.
		assertEquals(7, negatives.size());
		DataClass cut = new DataClass(0, "cut");
		for (int i = 2; i < negatives.size(); i++) {
			// Each cut sample must come from the video and carry class id 0.
			assertEquals(_video, negatives.get(i).getSource());
			assertEquals(0, negatives.get(i).classId);
			cut.addSample(negatives.get(i));
		}
		return cut;
	}

	@Test
	public void aLoadCutsNegativesOutsideTheTargets() throws Exception {
		// a file without extension beside the images of the video
		new File(folder.getRoot(), "video/notes").createNewFile();
		DataClass cut = loadNegatives();
		// No pixel may be 255: a cut patch touching the white target would fail here.
		for (int i = 0; i < cut.size(); i++)
			for (int pixel : cut.get(i).getData())
				assertEquals(true, pixel < 255);
	}

	@Test
	public void onlyHardNegativesForAClassifier() throws Exception {
		File classifier = new File(folder.getRoot(), "classifier.txt");
		// A hand-written ControlPoints classifier, in the text form that Classifier.read loads.
		Files.write(classifier.toPath(), ("fr.cyvirex.caor.levis.classifier.ControlPoints\nmodel width = 8\n"
				+ "model height = 8\nmodel preprocessing = None\nmodel isColor = true\nmodel channel = Gray\n"
				+ "model negative class id = 0\n\n0\n0 0\n7 7\n").getBytes());
		_levis.getDataBase()[0].setParameter("Negative Classifier", classifier);
		DataClass cut = loadNegatives();
		// Each kept negative must be one the classifier puts in class 1, not the negative class 0,
		// so only its mistakes are kept.
		for (int i = 0; i < cut.size(); i++)
			assertEquals(1, Classifier.read(classifier).classify(cut.get(i)));
	}

	@Test
	public void regionsKeepTheNegativesInsideTheFrame() throws Exception {
		// a band on the flat part, whose patches would pass the right edge, and a last empty line
		File regions = new File(folder.getRoot(), "regions.txt");
		// The band starts at x 40 with width 20, in the top half where the right side is flat 60;
		// an 8x8 patch at x 59 would reach past column 63.
		Files.write(regions.toPath(), "# x y w h\n40 0 20 12\n\n".getBytes());
		_levis.getDataBase()[0].setParameter("Negative Regions", regions);
		DataClass cut = loadNegatives();
		// Every pixel equal to the first shows that each patch lies wholly on the flat part.
		for (int i = 0; i < cut.size(); i++)
			for (int pixel : cut.get(i).getData())
				assertEquals(cut.get(i).getData()[0], pixel);
	}

	@Test
	public void aTargetMovedBy4PixelsIsAChangeOfTheGroundTruth() {
		TargetMovie groundTruth = new TargetMovie(8, _groundTruth);
		groundTruth.getTargetFrame(0).getTarget(1).move(0, 4);
		assertTrue(groundTruth.isChanged());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aRawVideoWithoutItsInfFileIsRefused() throws Exception {
		// A .raw file with no .inf beside it must be refused when the generator first cuts
		// samples.
		new NegatifGenerator(folder.newFile("video.raw"), null, null, 10).createNegativeSample(5, 0,
				_levis.getDataBase()[0].getSampleModel(), null);
	}

	@Test
	public void aClosedJseqVideoKeepsNoFileOpen() throws Exception {
		// the PNG frames one after the other, an index of their offsets and an info file
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Nine little-endian longs: 0, then the end offset of each frame, so frame n spans entries
		// n and n+1.
		ByteBuffer index = ByteBuffer.allocate(9 * 8).order(ByteOrder.LITTLE_ENDIAN).putLong(0);
		for (int frame = 1; frame <= 8; frame++) {
			frames.write(Files.readAllBytes(new File(folder.getRoot(), "video/frame_00" + frame + ".png").toPath()));
			index.putLong(frames.size());
		}
		File jsq = new File(folder.getRoot(), "video.jsq");
		Files.write(jsq.toPath(), frames.toByteArray());
		Files.write(new File(folder.getRoot(), "video.idx").toPath(), index.array());
		Files.write(new File(folder.getRoot(), "video.inf").toPath(), "JSEQ\n64 / width\n48 / height\n".getBytes());
		Video video = Video.getVideo(jsq);
		// Frame 7 is the last; its height must be the 48 given in the info file.
		assertEquals(48, video.getImage(7).getHeight());
		video.close();
		int open = 0;
		// On Linux, /proc/self/fd holds one link per descriptor of this process; a canonical path
		// starting with the folder's video. prefix means a video file is still open.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().startsWith(new File(folder.getRoot(), "video.").getPath()))
				open++;
		assertEquals(0, open);
	}

	/**
	 * The timeout stops the test if the slave never completes the load.
	 */
	@Test(timeout = 120000)
	public void rmiSlavesCutTheAskedNumber() throws Exception {
		_levis.getDataBase()[0].setParameter("Negative RMI", true);
		Thread slave = new Thread() {
			public void run() {
				try {
					// Polls every 100 ms until the load shows its Server Config dialog, then
					// starts a slave on this host with the same video and ground truth, and clicks
					// the dialog's first button on the event thread.
					JDialog server = null;
					while (server == null) {
						Thread.sleep(100);
						for (Window window : Window.getWindows())
							if (window.isVisible() && window instanceof JDialog
									&& ((JDialog) window).getTitle().compareTo("Server Config") == 0)
								server = (JDialog) window;
					}
					SlaveNegativeGenerator.main(new String[] { "localhost", _video.getPath(), _groundTruth.getPath() });
					final AbstractButton run = (AbstractButton) find(server.getContentPane());
					SwingUtilities.invokeLater(() -> run.doClick());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		slave.start();
		// The load must still deliver the 5 negatives, checked as in the other tests.
		loadNegatives();
	}

	/**
	 * Looks only at direct children of the container and returns the first button, or null if
	 * there is none.
	 */
	private static Component find(Container container) {
		for (Component component : container.getComponents())
			if (component instanceof AbstractButton)
				return component;
		return null;
	}
}
