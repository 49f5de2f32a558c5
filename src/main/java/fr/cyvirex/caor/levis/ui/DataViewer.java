package fr.cyvirex.caor.levis.ui;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.classifier.Describable;
import fr.cyvirex.caor.levis.classifier.Paintable;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.Sample;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel used to look at the data loaded in LEVIS. every class of the data set
 * gets a tab with a JList of its samples and a drawer that paints the
 * selected sample, with the selected classifiers painted on top of it. call
 * setData() before using it.
 */
public class DataViewer extends JPanel implements DraggableTabbedPane.DraggableTabbedPaneListener {

    private static final long serialVersionUID = 1L;

    /** all filtering objects each class in the database have */
    private List<FilteringModel> _filters = new ArrayList<FilteringModel>();

    /** all data drawer using in this class. */
    private List<DataDrawer> _dataDrawer = new ArrayList<DataDrawer>();

    /** the list of classifiers to be selected */
    private JList _classifiers = buildClassifierList();

    /**
     * Pane with all data set. they contains a list and a ImageDrawer which
     * display an image and classifier on top of it.
     */
    private DraggableTabbedPane _tabbedPane = new DraggableTabbedPane();

    /** The jframe for drawing in another window. */
    private JFrame _frame;

    /** the jcheckbox determining weither to show the test data */
    private JCheckBox _ctestingData;

    /** the jcheckbox determining weither to show the learn data */
    private JCheckBox _clearningData;

    private JCheckBox _cresizeData;

    private JCheckBox _cisNegClass;

    private JEditorPane _description;

    /** keep track of the current data to be set. */
    private DataBase _learnData;

    private DataBase _testData;

    /**
     * Create a new panel in which you can look at data you loaded in LEVIS. the
     * data is given with setData().
     */
    public DataViewer() {
        // Registers this panel so it receives the tabMoved() and tabChanged() callbacks.
        _tabbedPane.addDraggableTabbedPaneListener(this);

        // left panel.
        JTabbedPane leftPanel = new JTabbedPane();
        leftPanel.addTab("Classifiers", new JScrollPane(_classifiers));
        leftPanel.setPreferredSize(new Dimension(100, 240));

        // build the whole panel
        setLayout(new BorderLayout());
        add(leftPanel, BorderLayout.WEST);
        add(_tabbedPane, BorderLayout.CENTER);
        add(buildSouthPanel(), BorderLayout.SOUTH);
    }

    /** when you change the position on the data, this is called */
    public void tabMoved(DraggableTabbedPane pane) {
        // DataPanel here is the inner class of this file, which hides
        // fr.cyvirex.caor.levis.ui.DataPanel. The unique ids are gathered in the new tab order and
        // pushed to both bases.
        int[] classOrder = new int[_tabbedPane.getTabCount()];
        for (int i = 0; i < _tabbedPane.getTabCount(); i++) {
            classOrder[i] = ((DataPanel) _tabbedPane.getComponentAt(i)).uid;
        }

        try {
            if (_learnData != null) {
                _learnData.setOrder(classOrder);
            }
            if (_testData != null) {
                _testData.setOrder(classOrder);
            }
        } catch (Exception e) {
            // A failure in setOrder is only printed. The tabs keep their new order either way.
            e.printStackTrace();
        }
    }

    /**
     * when you switch from one tab to another, this is called, not when you
     * drag it.
     */
    public void tabChanged(DraggableTabbedPane pane) {
        // The checkbox shows whether the selected tab's class is the negative class. The learn
        // base decides; the test base is read only when there is no learn base.
        Component c = _tabbedPane.getSelectedComponent();
        if (c == null) {
            _cisNegClass.setSelected(false);
        } else {
            int uid = ((DataPanel) c).uid;
            if (_learnData != null) {
                _cisNegClass.setSelected(_learnData.getSampleModel().negClassId == _learnData
                        .getDataClassByUniqueId(uid).getClassId());
            } else if (_testData != null) {
                _cisNegClass.setSelected(_testData.getSampleModel().negClassId == _testData
                        .getDataClassByUniqueId(uid).getClassId());
            } else {
                _cisNegClass.setSelected(false);
            }
        }

    }

