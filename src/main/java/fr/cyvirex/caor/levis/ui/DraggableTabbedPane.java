/*
 * A tabbed pane whose tabs the user can reorder by dragging them with the mouse. The first drag
 * event over a tab snapshots that tab into an image. Later drag events record the cursor so
 * paintComponent draws the snapshot under it, and the release moves the tab to the slot under the
 * cursor. The drag fields are shared by the two mouse listeners and painting. Registered listeners
 * hear when a tab moves and on every selection change.
 */
package fr.cyvirex.caor.levis.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DraggableTabbedPane extends JTabbedPane {
	
	private static final long serialVersionUID = 1L;
	/**
	 * When false, both mouse listeners skip all drag handling, so no snapshot is taken and no tab
	 * moves.
	 */
	private boolean enable = true;
	
	private boolean dragging = false;
	private Image tabImage = null;
	private Point currentMouseLocation = null;
	/**
	 * Index of the tab picked up on the first drag event; the release handler reads it to know
	 * which tab to move.
	 */
	private int draggedTabIndex = 0;
	
	private List<DraggableTabbedPaneListener> listeners = new ArrayList<DraggableTabbedPaneListener>();
	
	public DraggableTabbedPane () {
		super();
		
		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				
				if(enable) {
					// Only the first drag event of a gesture takes the snapshot; it leaves
					// currentMouseLocation untouched, so the image first appears on the next drag
					// event.
					if (dragging == false) {
						// Gets the tab index based on the mouse position
						int tabNumber = getUI().tabForCoordinate(
								DraggableTabbedPane.this, e.getX(), e.getY());
						
						if (tabNumber >= 0) {
							draggedTabIndex = tabNumber;
							Rectangle bounds = getUI().getTabBounds(DraggableTabbedPane.this, tabNumber);
							
							//Paint the tabbed pane to a buffer
							
							Image totalImage = new BufferedImage(getWidth(), getHeight(),
									BufferedImage.TYPE_INT_ARGB);
							
							Graphics totalGraphics = totalImage.getGraphics();
							// Clipping to the tab bounds limits painting to that tab; the same
							// rectangle is then copied into a tab-sized image, e.g. bounds
							// (80,0,60,20) give a 60x20 image.
							totalGraphics.setClip(bounds);
							//Don't want to do double buffering here		
							DraggableTabbedPane.this.setDoubleBuffered(false);
							DraggableTabbedPane.this.paintComponent(totalGraphics);
							totalGraphics.dispose();
							
							//Paint just the dragged tab to the buffer
							
							tabImage = new BufferedImage(bounds.width, bounds.height,
									BufferedImage.TYPE_INT_ARGB);
							
							Graphics graphics = tabImage.getGraphics();
							graphics.drawImage(totalImage, 0, 0, 
									bounds.width, bounds.height, 
									bounds.x, bounds.y,
									bounds.x + bounds.width, bounds.y+bounds.height,
									DraggableTabbedPane.this);
							graphics.dispose();
							
							dragging = true;
							
							repaint();
						}
					} else {
						currentMouseLocation = e.getPoint();
						// Need to repaint
						repaint();
					}
				}
				super.mouseDragged(e);
			}
		});
		
		this.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				if(enable) {
					if (dragging) {
						// The fixed y of 10 looks the tab up by the release x alone, so the
						// vertical release position is ignored.
						int tabNumber = getUI().tabForCoordinate(
								DraggableTabbedPane.this, e.getX(), 10);
						
						if (tabNumber >= 0) {
							Component comp = getComponentAt(draggedTabIndex);
							String title = getTitleAt(draggedTabIndex);
							Icon icon = getIconAt(draggedTabIndex);
							String toolTip = getToolTipTextAt(draggedTabIndex);
							// Removing and then inserting at tabNumber puts the tab in the slot
							// under the cursor: dragging tab 0 onto tab 2 of four leaves it at
							// index 2. Selection changes made here also reach the tabChanged
							// listeners.
							removeTabAt(draggedTabIndex);
							insertTab(title, icon, comp, toolTip, tabNumber);
							setSelectedIndex(tabNumber);
						}
						
						// tabMoved fires only when the tab landed at a different index.
						if (tabNumber >= 0 && draggedTabIndex != tabNumber) {
							for(Iterator<DraggableTabbedPaneListener> it = listeners.iterator(); it.hasNext(); ) {
								DraggableTabbedPaneListener listener = it.next();
								listener.tabMoved(DraggableTabbedPane.this);
							}
						}
					}
					// Reset on every release while dragging is enabled, whether or not a tab
					// moved.
					dragging = false;
					tabImage = null;
				}
			}
		});
		
		this.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				for(Iterator<DraggableTabbedPaneListener> it = listeners.iterator(); it.hasNext(); ) {
					DraggableTabbedPaneListener listener = it.next();
					listener.tabChanged(DraggableTabbedPane.this);
				}
			}
		});
	}
	
	public void setEnableDragging(boolean value) {
		enable = value;
	}
	public void addDraggableTabbedPaneListener(DraggableTabbedPaneListener l) {
		// Duplicates, as judged by equals, are skipped, so each listener is notified once per
		// event.
		if(!listeners.contains(l))
			listeners.add(l);
	}
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The snapshot is drawn over the normal painting, with its top-left corner at the cursor.
		if (dragging && currentMouseLocation != null && tabImage != null) {
			g.drawImage(tabImage, currentMouseLocation.x, currentMouseLocation.y, this);
		}
	}

	public static interface DraggableTabbedPaneListener {
		public void tabMoved(DraggableTabbedPane tabbedPane);
		public void tabChanged(DraggableTabbedPane tabbedPane);
	}
}
