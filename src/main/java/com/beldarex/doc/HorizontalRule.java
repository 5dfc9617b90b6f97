/*
 * Draws a figure as a single straight line across its full width at half its height, in its line
 * colour and width. Copies and new instances take their settings from getAttributes.
 */
package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

import java.util.HashMap;

/**
 * A horizontal line across the box, in the middle of its height.
 */
public class HorizontalRule extends Figure {

	public HorizontalRule(DragData dragData) {
		super(dragData);
	}

	public HorizontalRule(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "hr";
	}

	protected Element2 createInstance(DragData dragData) {
		return new HorizontalRule(dragData, getAttributes());
	}

	public Object clone() {
		return new HorizontalRule(context, getAttributes());
	}

	protected void paintSelf(Graphics2D g) {
		// Without a line colour nothing is drawn. In a box 100 wide and 9 high, integer division
		// puts the line at y 4, from x 0 to 100.
		if (strokeColor != null) {
			g.setColor(strokeColor);
			g.setStroke(new BasicStroke((float) lineWidth));
			g.drawLine(0, height / 2, width, height / 2);
		}
	}
}
