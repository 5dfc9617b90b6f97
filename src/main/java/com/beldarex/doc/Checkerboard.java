package com.beldarex.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws the sample of a gradient (GradientFactory) that a swatch shows: the rectangle filled with
 * the gradient of the kind and direction between the two colours.
 */
public class Checkerboard {
	public static void draw(Graphics2D g, int kind, int direction, Rectangle r, Color c1, Color c2) {
		java.awt.Paint old = g.getPaint();
		g.setPaint(GradientFactory.createGradient(r, kind, direction, c1, c2));
		g.fill(r);
		g.setPaint(old);
	}
}
