/*
 * Rectangle marking a region of interest with an id, a type, a color and an aspect ratio fixed
 * when it is built. increase and decrease resize it one step around its center while keeping that
 * ratio, and compareTo orders targets by id, then x, y, width, height and finally type.
 */
package fr.cyvirex.caor.samgt.rois;

import java.awt.Color;
import java.awt.Rectangle;

public class Target extends Rectangle implements Comparable<Target> {
	private static final long serialVersionUID = 1L;
	public Type type;
	public int id;
	public Color color;
	public double ratio; // width/height

	public Target(int id, Type type, Color color, int x, int y, int width,
			int height) {
		super(x, y, width, height);
		this.id = id;
		this.type = type;
		this.color = color;
		this.ratio = (double) width / height;
	}

	public Target(Target t) {
		super(t.x, t.y, t.width, t.height);
		this.id = t.id;
		this.type = new Type(t.type);
		this.color = new Color(t.color.getRGB());
		this.ratio = (double) width / height;
	}

	@Override
	public void move(int dx, int dy) {
		this.x += dx;
		this.y += dy;
	}

	public void increase() {
		int old_x = (int) this.getCenterX();
		int old_y = (int) this.getCenterY();

		// A ratio below 1 means taller than wide, so width grows by one and height follows by
		// truncation: a 10x20 target at (0, 0) becomes 11x22, its center moves from (5, 10) to (5,
		// 11), and y becomes -1 to put it back.
		if (ratio < 1) {
			width++;
			height = (int) (width / ratio);
		} else {
			height++;
			width = (int) (height * ratio);
		}

		int new_x = (int) this.getCenterX();
		int new_y = (int) this.getCenterY();

		this.x -= (new_x - old_x);
		this.y -= (new_y - old_y);
	}

	public void decrease() {
		// Nothing shrinks once either side is 5 or less.
		if (width > 5 && height > 5) {
			int old_x = (int) this.getCenterX();
			int old_y = (int) this.getCenterY();

			if (ratio < 1) {
				width--;
				height = (int) (width / ratio);
			} else {
				height--;
				width = (int) (height * ratio);
			}

			int new_x = (int) this.getCenterX();
			int new_y = (int) this.getCenterY();

			this.x -= (new_x - old_x);
			this.y -= (new_y - old_y);
		}
	}

	public void reInitColor(){
		this.color = Type.type2color(this.type);
	}
	
	public int compareTo(Target t){
		if(this.id != t.id) return Integer.compare(this.id, t.id);
		if(this.x != t.x) return Integer.compare(this.x, t.x);
		if(this.y != t.y) return Integer.compare(this.y, t.y);
		if(this.width != t.width) return Integer.compare(this.width, t.width);
		if(this.height != t.height) return Integer.compare(this.height, t.height);

		return (this.type.compareTo(t.type));
	}
}