    /** clear the data that were set of the panel. */
    public void clearData() {
        // Each model is emptied before the list is dropped, so JLists still holding it show no
        // content.
        for (FilteringModel db : _filters) {
            db.clearData();
        }
        _filters = new ArrayList<FilteringModel>();
        _dataDrawer.clear();
        _tabbedPane.removeAll();
        _learnData = null;
        _testData = null;
    }

    /** retrieve a new array holding the current learn and test data. */
    public DataBase[] getData() {
        // A new array is built on each call. It holds the live bases: learn in slot 0, test in
        // slot 1, and either may be null.
        DataBase[] db = new DataBase[] { _learnData, _testData };
        return db;
    }

    /**
     * set the current data base and build the different element of this panel.
     * basically it creates a DataPanel and add it to the tabbedpane for every
     * class in the database, containing the learn data and the test data. see
     * {@link DataViewer#clearData()} for doing the reverse operation.
     * */
    public void setData(DataBase[] db) {
        // db needs at least two entries, and db[0] must not be null.
        setData(db[0], db[1]);
    }

    /**
     * set the current data base and build the different element of this panel.
     * basically it creates a DataPanel and add it to the tabbedpane for every
     * class in the database, containing the learn data and the test data. see
     * {@link DataViewer#clearData()} for doing the reverse operation.
     * */
    public void setData(DataBase learn, DataBase test) {
        // Tabs follow the learn classes. Test classes are matched by index, so the test base needs
        // at least as many classes, in the same order.
        clearData();

        _learnData = learn;
        _testData = test;

        for (int i = 0; i < learn.getNbClasses(); i++) {
            if (test != null) {
                _tabbedPane.addTab(learn.getClassName(i), buildClassDataPanel(
                        learn.getDataClass(i), test.getDataClass(i)));
            } else {
                _tabbedPane.addTab(learn.getClassName(i), buildClassDataPanel(
                        learn.getDataClass(i), null));
            }
        }

        // With no test base, the learn/test checkboxes are hidden but keep their selected state.
        if (test == null) {
            _ctestingData.setVisible(false);
            _clearningData.setVisible(false);
        } else {
            _ctestingData.setVisible(true);
            _clearningData.setVisible(true);
        }
    }

    /**
     * Show this panel in its own JFrame, created on the first call and reused
     * afterwards.
     * */
    public void viewInJFrame(JFrame frame, String title) {
        // The panel is added to the frame only once. Later calls only change the title and centre
        // the frame again.
        if (_frame == null) {
            _frame = new JFrame(title);
            _frame.getContentPane().add(this, BorderLayout.CENTER);
            _frame.pack();
            _frame.setLocationRelativeTo(frame);
        } else {
            _frame.setTitle(title);
            _frame.setLocationRelativeTo(frame);
        }
        _frame.setVisible(true);
    }

    /** Add a classifier to the classifier part. */
    public void addClassifier(Classifier classifier) {
        ((DefaultListModel) _classifiers.getModel()).addElement(classifier);
        // Each model is filtered again so it re-reads every sample's miss-classified state.
        for (FilteringModel f : _filters) {
            f.filter();
        }
    }

    /** clear all the classifiers from the classifier list. */
    public void clearClassifiers() {
        ((DefaultListModel) _classifiers.getModel()).clear();
        for (FilteringModel f : _filters) {
            f.filter();
        }
    }

