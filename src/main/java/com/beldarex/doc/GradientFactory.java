package com.beldarex.doc;

import java.awt.Color;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * The gradients of a fill or a line: five kinds, each in four directions. Kind 0 runs from the
 * first colour to the second, kind 1 from the first to the second and back, kind 2 from the first
 * colour at a point out to the second, kind 3 the same from the second colour, kind 4 in stripes.
 * The directions of a run: left to right, top to bottom, and the two diagonals; of a point: the
 * centre, the top left corner, the top right corner and the bottom middle.
 */
public class GradientFactory {
	public static Paint createGradient(Rectangle r, int kind, int direction, Color c1, Color c2) {
		float w = Math.max(r.width, 1), h = Math.max(r.height, 1);
		direction = Math.abs(direction) % 4;
		if (kind == 2 || kind == 3) {
			float[][] centres = { { w / 2, h / 2 }, { 0, 0 }, { w, 0 }, { w / 2, h } };
			float radius = (float) Math.hypot(w, h) / (direction == 0 ? 2 : 1);
			Color[] colors = kind == 2 ? new Color[] { c1, c2 } : new Color[] { c2, c1 };
			return new RadialGradientPaint(new Point2D.Float(r.x + centres[direction][0], r.y + centres[direction][1]),
					radius, new float[] { 0, 1 }, colors);
		}
		float[][] ends = { { 0, h / 2, w, h / 2 }, { w / 2, 0, w / 2, h }, { 0, 0, w, h }, { 0, h, w, 0 } };
		float[] e = ends[direction];
		Point2D start = new Point2D.Float(r.x + e[0], r.y + e[1]);
		Point2D end = new Point2D.Float(r.x + e[2], r.y + e[3]);
		if (kind == 1)
			return new LinearGradientPaint(start, end, new float[] { 0, 0.5f, 1 }, new Color[] { c1, c2, c1 });
		if (kind == 4) {
			end = new Point2D.Float((float) (start.getX() + (end.getX() - start.getX()) / 4),
					(float) (start.getY() + (end.getY() - start.getY()) / 4));
			return new LinearGradientPaint(start, end, new float[] { 0, 1 }, new Color[] { c1, c2 }, CycleMethod.REFLECT);
		}
		return new LinearGradientPaint(start, end, new float[] { 0, 1 }, new Color[] { c1, c2 });
	}
}
