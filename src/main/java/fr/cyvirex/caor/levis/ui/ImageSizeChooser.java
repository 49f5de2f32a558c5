/*
 * A modal dialog that lets the user browse image files under a root folder, pick a target width
 * and height, and preview the selected image scaled to that size. Picking a subfolder fills the
 * image list. Picking an image loads it, bounds the sliders by its dimensions and records its
 * width-to-height ratio, and every slider or checkbox change rescales the preview through
 * root2resize. While the keep-ratio box is ticked, moving one slider recomputes the other from
 * that ratio, and the shared _eventChanged flag makes the handlers ignore the slider events they
 * raise themselves. Because the dialog is modal, the constructor returns only after it closes, and
 * the chosen size is then read from the getters.
 */
package fr.cyvirex.caor.levis.ui;

import fr.cyvirex.caor.levis.sample.ImageFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * GUI chooser to choose the size of the sampled images.
 * 
 */
public class ImageSizeChooser extends JDialog implements ListSelectionListener,
		ChangeListener, ItemListener {

	/** Serial ID */
	private static final long serialVersionUID = 1L;
	
	/** Folder directories list */
	private JList _directories;
	
	/** Images list */
	private JList _images;
	
	/** Root folder containing the folders of images */
	private File _root;
	
	/** Displays the selected resized image */
	private ImageDrawer _drawer;
	
	/** Chooses the width of the sampled image */
	private JSlider _sWidth;
	
	/** Chooses the height of the sampled image */
	private JSlider _sHeight;
	
	/** Ratio between the width and the height of the selected original image */
	private double _ratio;
	
	/** selected original image */
	private BufferedImage _imageRoot;
	
	/** selected resized image */
	private BufferedImage _imageResized;
	
	/** CheckBox to keep the ratio between the width and the height of the original image */
	private JCheckBox _keepRatio;
	
	/**
	 * Creates an instance of the GUI chooser.
	 * 
	 * @param parent parent component for this dialog
	 * @param root folder containing the folders of images
	 */
	public ImageSizeChooser(JFrame parent, File root) {
		// The true flag makes the dialog modal, so the setVisible call at the end of the
		// constructor blocks until the user closes it.
		super(parent, "LEVIS - Image size chooser", true);
		// Until an image is loaded the ratio stays 1.0, so linked sliders follow each other one to
		// one.
		_ratio = 1.0;
		_root = root;
		_directories = buildDirectoriesList(root);
		_images = buildImagesList();
		_drawer = new ImageDrawer();

		JPanel left = new JPanel(new BorderLayout());
		left.add(new JScrollPane(_directories), BorderLayout.NORTH);
		left.add(new JScrollPane(_images), BorderLayout.CENTER);

		_keepRatio = new JCheckBox();
		_keepRatio.setSelected(true);
		_keepRatio.addItemListener(this);
		
		// Both sliders start on the range 1 to 100 with value 10; valueChanged later raises each
		// maximum to the loaded image's matching dimension.
		_sWidth = new JSlider(JSlider.HORIZONTAL, 1, 100, 10);
		_sHeight = new JSlider(JSlider.VERTICAL, 1, 100, 10);

		_sWidth.addChangeListener(this);
		_sHeight.addChangeListener(this);

		_sWidth.setMajorTickSpacing(8);
		_sWidth.setMinorTickSpacing(1);
		_sWidth.setPaintTicks(true);
		_sWidth.setPaintLabels(false);

		_sHeight.setMajorTickSpacing(8);
		_sHeight.setMinorTickSpacing(1);
		_sHeight.setPaintTicks(true);
		_sHeight.setPaintLabels(false);

		JPanel h = new JPanel(new BorderLayout());
		h.add(_sWidth, BorderLayout.CENTER);
		h.add(_keepRatio,BorderLayout.EAST);
		
		JPanel right = new JPanel(new BorderLayout());
		right.add(_drawer, BorderLayout.CENTER);
		right.add(_sHeight, BorderLayout.EAST);
		right.add(h, BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(left, BorderLayout.WEST);
		add(right, BorderLayout.CENTER);

		pack();
		this.setSize(new Dimension(640, 480));
		this.setLocationRelativeTo(parent);
		this.setVisible(true);
	}

	/** @return the width the user chose for the sampled image */
	public int getSelectedWidth() {
		return _sWidth.getValue();
	}

	/** @return the height the user chose for the sampled image */
	public int getSelectedHeight() {
		return _sHeight.getValue();
	}

	/**
	 * Lists only the direct subdirectories of root, by name; valueChanged turns a selected name
	 * back into a path under _root.
	 */
	private JList buildDirectoriesList(File root) {
		JList list = new JList(new DefaultListModel());
		File[] dir = root.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		DefaultListModel model = (DefaultListModel) list.getModel();
		for (int i = 0; i < dir.length; i++)
			model.addElement(dir[i].getName());

		list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		list.addListSelectionListener(this);

		return list;
	}

	private JList buildImagesList() {
		JList list = new JList(new DefaultListModel());
		list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		list.addListSelectionListener(this);
		return list;
	}

	/**
	 * Scales the loaded image to the slider values: a 200x100 image with sliders at 50 and 25 gets
	 * factors 0.25 and 0.25 and becomes 50x25. Nearest-neighbour keeps pixels unblended, and the
	 * null destination lets the operation allocate a new image.
	 */
	private void root2resize() {
		if (_imageRoot == null)
			return;

		int w = _sWidth.getValue();
		int h = _sHeight.getValue();

		AffineTransform at = new AffineTransform();
		at.scale(w / (double) _imageRoot.getWidth(), h
				/ (double) _imageRoot.getHeight());

		AffineTransformOp atop = new AffineTransformOp(at,
				AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		_imageResized = atop.filter(_imageRoot, null);

		_drawer.setImage(_imageResized);
	}

	/** Guards against re-entrant event handling */
	private boolean _eventChanged = false;

	public void valueChanged(ListSelectionEvent e) {
		if (e.getSource() == _directories) {
			File selectedDir = new File(_root, (String) _directories
					.getSelectedValue());

			File[] images = selectedDir.listFiles(new ImageFilter());
			DefaultListModel model = (DefaultListModel) _images.getModel();

			model.clear();
			for (int i = 0; i < images.length; i++) {
				model.addElement(images[i].getName());
			}
		} else if (e.getSource() == _images) {
			// Skips intermediate selection events and any event raised while another handler holds
			// the flag.
			if (e.getValueIsAdjusting() || _eventChanged)
				return;
			_eventChanged = true;
			
			if (_images.getSelectedValue() == null) {
				_imageRoot = null;
				_drawer.setImage(null);
			} else {
				File dir = new File(_root, (String) _directories
						.getSelectedValue());
				try {
					_imageRoot = ImageIO.read(new File(dir, (String) _images
							.getSelectedValue()));
					// ImageIO.read returns null when no reader handles the file, so that case goes
					// to the same handler as a read failure, which clears the preview.
					if (_imageRoot == null)
						throw new IOException("Cannot read the image " + _images.getSelectedValue());

					// Raising the maximums lets the sliders reach the full original size; the
					// ratio computed next drives the linked-slider arithmetic, so a 200x100 image
					// gives 2.0.
					_sHeight.setMaximum(_imageRoot.getHeight());
					_sWidth.setMaximum(_imageRoot.getWidth());
					_ratio = (double) (_imageRoot.getWidth())
							/ (double) (_imageRoot.getHeight());

					root2resize();
				} catch (IOException e1) {
					e1.printStackTrace();
					_imageRoot = null;
					_drawer.setImage(null);
				}
			}
			_eventChanged = false;
		}
	}

	/** ChangeListener pattern */
	public void stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider) e.getSource();
		// Setting the other slider below fires this method again, and the flag makes that nested
		// call return at once. Adjusting events are skipped, so the rescale runs only when a drag
		// ends.
		if(slider.getValueIsAdjusting() || _eventChanged)
			return;
		_eventChanged = true;
		
		if (_keepRatio.isSelected()) {
			if (slider == _sWidth) {
				// With ratio 2.0, moving width to 60 sets height to (int)(60 / 2.0) = 30; the
				// slider model clamps any result outside its range.
				int height = (int) ((double) (_sWidth.getValue()) / _ratio);
				_sHeight.setValue(height);
			} else {
				int width = (int) ((double) (_sHeight.getValue()) * _ratio);
				_sWidth.setValue(width);
			}	
		}
		root2resize();
		
		_eventChanged = false;
	}

	/** ItemListener pattern */
	public void itemStateChanged(ItemEvent e) {
		if(_eventChanged)
			return;
		_eventChanged = true;
		
		// On ticking the box, one slider is realigned to the ratio. With ratio 2.0, width 50 and
		// height 40, w = 80 and h = 25, so if 80 fits the width maximum the width becomes 80. The
		// flag turns the re-entered stateChanged into a no-op, so the preview is rescaled
		// explicitly afterwards.
		if(_keepRatio.isSelected()){
			int w = (int)((double)(_sHeight.getValue()) * _ratio);
			int h = (int)((double)(_sWidth.getValue()) / _ratio);
			
			if(w>=h && w<=_sWidth.getMaximum()){
				_sWidth.setValue(w);
			}
			else if(h>w && h<_sHeight.getMaximum()){
				_sHeight.setValue(h);
			}
			else if(w<h && w<_sWidth.getMaximum()){
				_sWidth.setValue(w);
			}
			else if(h<w && h<_sHeight.getMaximum()){
				_sHeight.setValue(h);
			}
			else{
				System.err.println("ERROR setting ratio");
				_keepRatio.setSelected(false);
			}
			root2resize();
		}
		_eventChanged = false;
	}
}
