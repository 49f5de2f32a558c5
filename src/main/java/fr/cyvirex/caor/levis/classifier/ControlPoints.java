/*
 * Keeps two small sets of pixel coordinates on one level of the sample's three scales and answers
 * 1 when the brightness ranges of the two sets do not overlap. randomize and mutation draw from
 * SRandom and place points by the model's size, so the model must be set before either runs. clone
 * deep-copies the points because mutation and rescale change them in place. The points are painted
 * as cells over the sample and written as three lines that readData parses back.
 */
package fr.cyvirex.caor.levis.classifier;

import fr.cyvirex.caor.levis.SRandom;
import fr.cyvirex.caor.levis.learner.MutationLearner;
import fr.cyvirex.caor.levis.learner.RandomLearner;
import fr.cyvirex.caor.levis.sample.Sample;
import fr.cyvirex.caor.levis.sample.ThreeScale;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The control points feature: on one level of the sample's three scales, a
 * sample is of class 1 when all its "positive" points are brighter than all
 * its "negative" points, or all darker.
 */
public class ControlPoints extends Classifier implements RandomLearner.IRandom, MutationLearner.IMutation, Paintable,
		Describable {
	private static final long serialVersionUID = 1L;

	/** The maximum number of points of each set */
	public static final int MAX_POINTS = 6;

	private int _level;
	private List<Point> _positive = new ArrayList<Point>();
	private List<Point> _negative = new ArrayList<Point>();

	@Override
	public int classify(Sample sample) {
		int[] data = sample.getThreeScale().getData(_level);
		// Each level halves the side: a sample 24 pixels wide has 12 columns at level 1, so point
		// (3, 2) reads data[3 + 2 * 12] = data[27].
		int width = sample.width >> _level;
		int minPositive = Integer.MAX_VALUE, maxPositive = Integer.MIN_VALUE;
		for (Point p : _positive) {
			minPositive = Math.min(minPositive, data[p.x + p.y * width]);
			maxPositive = Math.max(maxPositive, data[p.x + p.y * width]);
		}
		int minNegative = Integer.MAX_VALUE, maxNegative = Integer.MIN_VALUE;
		for (Point p : _negative) {
			minNegative = Math.min(minNegative, data[p.x + p.y * width]);
			maxNegative = Math.max(maxNegative, data[p.x + p.y * width]);
		}
		// Either every positive point is brighter than every negative point or every one is
		// darker; any overlap of the two ranges gives 0.
		return (minPositive > maxNegative || maxPositive < minNegative) ? 1 : 0;
	}

	private Point randomPoint() {
		return new Point(SRandom.getInstance().nextInt(_model.width >> _level),
				SRandom.getInstance().nextInt(_model.height >> _level));
	}

	public void randomize() {
		SRandom random = SRandom.getInstance();
		_level = random.nextInt(ThreeScale.NBSCALE);
		_positive.clear();
		_negative.clear();
		// 1 + nextInt(MAX_POINTS) gives 1 to 6 points, so neither set starts empty.
		for (int i = 1 + random.nextInt(MAX_POINTS); i > 0; i--)
			_positive.add(randomPoint());
		for (int i = 1 + random.nextInt(MAX_POINTS); i > 0; i--)
			_negative.add(randomPoint());
	}

	/** Moves, adds or removes a point, or changes the level; @return true when something changed */
	public boolean mutation() {
		SRandom random = SRandom.getInstance();
		List<Point> points = random.nextBoolean() ? _positive : _negative;
		switch (random.nextInt(4)) {
		case 0:
			points.set(random.nextInt(points.size()), randomPoint());
			return true;
		case 1:
			// False reports that this draw changed nothing: the set is already full here, holds a
			// single point below, or the level drawn is the current one.
			if (points.size() >= MAX_POINTS)
				return false;
			points.add(randomPoint());
			return true;
		case 2:
			if (points.size() <= 1)
				return false;
			points.remove(random.nextInt(points.size()));
			return true;
		default:
			int level = random.nextInt(ThreeScale.NBSCALE);
			if (level == _level)
				return false;
			for (Point p : _positive)
				rescale(p, level);
			for (Point p : _negative)
				rescale(p, level);
			// rescale reads the old _level, so the level changes only after every point has been
			// moved.
			_level = level;
			return true;
		}
	}

	/** Moves the point from the current level to that level */
	private void rescale(Point p, int level) {
		// The point is scaled up to full size by the old level, down by the new one, then clamped
		// to the last cell: on width 24, going from level 0 to 2 turns x = 23 into min(23 >> 2, 5)
		// = 5, and going back to level 0 turns it into 20.
		p.x = Math.min((p.x << _level) >> level, (_model.width >> level) - 1);
		p.y = Math.min((p.y << _level) >> level, (_model.height >> level) - 1);
	}

	@Override
	public ControlPoints clone() {
		ControlPoints controlPoints = (ControlPoints) super.clone();
		controlPoints._positive = copy(_positive);
		controlPoints._negative = copy(_negative);
		return controlPoints;
	}

	private static List<Point> copy(List<Point> points) {
		List<Point> copy = new ArrayList<Point>();
		for (Point p : points)
			copy.add(new Point(p));
		return copy;
	}

	public void paintClassifier(Graphics2D g, int x, int y, int width, int height) {
		// A cell is the rectangle divided by the columns of the level: a 96-pixel rectangle with
		// model width 24 at level 1 gives 8 pixels a cell; each drawn square is at least 1 pixel.
		double cellWidth = (double) width / (_model.width >> _level);
		double cellHeight = (double) height / (_model.height >> _level);
		paint(g, _positive, Color.GREEN, x, y, cellWidth, cellHeight);
		paint(g, _negative, Color.RED, x, y, cellWidth, cellHeight);
	}

	private static void paint(Graphics2D g, List<Point> points, Color color, int x, int y, double cellWidth,
			double cellHeight) {
		g.setColor(color);
		for (Point p : points)
			g.drawRect(x + (int) (p.x * cellWidth), y + (int) (p.y * cellHeight), (int) Math.max(1, cellWidth),
					(int) Math.max(1, cellHeight));
	}

	public String getDescription() {
		return "level " + _level + "<br>positive (green): " + toString(_positive) + "<br>negative (red): "
				+ toString(_negative);
	}

	private static String toString(List<Point> points) {
		String s = "";
		for (Point p : points)
			s += p.x + " " + p.y + " ";
		return s.trim();
	}

	@Override
	protected void writeData(BufferedWriter writer) throws IOException {
		writer.write(_level + "\n" + toString(_positive) + "\n" + toString(_negative) + "\n");
	}

	@Override
	protected void readData(BufferedReader reader) throws Exception {
		_level = Integer.parseInt(reader.readLine().trim());
		_positive = readPoints(reader.readLine());
		_negative = readPoints(reader.readLine());
	}

	private static List<Point> readPoints(String line) {
		List<Point> points = new ArrayList<Point>();
		// An empty line splits into one empty string and gives no point; a trailing value without
		// its pair is ignored.
		String[] values = line.trim().split(" ");
		for (int i = 0; i + 1 < values.length; i += 2)
			points.add(new Point(Integer.parseInt(values[i]), Integer.parseInt(values[i + 1])));
		return points;
	}
}
