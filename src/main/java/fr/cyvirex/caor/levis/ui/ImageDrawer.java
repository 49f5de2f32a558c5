/*
 * Draws one image centred on a white panel inside a black frame, scaled so its drawn width equals
 * a zoom width that the mouse wheel changes. setImage makes the image's own width the zoom floor,
 * and each paint recomputes the scale and offsets from the current width.
 */
package fr.cyvirex.caor.levis.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImageDrawer extends JPanel implements MouseWheelListener {
	
	private static final long serialVersionUID = 1L;
	protected BufferedImage _image;
	protected double _depth;
	protected double _width = 200.0;
	private double _minWidth;
	protected double _tx;
	protected double _ty;

	public ImageDrawer () {
		this.addMouseWheelListener(this);
	}

	public void setImage (BufferedImage inImage) {
		_image = inImage;
		if(_image != null)
			_minWidth = _image.getWidth();
		repaint();
	}

	public void paintComponent (Graphics g) {
		super.paintComponent(g);
		int width = (int) this.getSize().getWidth();
		int height = (int) this.getSize().getHeight();
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, width, height);
		if (_image != null) {
			// Scale factor: for example, a width of 200 over a 400-pixel image gives 0.5.
			_depth = _width/_image.getWidth();
						
			_tx = (width - _image.getWidth()*_depth)/2;
			_ty = (height - _image.getHeight()*_depth)/2;
			AffineTransform transfo = AffineTransform.getTranslateInstance(_tx, _ty);
			
			transfo.scale(_depth, _depth);
			g2.drawRenderedImage(_image, transfo);
			g2.setColor(Color.BLACK);
			g2.drawRect((int)_tx, (int)_ty, (int)(_image.getWidth()*_depth), (int)(_image.getHeight()*_depth));
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		// Rotation above zero multiplies the width by 1.2, and zero or below divides it by 1.2.
		if(e.getWheelRotation() > 0)
			_width *= 1.2;
		else
			_width /= 1.2;
		
		// The floor is 0 until a non-null image is set, so zooming out is not clamped before then.
		if(_width < _minWidth)
			_width = _minWidth;
		
		repaint();
	}

}
