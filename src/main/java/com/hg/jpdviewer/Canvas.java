package com.hg.jpdviewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;

/**
 * A page overlay: strokes kept beside the page ops and drawn on top of them, in page units.
 */
public class Canvas {
	private ArrayList shapes = new ArrayList();
	private ArrayList colors = new ArrayList();

	public void add(Shape shape, Color color) {
		shapes.add(shape);
		colors.add(color);
	}

	public void draw(Graphics2D g) {
		Color c = g.getColor();
		for (int i = 0; i < shapes.size(); i++) {
			g.setColor((Color) colors.get(i));
			g.draw((Shape) shapes.get(i));
		}
		g.setColor(c);
	}
}