    /**
     * Build the classifiers list you can choose from. selecting classifiers
     * shows their description and paints them on every data drawer.
     */
    private JList buildClassifierList() {
        JList classifiers = new JList(new DefaultListModel());
        classifiers.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        classifiers
                .setToolTipText("CTRL + Click to select / deselect an item. Multiple items can be selected.");

        classifiers.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Acts only once the selection has settled.
                if (e.getValueIsAdjusting() == false) {
                    JList source = (JList) e.getSource();

                    Iterator<DataDrawer> iter = _dataDrawer.iterator();
                    Object[] values = source.getSelectedValues();
                    // Each selected value adds a table row if it is Describable (toString in bold,
                    // then its description) and is painted if it is Paintable. A value can be
                    // either or both.
                    ArrayList<Paintable> classifiers = new ArrayList();
                    String desc = "<html><body><table border='0'>";
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] instanceof Describable) {
                            desc += "<tr valign='top'>";
                            desc += "<td><b>" + values[i]
                                    + "</b></td>";

                            desc += "<td>"
                                    + (((Describable) values[i]).getDescription())
                                    + "</td>";

                            desc += "</tr>";
                        }

                        if (values[i] instanceof Paintable) {
                            classifiers.add((Paintable) values[i]);
                        }
                    }
                    desc += "</table></body></html>";
                    _description.setText(desc);

                    // All drawers share one list instance, which is replaced rather than changed
                    // on the next selection.
                    while (iter.hasNext()) {
                        iter.next().setClassifiers(classifiers);
                    }
                } // if not adjusting
            }
        });
        return classifiers;
    }

    /**
     * build a panel containing the description of the chosen classifiers and
     * the set up panel.
     */
    private JPanel buildSouthPanel() {
        _description = new JEditorPane();
        _description.setEditable(false);
        _description.setContentType("text/html");
        JScrollPane descriptionPanel = new JScrollPane(_description);
        descriptionPanel.setPreferredSize(new Dimension(10, 75));

        JPanel south = new JPanel(new BorderLayout());
        south.add(descriptionPanel, BorderLayout.NORTH);
        south.add(buildSetupPanel(), BorderLayout.SOUTH);
        return south;
    }

    /** build the "set up" panel @see {@link DataViewer} */
    private JPanel buildSetupPanel() {
        final JCheckBox onlyMissClassfied = new JCheckBox(
                "Only miss classfied");
        // The checkbox state is applied to every class tab's model.
        onlyMissClassfied.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (FilteringModel f : _filters) {
                    f.setFilterMissClassfied(onlyMissClassfied.isSelected());
                }
            }
        });

        _clearningData = new JCheckBox("Learn data");
        _clearningData.setSelected(true);
        _clearningData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (FilteringModel f : _filters) {
                    f.setFilterLearnData(_clearningData.isSelected());
                }
            }
        });

        _ctestingData = new JCheckBox("Test data");
        _ctestingData.setSelected(true);
        _ctestingData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (FilteringModel f : _filters) {
                    f.setFilterTestData(_ctestingData.isSelected());
                }
            }
        });

        _cresizeData = new JCheckBox("resize data");
        _cresizeData.setSelected(true);
        _cresizeData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Refreshes only the selected tab by reloading its selected sample with the new
                // resize flag. Other tabs use the flag when their selection next changes. This
                // relies on the layout from buildClassDataPanel: a JScrollPane whose viewport
                // child is the JList.
                JPanel currentPanel = (JPanel) _tabbedPane
                        .getSelectedComponent();
                if (currentPanel == null)
                    return;

                JList l = null;
                DataDrawer d = null;

                for (int i = 0; i < currentPanel.getComponentCount(); i++) {
                    if (currentPanel.getComponent(i) instanceof JScrollPane) {
                        l = (JList) ((JViewport) ((JScrollPane) currentPanel
                                .getComponent(i)).getComponent(0))
                                .getComponent(0);
                    } else if (currentPanel.getComponent(i) instanceof DataDrawer) {
                        d = (DataDrawer) currentPanel.getComponent(i);
                    }
                }

                // reset image.
                d.setSample((Sample) l.getSelectedValue());
            }
        });

        _cisNegClass = new JCheckBox("is negative class");
        _cisNegClass.setSelected(false);
        _cisNegClass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // When checked, the selected tab's unique id becomes the negative class in both
                // bases. When unchecked, -1 is set.
                if (_tabbedPane.getSelectedComponent() == null)
                    return;
                int uid = ((DataPanel) _tabbedPane.getSelectedComponent()).uid;
                if (!_cisNegClass.isSelected()) {
                    uid = -1;
                }
                if (_learnData != null) {
                    _learnData.setNegClassId(uid);
                }
                if (_testData != null) {
                    _testData.setNegClassId(uid);
                }
            }
        });

        JPanel setupPanel = new JPanel();
        setupPanel.add(onlyMissClassfied);
        setupPanel.add(_clearningData);
        setupPanel.add(_ctestingData);
        setupPanel.add(_cresizeData);
        setupPanel.add(_cisNegClass);
        return setupPanel;
    }

    /**
     * Build a data panel which will contains the learn data and the test data
     * of a class.
     * 
     * @param learnClass
     *            the learn data of the class.
     * @param testClass
     *            the test data of the class, may be null.
     */
    private DataPanel buildClassDataPanel(DataClass learnClass,
            DataClass testClass) {
        // create the DataDrawer.
        final DataDrawer d = new DataDrawer();
        // Kept in _dataDrawer so classifier selection reaches the drawers of all tabs.
        d.setPreferredSize(new Dimension(320, 240));
        _dataDrawer.add(d);

        // create the FilteringList
        FilteringModel filter = new FilteringModel();
        // Kept in _filters so the checkboxes and classifier changes reach every tab.
        _filters.add(filter);

        // add data to list
        filter.addLearnElements(learnClass);
        // testClass may be null; addTestElements() then adds nothing.
        filter.addTestElements(testClass);

        // create the jlist.
        final JList list = new JList();
        list.setModel(filter);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With single selection the drawer shows the selected sample, or clears its image when
        // nothing is selected.
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting() == false) {
                    JList l = (JList) e.getSource();
                    d.setSample((Sample) l.getSelectedValue());
                }
            }
        });
        JScrollPane listPane = new JScrollPane(list);

        // build the dataClass Panel.
        DataPanel dataPanel = new DataPanel(new BorderLayout(), learnClass
                .getUniqueId());

        // add to a new panel containing the drawer and all the list.
        dataPanel.add(listPane, BorderLayout.WEST);
        dataPanel.add(d, BorderLayout.CENTER);

        return dataPanel;
    }

    /**
     * set whether the user can or can't move the tabs in the tabbed pane.
     */
    public void setEnabledDragging(boolean b) {
        _tabbedPane.setEnableDragging(b);
    }

    /**
     * Tags a tab with the unique id of its learn class, so tab order can be mapped back to
     * classes.
     */
    private class DataPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        int uid;

        public DataPanel(BorderLayout b, int uid) {
            super(b);
            this.uid = uid;
        }

    }

    private class DataDrawer extends ImageDrawer {
        private static final long serialVersionUID = 1L;

        private ArrayList<Paintable> _classifiers;

        public DataDrawer() {
        } // constructor

        /**
         * The resize flag is read on each call, not stored.
         */
        public void setSample(Sample sample) {

            if (sample != null) {
                setImage(sample.getImage(_cresizeData.isSelected()));
            } else {
                setImage(null);
            }

        } // setSample()

        public void setClassifiers(ArrayList<Paintable> classifiers) {
            _classifiers = classifiers;
            repaint();
        } // setClassifiers()

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;

            // Classifiers are drawn over the scaled image. Example: a 100x50 image at _depth 2
            // gives each classifier a 200x100 box placed at (_tx, _ty).
            if (_image != null && _classifiers != null) {
                for (int i = 0; i < _classifiers.size(); i++) {
                    Paintable currentPaint = _classifiers.get(i);
                    currentPaint.paintClassifier(g2, (int) _tx, (int) _ty,
                            (int) (_image.getWidth() * _depth),
                            (int) (_image.getHeight() * _depth));
                }
            }

            g2.dispose();
        } // paint Component()
    }

    /**
     * A list model filtering the list depending on what the user wants to see
     * from his data set.
     */
    private class FilteringModel extends AbstractListModel {
        private static final long serialVersionUID = 1L;

        /** List containing the sorted element in from the learn dataset. */
        private List<Sample> listLearn = new ArrayList<Sample>();

        /** List containing the sorted element in from the testing dataset. */
        private List<Sample> listTest = new ArrayList<Sample>();

        /** List containing all the elements filtered. */
        private List<Sample> filteredList = new ArrayList<Sample>();

        /**
         * Miss-classified keeps only samples with isMissClassified(). The learn and test flags
         * include or leave out each list.
         */
        private boolean _filterMissClassified = false;

        private boolean _filterLearnData = true;

        private boolean _filterTestData = true;

        /** standard constructor */
        public FilteringModel() {
        }

        /** clear all the data stored in this list model. */
        public void clearData() {
            listLearn.clear();
            listTest.clear();
            filter();
        } // clearData

        /** add a all this datalearn to the list. */
        public void addLearnElements(DataClass dc) {
            if (dc == null)
                return;
            // Adding appends and then sorts the whole list again, so calling twice keeps both
            // batches.
            for (int i = 0; i < dc.size(); i++) {
                listLearn.add(dc.get(i));
            }
            Collections.sort(listLearn, new CaseInsensitiveComparator());
            filter();
        }

        /** add a all this datatest to the list. */
        public void addTestElements(DataClass dc) {
            if (dc == null)
                return;
            for (int i = 0; i < dc.size(); i++) {
                listTest.add(dc.get(i));
            }
            Collections.sort(listTest, new CaseInsensitiveComparator());
            filter();
        }

        /** @see javax.swing.ListModel#getSize() */
        public int getSize() {
            return filteredList.size();
        }

        /** @see javax.swing.ListModel#getElementAt(int) */
        public Object getElementAt(int index) {
            Object element = null;

            // Any index at or past the end returns null instead of throwing.
            if (index < filteredList.size()) {
                element = filteredList.get(index);
            }
            return element;
        }

        /**
         * The list is rebuilt from scratch, learn samples first. Each source is already sorted, so
         * a merged sort is needed only when both are shown. Example: learn [a, c] and test [B]
         * give [a, B, c].
         */
        private void filter() {
            filteredList.clear();

            if (_filterLearnData) {
                for (Iterator iter = listLearn.iterator(); iter.hasNext();) {
                    Sample element = (Sample) iter.next();
                    if (_filterMissClassified) {
                        if (element.isMissClassified()) {
                            filteredList.add(element);
                        }
                    } else {
                        filteredList.add(element);
                    }
                }
            }

            if (_filterTestData) {
                for (Iterator iter = listTest.iterator(); iter.hasNext();) {
                    Sample element = (Sample) iter.next();
                    if (_filterMissClassified) {
                        if (element.isMissClassified()) {
                            filteredList.add(element);
                        }
                    } else {
                        filteredList.add(element);
                    }
                }
            }

            if (_filterLearnData && _filterTestData) {
                Collections.sort(filteredList, new CaseInsensitiveComparator());
            }

            // Listeners are told that the whole range changed.
            fireContentsChanged(this, 0, getSize());
        }

        public void setFilterMissClassfied(boolean b) {
            _filterMissClassified = b;
            filter();
        }

        public void setFilterLearnData(boolean b) {
            _filterLearnData = b;
            filter();
        }

        public void setFilterTestData(boolean b) {
            _filterTestData = b;
            filter();
        }
    } // Filtering list model

    /** comparator used to compare data. */
    private class CaseInsensitiveComparator implements Comparator {
        /**
         * Samples are ordered by their upper-cased toString(). Collections.sort is stable, so
         * equal names keep their order.
         */
        public int compare(Object sampleA, Object sampleB) {
            return sampleA.toString().toUpperCase().compareTo(
                    sampleB.toString().toUpperCase());
        }
    }

}
