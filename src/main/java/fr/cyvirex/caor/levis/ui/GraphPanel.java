/*
 * Draws live learning curves in a Swing panel made of a title, two axes, a plotting area, a legend
 * and a column of latest values, laid out with BorderLayout. Callers push points through
 * addCurveData. Each point goes to the Data series that matches its source object and curve id;
 * that series turns values into pixel positions using the shared plot size and zoom fields and
 * draws new segments straight into one off-screen image. repaintGraph rebuilds that image from
 * every series, and the Curves panel copies it to the screen, rebuilding it when the area is
 * resized and handling drag-to-zoom and right-click reset. Curve and value repaints are limited to
 * one per 40 ms, legend repaints are deferred by half a second, and a right click on any part
 * opens a menu that saves the graph as an image.
 */
package fr.cyvirex.caor.levis.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Holds all state the inner panels share: the off-screen image, its size, the zoom transform and
 * the list of series. The inner classes read that state through GraphPanel.this, and this class
 * listens for clicks on every sub-panel so the popup menu can open from any of them.
 */
public class GraphPanel extends JPanel implements MouseListener
{
    private static final long serialVersionUID = 1L;

    private XAxis _xAxis;
    private YAxis _yAxis;
    private Curves _curves;
    private Legend _legend;
    private Title _title;
    private Values _values;
    /**
     * Base font for axis and legend text; the title and value fonts below are derived from it.
     */
    private Font _font;
    private Font _fontTitle;
    private Font _fontValue;

    private JPopupMenu _menu;

    /**
     * Pixel size of the plotting area, which is also the size of _image. It starts at 1x1 and is
     * replaced by Curves.paintComponent whenever the component's real size differs, so every
     * position computed before the first paint is recomputed then.
     */
    private Dimension _size;
    /**
     * Off-screen buffer holding the grid and every curve. It is written both by repaintGraph and
     * by Data.addCurveData, which draws single segments, and Curves only copies it to the screen.
     */
    private BufferedImage _image;
    
    /**
     * One entry per (source, curve id) pair, in arrival order. The first entry decides the x-axis
     * range and the default colours; other entries are compared against its source.
     */
    private Vector<Data> _data;
    
    /**
     * True while a delayed legend repaint is pending, so a burst of new series creates only one
     * Timer.
     */
    private boolean _legendScheduled;
    /**
     * Times in milliseconds of the last accepted curves and values repaints, read by the 40 ms
     * throttles.
     */
    private long _lastUpdateCurves;
    private long _lastUpdateValues;

    /**
     * Zoom transform shared by every series: x = index*width/(sdp-1)*scaleX - offsetX and y =
     * height - (value*height*scaleY - offsetY). The values 1 and 0 show the full range, with
     * indices from 0 to sdp-1 and values from 0 to 1.
     */
    private double _scaleX;
    private double _offsetX;
    private double _scaleY;
    private double _offsetY;

    /**
     * Preferred widths in pixels of the y axis, legend and values column. XAxis uses the same
     * numbers to line its axis up with the plotting area.
     */
    private final int YWIDTH = 50;
    private final int LEGENDWIDTH = 100;
    private final int VALUESWIDTH = 25;
    
    /**
     * Storage of old maximum sizePrintedData for sources. Allow to have same x
     * axis between two different runs with the same source.
     */
    private Map<Object, Integer> _maxOldValue;
    
