package fr.cyvirex.caor.levis.ui;

import fr.cyvirex.caor.levis.Levis;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

// user interface to set / load data base. and look at data
public class DataPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    private JProgressBar _dataProgressBar = new JProgressBar();

    private DataViewer _dataViewer = new DataViewer();

    private ParameterizableUI _dataSet;

    private JButton _load, _view, _save;

    /** The main gui */
    private Gui _gui;

    /** The main class */
    private Levis _levis;

    /**
     * Builds the dataset form from the first data base. View and Save stay disabled until a load
     * succeeds.
     */
    public DataPanel(Levis levis, Gui gui) {
        _gui = gui;
        _levis = levis;

        // create the main dataset context
        _dataSet = new ParameterizableUI(null, _levis.getDataBase()[0], this);

        // create buttons
        _load = new JButton("Load");
        _view = new JButton("View");
        _save = new JButton("Save");
        JPanel temp = new JPanel();
        temp.add(_load);
        temp.add(_view);
        temp.add(_save);

        // build the layout
        JPanel all = new JPanel(new BorderLayout());
        all.add(_dataSet, BorderLayout.NORTH);
        all.add(Gui.getFakePanel(temp), BorderLayout.CENTER);

        // set default
        _view.setEnabled(false);
        // Save, like View above it, is enabled only after a data base has loaded. The progress bar
        // is shown only while a load is running.
        _save.setEnabled(false);
        _dataProgressBar.setVisible(false);

        // add listeners
        _load.addActionListener(this);
        _view.addActionListener(this);
        _save.addActionListener(this);

        // final setup
        setLayout(new BorderLayout());
        add(all, BorderLayout.CENTER);
        add(_dataProgressBar, BorderLayout.SOUTH);
    }

    /**
     * Set the total number of sample to be loaded, when loading data base. it
     * initialize the progress bar.
     */
    public void setTotalSample(int sampleTotal) {
        // Resets the bar to the range 0..sampleTotal at value 0, so each load starts from an empty
        // bar.
        _dataProgressBar.setMinimum(0);
        _dataProgressBar.setMaximum(sampleTotal);
        _dataProgressBar.setValue(0);
    }

    /**
     * Must be called when a new sample is loaded from the data base. wich
     * update the progress bar
     */
    public void incrementSampleLoaded() {
        // Each call advances the bar by one; after sampleTotal calls it is full. The bar's model
        // clamps any further calls at the maximum.
        _dataProgressBar.setValue(_dataProgressBar.getValue() + 1);
    }

    /** must be called whenever a problem arise when loading data base. */
    public void errorLoading() {
        // Restores the state from before a load: Load is on, and View and Save are off because no
        // usable data is present.
        _dataProgressBar.setVisible(false);
        _load.setEnabled(true);
        _view.setEnabled(false);
        _save.setEnabled(false);
    }

    /**
     * add a classifier found while learning, must be called if you want to draw
     * classifier on top of the data.
     */
    public void addFoundClassifier(Classifier c) {
        _dataViewer.addClassifier(c);
    }

    /**
     * clear all the classifiers found, should be use when classifier are no
     * longer valids.
     */
    public void clearClassifiers() {
        _dataViewer.clearClassifiers();
    }

    /** Will treat all the action happening in this class */
    public void actionPerformed(ActionEvent e) {
        // The three buttons are matched by identity. Every other event comes from a
        // ParameterizableUI field and is matched by its action command (the field name) and its
        // event id.
        if (e.getSource() == _load) {
            load();
        } else if (e.getSource() == _view) {
            _dataViewer.viewInJFrame(_gui, "LEVIS - Data viewer");
        } else if (e.getSource() == _save) {
            save();
        } else if (e.getActionCommand().compareTo("Directory") == 0
                && e.getID() == ParameterizableUI.MOUSE_CLICK_EVENT) {
            // if we choose a file.
            chooseDirectory((JTextField) e.getSource());
        } else if (e.getActionCommand().compareTo("Directory") == 0
                && e.getID() == ParameterizableUI.TEXT_UPDATE_EVENT) {
            // if we are typing a path.
            JTextField text = (JTextField) e.getSource();
            // A path ending in ".txt" clears the Split Factor field. Any other path puts 0.666 in
            // it.
            if (text.getText().endsWith(".txt")) {
                ((JTextField) _dataSet.getValue("Split Factor"))
                        .setText("");
            } else {
                ((JTextField) _dataSet.getValue("Split Factor"))
                        .setText("0.666");
            }
        } else if ((e.getActionCommand().compareTo("Width") == 0 || e
                .getActionCommand().compareTo("Height") == 0)
                && e.getID() == ParameterizableUI.MOUSE_CLICK_EVENT) {

            chooseSize((JTextField) e.getSource());
        }
    }

    /**
     * Open a dialog to select the size of the subwindows
     * 
     * @param t
     *            a JTextField that was used to make this call.
     */
    private void chooseSize(JTextField t) {
        JTextField directory = ((JTextField) _dataSet
                .getValue("Directory"));
        JTextField width = ((JTextField) _dataSet.getValue("Width"));
        JTextField height = ((JTextField) _dataSet.getValue("Height"));

        // Works only when the Directory path exists. Otherwise nothing opens and Width and Height
        // keep their text.
        File dir = new File(directory.getText());

        if (dir.exists()) {
            ImageSizeChooser chooser = new ImageSizeChooser(_gui, dir);
            width.setText(chooser.getSelectedWidth() + "");
            height.setText(chooser.getSelectedHeight() + "");
        }
    }

    /**
     * Open a file chooser or a directory chooser for user to choose weither a
     * file (LEVIS Database *.txt), to choose any kind of file contained in a
     * directory, or to manually typed in a path. Will update some of the other
     * textfield (such as the split factor) content depending on that selection.
     * 
     * @param t
     *            a JTextField that was used to make this call.
     */
    private void chooseDirectory(final JTextField t) {

        // The filter shows directories and ".txt" files, and FILES_AND_DIRECTORIES lets the user
        // pick either kind.
        ParameterizableUI.chooseFile(new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory())
                    return true;
                if (f.getName().endsWith(".txt"))
                    return true;
                return false;
            } // accept()

            public String getDescription() {
                return "LEVIS DataBase (directory,*.txt)";
            } // getDescription()
        }, t, JFileChooser.FILES_AND_DIRECTORIES);
    }

    /** Retrieve a value that is stored in this dataset context. */
    public String getTextValue(String key) {
        // The key must map to a JTextField, or the cast throws ClassCastException.
        return ((JTextField) _dataSet.getValue(key)).getText();
    }

    /** Will load a selected data base into the datasetcontext and the view panel. */
    private void load() {
        // test out the value enter.
        File directory = new File(getTextValue("Directory"));

        // The path is checked before the thread starts, so a bad path only shows an error and
        // leaves the buttons as they are.
        if (!directory.exists()) {
            _gui.showError("this directory or file <" + directory
                    + "> does not exist ! ");
            return;
        }

        // Loading runs off the calling thread. The bar is fed through setTotalSample() and
        // incrementSampleLoaded().
        new Thread(new Runnable() {
            public void run() {
                // Old data is cleared and all three buttons are disabled, so no second load starts
                // and no half-loaded data can be viewed or saved.
                _dataViewer.clearData();
                _view.setEnabled(false);
                _save.setEnabled(false);
                _load.setEnabled(false);

                _dataProgressBar.setVisible(true);
                _dataProgressBar.setStringPainted(true);

                // On success, slot 0 of the loaded bases rebuilds the form and both slots go to
                // the viewer.
                try {
                    // now load the database
                    _levis.loadDataBase();

                    // rebuild the dataset ui
                    _dataSet.rebuild(_levis.getDataBase()[0]);
                    _dataViewer.setData(_levis.getDataBase());
                    _view.setEnabled(true);
                    _save.setEnabled(true);

                } catch (Exception e) {
                    e.printStackTrace();
                    _gui.showError(e.toString());
                }

                // This runs after both success and failure. After a failure, View and Save stay
                // disabled.
                _dataProgressBar.setVisible(false);
                _load.setEnabled(true);
            }
        }).start();
    }

    /** the file chooser for saving. */
    private JFileChooser _fileChooser = new JFileChooser();

    /** Used to save current data base to a file */
    private void save() {
        // Preselects a file in the chooser. For a directory this is its first listed entry; for a
        // plain file it is the file itself.
        File directory = new File(getTextValue("Directory"));

        if (directory.exists()) {
            if (directory.isDirectory()) {
                // some files.
                File[] files = directory.listFiles();
                if (files.length > 0)
                    _fileChooser.setSelectedFile(files[0]);
            } else {
                // only a file.
                _fileChooser.setSelectedFile(directory);
            }
        }

        _fileChooser.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory())
                    return true;
                if (f.getName().endsWith(".txt"))
                    return true;
                return false;
            } // accept()

            public String getDescription() {
                return "LEVIS DataBase (*.txt)";
            } // getDescription()
        });

        // A data base is written to a single file, so only files can be selected.
        _fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        _fileChooser.setMultiSelectionEnabled(false);
        int result = _fileChooser.showSaveDialog(_gui);

        if (result == JFileChooser.APPROVE_OPTION) {
            ((JTextField) _dataSet.getValue("Directory"))
                    .setText(_fileChooser.getSelectedFile().getAbsolutePath());

            // The Directory field already points at the chosen file at this point, even if the
            // write below fails.
            try {
                BufferedWriter br = new BufferedWriter(new FileWriter(
                        _fileChooser.getSelectedFile()));
                // The writer is closed even if saveDataBase throws. The exception then reaches the
                // outer catch and is shown to the user.
                try {
                    _levis.saveDataBase(br);
                } finally {
                    br.close();
                }

                // The comparator data base is set only after a complete write.
                _gui.setComparatorDataBase(_fileChooser.getSelectedFile());
                _gui.showMessage("Dadabase saved!");
            } catch (Exception e) {
                e.printStackTrace();
                _gui.showError(e.toString());
            } // try
        } // if not canceled
    } // save

    /** set this panel to no longuer loadable if something else than loading is happening. */
    public void setLoadable(boolean b) {
        // Also turns tab dragging on or off in the viewer.
        _load.setEnabled(b);
        _dataViewer.setEnabledDragging(b);
    }

    /** empty the data viewer, when the data base is loaded again. */
    public void clearData() {
        _dataViewer.clearData();
    }

    /** change datalearn db */
    public void setNewLearnDataBase(DataBase d) {
        // getData() returns a fresh array, so replacing slot 0 keeps the current test base.
        // setData() then rebuilds every tab.
        DataBase[] db = _dataViewer.getData();
        db[0] = d;
        _dataViewer.clearData();
        _dataViewer.setData(db);
    }

}