    /**
     * Default constructor. Set components with their constraints and sizes.
     */
    public GraphPanel()
    {
        _data = new Vector<Data>();

        _menu = new JPopupMenu();
        JMenuItem item = new JMenuItem("Save as image");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SaveAsImage.save(GraphPanel.this);
            }
        });
        _menu.add(item);
        
        // The font is taken from a throwaway JLabel so the graph uses the look-and-feel label
        // font. The title font is that font in bold and 4 points larger; the value font is 2
        // points smaller.
        _font = new JLabel("Test").getFont();
        _fontTitle = new Font(_font.getFontName(), Font.BOLD, _font.getSize()+4);
        _fontValue = new Font(_font.getFontName(), _font.getStyle(), _font.getSize()-2);
        
        _legendScheduled = false;
        _lastUpdateCurves = 0;
        _lastUpdateValues = 0;
    
        _scaleX = 1.0;
        _offsetX = 0.0;
        _scaleY = 1.0;
        _offsetY = 0.0;
        
        _maxOldValue = new HashMap<Object, Integer>();
        
        _title = new Title();
        _xAxis = new XAxis();
        _yAxis = new YAxis();
        _curves = new Curves();
        _legend = new Legend();
        _values = new Values();

        // A 1x1 placeholder lets repaintGraph and Data draw before the first paint. The first
        // Curves paint sees a different size, creates a real image and recomputes every position.
        _size = new Dimension(1, 1);
        _image = new BufferedImage(_size.width, _size.height, 
                BufferedImage.TYPE_INT_RGB);

        _curves.setPreferredSize(new Dimension(400, 300));
        _yAxis.setPreferredSize(new Dimension(YWIDTH, 1));
        _xAxis.setPreferredSize(new Dimension(1, 25));
        _legend.setPreferredSize(new Dimension(LEGENDWIDTH, 1));
        _title.setPreferredSize(new Dimension(1, 30));
        _values.setPreferredSize(new Dimension(VALUESWIDTH, 1));
        
        // Initial ranges: values from 0 to 1, and indices from 0 to 10, which matches the default
        // period of 10 that new series get.
        _yAxis.setLabels(0.0, 1.0);
        _xAxis.setLabels(0, 10);
        _title.setTitle("Graphic title");
        
        // The values column sits on the west side of the east block, right next to the plotting
        // area's right edge, so the numbers line up with the ends of the curves.
        JPanel panelLegendValues = new JPanel();
        panelLegendValues.setLayout(new BorderLayout());
        panelLegendValues.add(_legend, BorderLayout.CENTER);
        panelLegendValues.add(_values, BorderLayout.WEST);

        setLayout(new BorderLayout());
        add(_xAxis, BorderLayout.SOUTH);
        add(_yAxis, BorderLayout.WEST);
        add(_curves, BorderLayout.CENTER);
        add(panelLegendValues, BorderLayout.EAST);
        add(_title, BorderLayout.NORTH);

        // Each part forwards its clicks to mouseClicked below, so a right click on any of them
        // opens the save menu.
        _legend.addMouseListener(this);
        _values.addMouseListener(this);
        _title.addMouseListener(this);
        _xAxis.addMouseListener(this);
        _yAxis.addMouseListener(this);
        _curves.addMouseListener(this);
    }

    public void saveGraph(File file)
    {
        SaveAsImage.save(this, file);
    }
        
    public void mouseClicked(MouseEvent e)
    {
        // BUTTON3_MASK is the right button. The menu opens at the click point, in the coordinates
        // of whichever sub-panel received the event.
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
        {
            _menu.show((Component)e.getSource(), e.getX(), e.getY());
        }
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void setTitle(String title)
    {
        _title.setTitle(title);
    }
    
    /**
     * Finds the series by source identity and curve id. Data.addCurveData returns 2 when the point
     * crossed a period boundary and every x position changed, so the whole image is rebuilt; it
     * returns 1 when only a new segment was drawn, and 0 when nothing visible moved. Only the
     * first series pushes its new range to the x axis. A pair seen for the first time creates a
     * new series and skips those repaints.
     */
    public void addCurveData(Object src, int curveId, double learn, double test)
    {
        int size = _data.size();
        for (int i = 0; i < size; i++)
        {
            Data data = _data.get(i);
            if(data.isCurve(src, curveId))
            {
                int ret = data.addCurveData(learn, test);
                if(ret == 2)
                {
                    if(i == 0)
                    {
                        // Example: with period 10, the 11th point of the first series raises its
                        // printed size from 10 to 20, so the labels become 0 to 20.
                        _xAxis.setLabels(0, data.getSizePrintedData());
                    }
                    repaintGraph();
                    curvesRepaint();
                }
                else if(ret == 1)
                {
                    curvesRepaint();
                }
                return;
            }
        }

        // A source that was erased before reuses the largest printed size it had, so a rerun keeps
        // the same x axis. Example: erased at 30 slots, it restarts with period 30 instead of 10.
        Integer maxSdP = _maxOldValue.get(src);
        int sdp = (maxSdP != null) ? maxSdP : 10;
        
        Data data = new Data(src, curveId, sdp);

        // For a fresh series this first point always hits the size%period==0 branch, so the
        // printed size becomes the period; the return value is ignored because the legend repaint
        // is the only refresh done here.
        data.addCurveData(learn, test);
        _data.add(data);

        if(_data.size() == 1) {
            _xAxis.setLabels(0, data.getSizePrintedData());
        } else {
            // Series whose source differs from the first series' source are drawn in orange and
            // cyan; every other series keeps the default red and blue.
            if(!_data.get(0).isSrc(src)) {
                data.setColor(Color.ORANGE, Color.CYAN);
            }
        }
        updateLegend();
    }
    
    /**
     * Removes every series of the source and remembers the largest printed size among them in
     * _maxOldValue for the next addCurveData of that source.
     */
    public void eraseCurves(Object src)
    {
        int maxSdP = 0;
        int size = _data.size();
        for (int i = 0; i < size; i++)
        {
            Data d = _data.get(i);
            if(d.isSrc(src))
            {
                if(d.getSizePrintedData() > maxSdP)
                {
                    maxSdP = d.getSizePrintedData();
                }
                // Decrementing both i and size after remove keeps the loop on the element that
                // slid into slot i and stops it at the new end.
                _data.remove(i);
                i--;
                --size;
            }
        }
        // a source without curves keeps the size it had, or the default one
        if(maxSdP > 0)
            _maxOldValue.put(src, maxSdP);
        // The image is rebuilt from the remaining series before the curves and values panels
        // repaint it.
        repaintGraph();
        curvesRepaint();
        valuesRepaint();
        updateLegend();
    }
    
    /**
     * Fresh collections drop every series together with all remembered sizes, so later series
     * start again with period 10. The x axis shows 0 to 0 until a first series resets it.
     */
    public void erase()
    {
        _data = new Vector<Data>();
        _maxOldValue = new HashMap<Object, Integer>();
        _yAxis.setLabels(0.0, 1.0);
        _xAxis.setLabels(0, 0);
        repaintGraph();
        _curves.repaint();
        _legend.repaint();
    }

    /**
     * Defers the legend repaint by about 500 ms on a java.util.Timer. Calls made while one is
     * pending return at once, so many new series cause a single repaint.
     */
    private void updateLegend()
    {
        if(_legendScheduled)
        {
            return;
        }
        _legendScheduled = true;
        Date date = new Date(System.currentTimeMillis()+500);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    _legend.repaint();
                    _legendScheduled = false;
                    // Cancelling the timer from inside its own task ends its background thread
                    // once this run finishes; the flag is cleared first so the next call can
                    // schedule again.
                    timer.cancel();
                }
            }, date);
    }
    
    /**************************************************************************
     *                         content update
     *************************************************************************/
    protected void curvesRepaint()
    {
        // Allows at most one curves repaint per 40 ms, about 25 per second. A call inside that
        // window is dropped, not queued.
        long now = System.currentTimeMillis();
        if(now - _lastUpdateCurves >= 40)
        {
            _curves.repaint();
            _lastUpdateCurves = now;
        }
    }
    protected void valuesRepaint()
    {
        long now = System.currentTimeMillis();
        if(now - _lastUpdateValues >= 40)
        {
            _values.repaint();
            _lastUpdateValues = now;
        }
    }
    
    /**
     * Rebuilds the whole buffer: a white background, three light gray lines at a quarter, half and
     * three quarters of the height, then each series in list order, so later series are drawn over
     * earlier ones. Example: a height of 300 puts the lines at rows 75, 150 and 225.
     */
    protected void repaintGraph()
    {
        Graphics g = _image.getGraphics();

        int width = (int)_size.getWidth();
        int height = (int)_size.getHeight();
        int step = height / 4;

        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        g.setColor(Color.LIGHT_GRAY);
        g.drawLine(0, step, width, step);
        g.drawLine(0, 2*step, width, 2*step); 
        g.drawLine(0, 3*step, width, 3*step);

        for(int i = 0; i < _data.size(); i++)
        {
            _data.get(i).paintCurves(g);
        }

        g.dispose();
    }
    
    protected String convert(double d)
    {
        // Shows at most three decimals and no trailing zeros: 0.5 gives "0.5", 1.0 gives "1",
        // 0.12345 gives "0.123". The decimal separator follows the default locale.
        return new DecimalFormat("#.###").format(d);
    }
    


    /**************************************************************************
     *                         internal classes
     *************************************************************************/

    private class Curves extends JPanel implements MouseListener, MouseMotionListener
    {
        private static final long serialVersionUID = 1L;

        /**
         * Position where the left button went down, and the current drag rectangle in plot pixels.
         * The rectangle is null when no drag is in progress; otherwise its width and height are
         * never negative.
         */
        private int _xDown;
        private int _yDown;
        private Rectangle _mouseSelection;
    
        public Curves()
        {
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        private boolean sameSize(Dimension a, Dimension b)
        {
            return a.width == b.width && a.height == b.height;
        }


        /**
         * When the component size changes, the buffer is recreated as an opaque image compatible
         * with the screen, every series recomputes its pixel positions for the new size and the
         * image is redrawn; only then is it copied out. A selection in progress is drawn on top of
         * the copy, never into the buffer.
         */
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D)g;
    
            Dimension newSize = getSize();
            if (!sameSize(newSize, GraphPanel.this._size))
            {
                GraphPanel.this._size = newSize;
                GraphPanel.this._image = g2.getDeviceConfiguration()
                                .createCompatibleImage(GraphPanel.this._size.width, GraphPanel.this._size.height, 
                                        BufferedImage.OPAQUE);
        
                for (int i = 0; i < GraphPanel.this._data.size(); i++)
                {
                    GraphPanel.this._data.get(i).computeXYpos();
                }
                GraphPanel.this.repaintGraph();
            }
            g2.drawRenderedImage(GraphPanel.this._image, null);

            if(_mouseSelection != null)
            {
                g2.setColor(Color.BLUE);
                    
                // The rectangle corners are turned back into data values through the axes' current
                // ranges. The top-left shows the smaller index and the larger value; the
                // bottom-right label is right-aligned inside the box.
                int x1 = GraphPanel.this._xAxis.pixel2value(_mouseSelection.x);
                int x2 = GraphPanel.this._xAxis.pixel2value(_mouseSelection.x+_mouseSelection.width);
                double y1 = GraphPanel.this._yAxis.pixel2value(_mouseSelection.y);
                double y2 = GraphPanel.this._yAxis.pixel2value(_mouseSelection.y+_mouseSelection.height);

                String s1 = "["+x1+";"+GraphPanel.this.convert(y1)+"]";
                String s2 = "["+x2+";"+GraphPanel.this.convert(y2)+"]";
                g2.setFont(GraphPanel.this._fontValue);
                FontMetrics fontMetrics = g2.getFontMetrics();

                int w2 = fontMetrics.stringWidth(s2);
                x2 = _mouseSelection.x+_mouseSelection.width - w2;

                g2.drawString(s1, _mouseSelection.x+5,
                        _mouseSelection.y + fontMetrics.getHeight() + 2);
                g2.drawString(s2, x2-2, _mouseSelection.y +
                        _mouseSelection.height - 5);
            
                g2.drawRect(_mouseSelection.x, _mouseSelection.y, _mouseSelection.width,
                        _mouseSelection.height);
                // The fill uses a 0.25 alpha so the curves stay visible under the selection. It is
                // set after drawRect so the border stays opaque, and the fill is inset by one
                // pixel so it does not cover the border.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
                g2.fillRect(_mouseSelection.x+1, _mouseSelection.y+1, _mouseSelection.width-1,
                        _mouseSelection.height-1);
            }
           
            g2.dispose();
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mouseMoved(MouseEvent e)
        {
        }
        
        public void mousePressed(MouseEvent e)
        {
            // Only the left button sets the anchor; drags with other buttons are ignored below.
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
            {
                _xDown = e.getX();
                _yDown = e.getY();
            }
        }

        /**
         * Clamps the pointer to the plot and builds a rectangle from the anchor that does not
         * depend on drag direction. Example: pressing at (200,50) and dragging to (120,500) on a
         * 400x300 plot clamps y to 299 and gives x 120, y 50, width 80, height 249.
         */
        public void mouseDragged(MouseEvent e)
        {
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
            {
                int x = e.getX();
                int y = e.getY();
                
                int maxX = (int)(GraphPanel.this._size.getWidth()-1.0);
                int maxY = (int)(GraphPanel.this._size.getHeight()-1.0);
                
                if(x < 0){
                    x = 0;
                } else if(x > maxX) {
                    x = maxX;
                }
                if(y < 0){
                    y = 0;
                } else if(y > maxY) {
                    y = maxY;
                }
                
                int x1,x2;
                int y1,y2;
                if(x > _xDown)
                {
                    x1 = _xDown;
                    x2 = x;
                }
                else
                {
                    x1 = x;
                    x2 = _xDown;
                }
                if(y > _yDown)
                {
                    y1 = _yDown;
                    y2 = y;
                }
                else
                {
                    y1 = y;
                    y2 = _yDown;
                }

                int width = x2 - x1;
                int height = y2 - y1;
                
                _mouseSelection = new Rectangle(x1,y1,width,height);
                curvesRepaint();
            }
        }
        
        /**
         * On a left release, the selection becomes the new view. Its edges are read as absolute
         * indices and values through the current axis labels, so nested zooms are measured against
         * the full range. On a right release, the view is reset to the full range.
         */
        public void mouseReleased(MouseEvent e)
        {
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
            {
                if(_mouseSelection == null) {
                    return;
                }
                double dmax = GraphPanel.this._yAxis.pixel2value(_mouseSelection.y);
                double dmin = GraphPanel.this._yAxis.pixel2value(_mouseSelection.y+_mouseSelection.height);

                int xmin = GraphPanel.this._xAxis.pixel2value(_mouseSelection.x);
                int xmax = GraphPanel.this._xAxis.pixel2value(_mouseSelection.x+_mouseSelection.width);
                
                // too small a selection to zoom in
                if(xmax == xmin || dmax == dmin) {
                    _mouseSelection = null;
                    this.repaint();
                    return;
                }
                
                // The x scale is measured against the first series' printed size, the same size
                // that sets the unzoomed x labels; 10 is used when there is no series.
                int sdp = (GraphPanel.this._data.size() == 0) ? 10 : GraphPanel.this._data.get(0).getSizePrintedData();
                
                // Example: sdp 20, a width of 400 and a selection of indices 5 to 15 give scaleX 2
                // and offsetX (int)(5*400/20*2) = 200, so index 5 lands at x = 5*400/19*2 - 200,
                // about 10.
                GraphPanel.this._scaleX = (double)sdp/(xmax-xmin);
                GraphPanel.this._offsetX = (int)(xmin*GraphPanel.this._size.getWidth()/sdp*GraphPanel.this._scaleX);

                // Example: values 0.2 to 0.6 with a height of 300 give scaleY 2.5 and offsetY 150,
                // so 0.2 maps to row 300 and 0.6 to row 0.
                GraphPanel.this._scaleY = 1.0/(dmax-dmin);
                GraphPanel.this._offsetY = (int)(dmin*GraphPanel.this._size.getHeight()*GraphPanel.this._scaleY);
                
                GraphPanel.this._xAxis.setLabels(xmin,xmax);
                GraphPanel.this._yAxis.setLabels(dmin,dmax);
                
                _mouseSelection = null;
                
                // Every series must recompute its positions before repaintGraph, because the image
                // is drawn from the stored pixel positions, not from the raw values.
                for (int i = 0; i < GraphPanel.this._data.size(); i++)
                {
                    GraphPanel.this._data.get(i).computeXYpos();
                }
                
                GraphPanel.this.repaintGraph();
                this.repaint();
                // The values panel is repainted directly, bypassing the 40 ms throttle, because
                // every label position has moved.
                GraphPanel.this._values.repaint();
            }
            else if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
            {
                // Restores the identity transform and the full ranges: indices from 0 to the first
                // series' printed size (10 when there is none) and values from 0 to 1.
                GraphPanel.this._scaleX = 1.0;
                GraphPanel.this._offsetX = 0.0;
                GraphPanel.this._scaleY = 1.0;
                GraphPanel.this._offsetY = 0.0;
                GraphPanel.this._xAxis.setLabels(0,(GraphPanel.this._data.size() == 0) ? 10 : GraphPanel.this._data.get(0).getSizePrintedData());
                GraphPanel.this._yAxis.setLabels(0.0,1.0);
                
                for (int i = 0; i < GraphPanel.this._data.size(); i++)
                {
                    GraphPanel.this._data.get(i).computeXYpos();
                }
                
                GraphPanel.this.repaintGraph();
                this.repaint();
                GraphPanel.this._values.repaint();
            }
        }
    }
    
    /**
     * Strip under the plot with five labels at the ends and quarters. Its stored range also
     * converts plot pixels to indices for the zoom code.
     */
    private class XAxis extends JPanel
    {
        private static final long serialVersionUID = 1L;

        private String _min;
        private String _quarter;
        private String _middle;
        private String _qqquarter;
        private String _max;
        private int _imin;
        private int _imax;

        public void setLabels(int imin, int imax)
        {
            // Skips work and the repaint when the range is unchanged. The fields start at 0..0, so
            // the label strings stay null until a different range arrives; the constructor's 0..10
            // call fills them before the first paint.
            if(imin == _imin && imax == _imax)
            {
                return;
            }
            _imin = imin;
            _imax = imax;
            _min = GraphPanel.this.convert(imin);
            _max = GraphPanel.this.convert(imax);
            // The middle label uses integer division and the quarter labels are truncated.
            // Example: 0..10 gives "0", "2", "5", "7", "10".
            _middle = GraphPanel.this.convert((imax + imin) / 2);

            double qt = (imax - imin) / 4.0;

            _quarter = (int) (imin + qt) + "";
            _qqquarter = (int) (imin + 3 * qt) + "";
            repaint();
        }
        
        /**
         * Uses integer arithmetic, multiplying before dividing, and is measured against the Curves
         * width because selections are in Curves coordinates. Example: width 400, range 0..20,
         * pixel 100 gives 100*20/400 + 0 = 5.
         */
        public int pixel2value(int px)
        {
            return px * (_imax-_imin) / _curves.getWidth() + _imin;
        }

        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            int width = (int) this.getSize().getWidth();
            int height = (int) this.getSize().getHeight();

            // The line starts under the last column of the y axis and stops where the values and
            // legend columns begin. It matches the plotting area only while those parts keep their
            // preferred widths.
            int startLine = YWIDTH - 1;
            int endLine = width - LEGENDWIDTH - VALUESWIDTH;

            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.BLACK);
            g.drawLine(startLine, 0, endLine, 0);
            
            g.setFont(_font);
            FontMetrics fm = g.getFontMetrics();
            
            // The height of the sample text "0.75" is used as the baseline so the labels sit just
            // under the axis line.
            int stringHeight = (int) (fm.getStringBounds("0.75", g).getHeight());
            int qtw = (endLine-startLine)/4;

            g.drawString(_min, startLine, stringHeight);
            // The quarter, middle and maximum labels are centred on their tick positions; the
            // minimum is left-aligned at the start of the line.
            g.drawString(_quarter, startLine + qtw - fm.stringWidth(_quarter)/2, stringHeight);
            g.drawString(_middle, startLine + (endLine-startLine)/2 - fm.stringWidth(_middle)/2, stringHeight);
            g.drawString(_qqquarter, startLine + 3*qtw - fm.stringWidth(_qqquarter)/2, stringHeight);
            g.drawString(_max, endLine - fm.stringWidth(_max)/2, stringHeight);

            g.dispose();
        }
    }

    /**
     * Strip left of the plot with five value labels, from the maximum at the top to the minimum at
     * the bottom. Its range also converts plot rows to values for the zoom code.
     */
    private class YAxis extends JPanel
    {
        private static final long serialVersionUID = 1L;

        private String _min;
        private String _quarter;
        private String _middle;
        private String _qqquarter;
        private String _max;
        private double _dmin;
        private double _dmax;

        /**
         * Same early return as XAxis.setLabels, with exact double comparison. Every label goes
         * through convert. Example: 0..1 gives "0", "0.25", "0.5", "0.75", "1".
         */
        public void setLabels(double dmin, double dmax)
        {
            if(_dmin == dmin && _dmax == dmax)
            {
                return;
            }
            _dmin = dmin;
            _dmax = dmax;
            _min = GraphPanel.this.convert(dmin);
            _max = GraphPanel.this.convert(dmax);
            _middle = GraphPanel.this.convert((dmax + dmin) / 2);

            double qt = (dmax - dmin) / 4.0;
            _quarter = GraphPanel.this.convert(dmin + qt);
            _qqquarter = GraphPanel.this.convert(dmin + 3*qt);

            repaint();
        }
        
        /**
         * Row 0 is the top, so the row is flipped before scaling. Example: height 300, range 0..1,
         * row 75 gives 225*1/300 + 0 = 0.75.
         */
        public double pixel2value(int pixel)
        {
            return (_curves.getHeight() - pixel) * (_dmax-_dmin) / _curves.getHeight() + _dmin;
        }

        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            int width = (int) this.getSize().getWidth();
            int height = (int) this.getSize().getHeight();

            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.BLACK);
            g.drawLine(width-1, 0, width-1, height);

            g.setFont(_font);
            FontMetrics fm = g.getFontMetrics();
            int fm1;
            
            int stringHeight = (int) (fm.getStringBounds("0.75", g).getHeight());
            // In BorderLayout the west strip is as tall as the centre, so the quarter heights
            // match repaintGraph's grid lines. Labels are right-aligned with a 5 pixel margin and
            // shifted by half their height to centre on each line; the top and bottom labels are
            // pulled inside the strip instead.
            int qth = height/4;
            int st = stringHeight/2;

            fm1 = fm.stringWidth(_max);
            g.drawString(_max, width - fm1 - 5, stringHeight - 2);
      
            fm1 = fm.stringWidth(_qqquarter);
            g.drawString(_qqquarter, width - fm1 - 5, qth + st - 2);

            fm1 = fm.stringWidth(_middle);
            g.drawString(_middle, width - fm1 - 5, 2 * qth + st - 2);
        
            fm1 = fm.stringWidth(_quarter);
            g.drawString(_quarter, width - fm1 - 5, 3 * qth + st - 2);

            fm1 = fm.stringWidth(_min);
            g.drawString(_min, width - fm1 - 5, height - 2);

            g.dispose();
        }
    }

    /**
     * Shows one block per distinct source name: the name, a "learn" sample, and a "test" sample
     * only when the first series with that name has a test curve. The first pass measures the
     * total height so the second pass can centre the blocks vertically.
     */
    private class Legend extends JPanel
    {
        private static final long serialVersionUID = 1L;

        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            int width = (int) this.getSize().getWidth();
            int height = (int) this.getSize().getHeight();

            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            
            g.setFont(_font);
            FontMetrics fm = g.getFontMetrics();
            
            int strh = (int) (fm.getStringBounds("Learn", g).getHeight());
            int x;
            // The colour sample line is raised by a third of the text height above the baseline,
            // to about mid-height of the text next to it.
            int y = strh/3;

            /*
             * compute total size needed for text
             */
            Set<String> names = new HashSet<String>();
            // Each block adds 5 + (strh+3) for the name + (strh+3) for learn + (strh+3) if test +
            // 5. Example: strh 15 with a test curve gives 64; the drawing loop below must add the
            // same amounts or the centring is off.
            int totalHeight = 0;
            int size = GraphPanel.this._data.size();
            for (int i = 0; i < size; i++)
            {
                Data data = GraphPanel.this._data.get(i);
                String name = data.getName();
                if (!names.contains(name))
                {
                    names.add(name);
                    totalHeight += 5;
                    totalHeight += strh + 3;
                    totalHeight += strh + 3;
                    if(data.isTestCurve()) {
                        totalHeight += strh + 3;
                    }
                    totalHeight += 5;
                }
            }

            names.clear();
            // Both passes use the same names set to skip repeated names, so it is cleared between
            // them.
            int ybegin = height / 2 - totalHeight / 2;

            /*
             * draw text
             */
            for (int i = 0; i < size; i++)
            {
                Data data = GraphPanel.this._data.get(i);
                String name = data.getName();
                if (!names.contains(name))
                {
                    ybegin += 5;
                    names.add(name);

                    x = 10;
                    g.setColor(Color.BLACK);
                    g.drawString(name, x, ybegin);
                
                    ybegin += strh + 3;
                    g.drawString("learn", x+20, ybegin);
                    g.setColor(data.getLearnColor());
                    g.drawLine(x, ybegin - y, x+15, ybegin - y);
                    ybegin += strh + 3;

                    if(data.isTestCurve())
                    {
                        g.setColor(Color.BLACK);
                        g.drawString("test", x+20, ybegin);
                        g.setColor(data.getTestColor());
                        g.drawLine(x, ybegin - y, x+15, ybegin - y);
                        ybegin += strh + 3;
                    }
                
                    ybegin += 5;
                }
            }

            g.dispose();
        }
    }
    
    /**
     * Writes each series' latest learn value, and its test value when it has a test curve, at the
     * row of that last point. The numbers then sit beside the ends of the curves.
     */
    private class Values extends JPanel
    {       
        private static final long serialVersionUID = 1L;

        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            int width = (int) this.getSize().getWidth();
            int height = (int) this.getSize().getHeight();

            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            g.setFont(_fontValue);
            FontMetrics fm = g.getFontMetrics();

            // The height of the sample text "0.9" sizes the white box drawn behind each number;
            // the box covers from baseline - height + 2 for height - 1 rows.
            int y = (int) (fm.getStringBounds("0.9", g)).getHeight();

            int size = GraphPanel.this._data.size();
            for(int i = 0; i < size; i++)
            {
                Data data = GraphPanel.this._data.get(i);
                DataItem v = data.getLastValue();
                if(v != null)
                {
                    // The test value is drawn before the learn value, so where the two rows
                    // overlap the learn number wins. Likewise a later series overwrites an earlier
                    // one at the same row.
                    if(data.isTestCurve())
                    {
                        g.setColor(Color.WHITE);
                        g.fillRect(0, v.yT-y+2, width, y-1);
                        g.setColor(data.getTestColor());
                        g.drawString(GraphPanel.this.convert(v.test), 0, v.yT);
                    }
                    g.setColor(Color.WHITE);
                    g.fillRect(0, v.yL-y+2, width, y-1);
                    g.setColor(data.getLearnColor());
                    g.drawString(GraphPanel.this.convert(v.learn), 0, v.yL);
                }
            }

            g.dispose();
        }
    }
    
    /**
     * Editable title. A double click switches to edit mode, empties the text and greys the
     * background; typed characters are appended, Backspace deletes the last one and Enter leaves
     * edit mode.
     */
    private class Title extends JPanel implements MouseListener, KeyListener
    { 
        private static final long serialVersionUID = 1L;

        private String _title;
        private boolean _editMode;
        
        Title()
        {
            _editMode = false;
            this.addMouseListener(this);
            this.addKeyListener(this);
            setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
        
        public void setTitle(String title)
        {
            _title = title;
            repaint();
        }
    
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            int width = (int) getSize().getWidth();
            int height = (int) getSize().getHeight();

            // The gray background is the only visible sign of edit mode.
            g.setColor(_editMode?Color.GRAY:Color.WHITE);
            g.fillRect(0, 0, width, height);

            if(_title != null)
            {
                g.setFont(_fontTitle);
                FontMetrics fm = g.getFontMetrics();
                Rectangle2D bounds = fm.getStringBounds(_title, g);
                g.setColor(Color.BLACK);
                // Centred horizontally, with the baseline at the text height plus 5 pixels.
                g.drawString(_title, width/2 - (int)(bounds.getWidth()/2.0),
                        (int)(bounds.getHeight()) + 5);
            }
        
            g.dispose();
        }

        public void mouseEntered(MouseEvent arg0)
        {
        }

        public void mouseExited(MouseEvent arg0)
        {
        }

        public void mousePressed(MouseEvent arg0)
        {
        }

        public void mouseReleased(MouseEvent arg0)
        {
        }

        public void mouseClicked(MouseEvent arg0)
        {
            // Edit mode sets the title to an empty string, never null, so the key handlers can
            // call length and concatenate.
            if(arg0.getClickCount() == 2)
            {
                _editMode = true;
                _title = "";
                this.repaint();
            }
            // Focus is requested on every click, because without it the panel receives no key
            // events.
            this.requestFocus();
        }

        public void keyPressed(KeyEvent arg0)
        {
        }

        public void keyReleased(KeyEvent arg0)
        {
            // Enter and Backspace are handled by key code on release; text comes from keyTyped,
            // which gives the composed character.
            if (_editMode)
            {
                if (arg0.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    _editMode = false;
                }
                else if (arg0.getKeyCode() == KeyEvent.VK_BACK_SPACE)
                {
                    if (_title.length() > 0)
                    {
                        _title = _title.substring(0, _title.length()-1);
                    }
                }
                this.repaint();
            }
        }

        public void keyTyped(KeyEvent arg0)
        {
            // The characters keyTyped reports for Enter and Backspace are not in the whitelist, so
            // they are never added to the title.
            if (_editMode && isPrintable(arg0.getKeyChar()))
            {
                _title = _title + arg0.getKeyChar();
                this.repaint();
            }
        }
    
        /**
         * Whitelist of characters that may be typed into the title: ASCII letters and digits
         * through ranges, plus the accented letters and punctuation listed one by one. Anything
         * else, including control characters, returns false.
         */
        private boolean isPrintable(char key)
        {
            if (key >= 'A' && key <= 'Z')
            {
                return true;
            }
            else if (key >= 'a' && key <= 'z')
            {
                return true;
            }
            else if (key >= '0' && key <= '9')
            {
                return true;
            }
            else if (key == 'â')
            {
                return true;
            }
            else if (key == 'à')
            {
                return true;
            }
            else if (key == 'ë')
            {
                return true;
            }
            else if (key == 'é')
            {
                return true;
            }
            else if (key == 'è')
            {
                return true;
            }
            else if (key == 'ê')
            {
                return true;
            }
            else if (key == 'î')
            {
                return true;
            }
            else if (key == 'ï')
            {
                return true;
            }
            else if (key == 'ô')
            {
                return true;
            }
            else if (key == 'û')
            {
                return true;
            }
            else if (key == 'ù')
            {
                return true;
            }
            else if (key == 'ç')
            {
                return true;
            }
            else if (key == '@')
            {
                return true;
            }
            else if (key == ' ')
            {
                return true;
            }
            else if (key == '\'')
            {
                return true;
            }
            else if (key == '(')
            {
                return true;
            }
            else if (key == ')')
            {
                return true;
            }
            else if (key == '+')
            {
                return true;
            }
            else if (key == ',')
            {
                return true;
            }
            else if (key == '-')
            {
                return true;
            }
            else if (key == '.')
            {
                return true;
            }
            else if (key == '/')
            {
                return true;
            }
            else if (key == ':')
            {
                return true;
            }
            else if (key == ';')
            {
                return true;
            }
            else if (key == '=')
            {
                return true;
            }
            else if (key == '?')
            {
                return true;
            }
            else if (key == '!')
            {
                return true;
            }
            else if (key == '§')
            {
                return true;
            }
            else if (key == '%')
            {
                return true;
            }
            else if (key == 'µ')
            {
                return true;
            }
            else if (key == '*')
            {
                return true;
            }
            else if (key == '$')
            {
                return true;
            }
            else if (key == '€')
            {
                return true;
            }
            else if (key == '£')
            {
                return true;
            }
            else if (key == '¤')
            {
                return true;
            }
            else if (key == '&')
            {
                return true;
            }
            else if (key == '~')
            {
                return true;
            }
            else if (key == '#')
            {
                return true;
            }
            else if (key == '"')
            {
                return true;
            }
            else if (key == '{')
            {
                return true;
            }
            else if (key == '}')
            {
                return true;
            }
            else if (key == '[')
            {
                return true;
            }
            else if (key == ']')
            {
                return true;
            }
            else if (key == '|')
            {
                return true;
            }
            else if (key == '_')
            {
                return true;
            }
            else if (key == '\\')
            {
                return true;
            }
            else if (key == '°')
            {
                return true;
            }

            // Reached only by characters that matched no branch above.
            return false;
        }
    }
    
    
    /**************************************************************************
     *                         internal datas
     *************************************************************************/
    private class DataItem
    {
        /**
         * Raw learn and test values, plus their pixel positions in _image. x is the column, yL and
         * yT the rows of the learn and test points under the current size and zoom.
         */
        public double learn;
        public double test;
        public int x;
        public int yL;
        public int yT;
    }
    
    /**
     * One curve pair for a (source, curve id) key. It stores every point, turns points into pixels
     * with GraphPanel's shared transform, and either draws its latest segment into the image or
     * asks the caller for a full redraw when the x range grows.
     */
    private class Data
    {
        private Object _src;
        private int _curveId;
        
        private Vector<DataItem> _data;
        /**
         * Number of point slots spread across the plot width. It starts at the period and grows by
         * one period whenever the point count passes a multiple of it.
         */
        private int _sizePrintData;

        private Color _colorL;
        private Color _colorT;
        
        /**
         * True until a test value below 1.0 arrives. While it holds, the test curve is hidden in
         * the drawing, the legend and the values column.
         */
        private boolean _allOne;
        private int _period;
        /**
         * End point of the last drawn segment. The ints start at 0 and are updated by addCurveData
         * and paintCurves, so the next incremental segment continues from there.
         */
        private int _lastX;
        private int _lastYL;
        private int _lastYT;
        
        private DataItem _lastValue;
        
        public Data(Object src, int curveId, int period)
        {
            _colorL = Color.RED;
            _colorT = Color.BLUE;
            _src = src;
            _curveId = curveId;
            _period = period;
            _sizePrintData = _period;
            _data = new Vector<DataItem>();
            _allOne = true;
        }
        
        public void setColor(Color cl, Color ct)
        {
            _colorL = cl;
            _colorT = ct;
        }
        
        /**
         * Returns 2 when every x position changed and the caller must rebuild the image, 1 when a
         * single segment was drawn into the image, and 0 when the new point landed on the previous
         * pixel. size is the count before this point, so the boundary hits on the 1st,
         * period+1-th, 2*period+1-th point and so on.
         */
        public int addCurveData(double learn, double test)
        {
            DataItem item = new DataItem();
            item.learn = learn;
            item.test = test;
            
            // Once cleared, the flag never comes back, so one test value below 1.0 turns the test
            // curve on for good.
            if(test < 1.0) {
                _allOne = false;
            }

            int size = _data.size();
            // Example with no zoom and a height of 300: learn 0.75 gives row 300 - 225 = 75, and
            // 1.0 gives row 0.
            item.yL = (int)(GraphPanel.this._size.getHeight() - (item.learn*GraphPanel.this._size.getHeight()*GraphPanel.this._scaleY - GraphPanel.this._offsetY));
            item.yT = (int)(GraphPanel.this._size.getHeight() - (item.test*GraphPanel.this._size.getHeight()*GraphPanel.this._scaleY - GraphPanel.this._offsetY));
            // Dividing by sdp-1 spreads indices 0 to sdp-1 over the full width. On a boundary
            // point this x still uses the old size and is corrected by computeXpos below.
            item.x = (int)(size*GraphPanel.this._size.getWidth()/(_sizePrintData-1)*GraphPanel.this._scaleX - GraphPanel.this._offsetX);
            
            _data.add(item);
            _lastValue = item;
            // Compares against the previous point's rows, so the values column repaints only when
            // a shown number's position moved.
            boolean change = (_lastYL != item.yL || _lastYT != item.yT);
            if(change) {
                GraphPanel.this.valuesRepaint();
            }
            
            int ret = 0;
            // Example with period 10 and width 400: the 11th point (size 10) sets the size to 20
            // and moves index 10 to x = 10*400/19, about 210.
            if(size % _period == 0)
            {
                _sizePrintData = size + _period;
                computeXpos();
                ret = 2;
            }
            else
            {
                if(_lastX != item.x || change)
                {
                    ret = 1;
                    // Draws only the new segment straight into the shared buffer; the caller's
                    // throttled repaint puts it on screen.
                    Graphics g = GraphPanel.this._image.getGraphics();
                    g.setColor(_colorL);
                    g.drawLine(_lastX, _lastYL, item.x, item.yL);
                    if(!_allOne)
                    {
                        g.setColor(_colorT);
                        g.drawLine(_lastX, _lastYT, item.x, item.yT);
                    }
                    
                    g.dispose();
                }
            }
            _lastX = item.x;
            _lastYL = item.yL;
            _lastYT = item.yT;
            
            return ret;
        }
        
        /**
         * Must run after any change of plot size or zoom, before the image is redrawn.
         */
        public void computeXYpos()
        {
            computeXpos();
            computeYpos();
        }
        
        private void computeXpos()
        {
            int size = _data.size();
            for(int i = 0; i < size; i++)
            {
                _data.get(i).x = (int)(i*GraphPanel.this._size.getWidth()/(_sizePrintData-1)*GraphPanel.this._scaleX - GraphPanel.this._offsetX);
            }
        }
        
        private void computeYpos()
        {
            int size = _data.size();
            for(int i = 0; i < size; i++)
            {
                DataItem item = _data.get(i);
                item.yL = (int)(GraphPanel.this._size.getHeight() - (item.learn*GraphPanel.this._size.getHeight()*GraphPanel.this._scaleY - GraphPanel.this._offsetY));
                item.yT = (int)(GraphPanel.this._size.getHeight() - (item.test*GraphPanel.this._size.getHeight()*GraphPanel.this._scaleY - GraphPanel.this._offsetY));
            }
        }
        
        /**
         * Redraws the whole series into g. Once there are more points than pixel columns, only
         * every step-th point is used; example: 1200 points at width 400 gives step 3. A run of
         * points on the same row becomes one horizontal line, drawn when the row changes together
         * with the segment to the new point.
         */
        public void paintCurves(Graphics g)
        {
            int step = (int)(_data.size() / GraphPanel.this._size.getWidth());
            if(step < 1) {
                step = 1;
            }
            
            g.setColor(_colorL);
            int xStart=0,yPrev=0,xPrev=0;
            for(int i = 0; i < _data.size(); i+=step)
            {
                DataItem item = _data.get(i);
                int x = item.x;
                int y = item.yL;
                if(y != yPrev)
                {
                    g.drawLine(xStart, yPrev, xPrev, yPrev);
                    g.drawLine(xPrev, yPrev, x, y);
                    xStart = x;
                }
                xPrev = x;
                yPrev = y;
            }
            g.drawLine(xStart, yPrev, xPrev, yPrev);
            // Stores the last point drawn so incremental segments from addCurveData continue from
            // it.
            _lastYL = yPrev;
            _lastX = xPrev;
            
            if(!_allOne)
            {
                g.setColor(_colorT);
                int xStartT=0,yPrevT=0,xPrevT=0;
                for(int i = 0; i < _data.size(); i+=step)
                {
                    DataItem item = _data.get(i);
                    int x = item.x;
                    int y = item.yT;
                    if(y != yPrevT)
                    {
                        g.drawLine(xStartT, yPrevT, xPrevT, yPrevT);
                        g.drawLine(xPrevT, yPrevT, x, y);
                        xStartT = x;
                    }
                    xPrevT = x;
                    yPrevT = y;
                }
                g.drawLine(xStartT, yPrevT, xPrevT, yPrevT);
                _lastYT = yPrevT;
            }

            // erase the leftmost column
            g.setColor(Color.WHITE);
            // Unzoomed, the first point sits at x 0, so the loop's starting state of 0,0 draws a
            // stroke in column 0 from the top down to that point; this white line covers that
            // column.
            g.drawLine(0,0,0,GraphPanel.this._size.height);
        }
        
        public String getName()
        {
            // The legend groups series by this text, so distinct sources with the same toString
            // share one legend block.
            return _src.toString();
        }
        
        public Color getLearnColor()
        {
            return _colorL;
        }
        
        public Color getTestColor()
        {
            return _colorT;
        }
        
        public boolean isSrc(Object src)
        {
            // Uses identity, not equals, so two equal but distinct source objects count as
            // different sources.
            return src == _src;
        }
        
        public boolean isCurve(Object src, int curve)
        {
            return src == _src && curve == _curveId;
        }

        public int getSizePrintedData()
        {
            return _sizePrintData;
        }
        
        public DataItem getLastValue()
        {
            return _lastValue;
        }
        
        public boolean isTestCurve()
        {
            return !_allOne;
        }
    }
}
