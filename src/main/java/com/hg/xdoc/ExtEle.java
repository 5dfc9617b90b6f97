/*
 * Exposes a DocElement's position, inner size, stroke, fill and attributes to custom element code,
 * and passes drawing helpers through to it. setEle must be called first, because every getter
 * reads the element. paint, getShape and getPreferredSize return empty defaults: nothing is drawn,
 * there is no shape, and the size is 0 by 0.
 */
package com.hg.xdoc;

import com.beldarex.doc.DocElement;
import com.beldarex.doc.DocTemplate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class ExtEle {
	private DocElement ele;

	public void setEle(DocElement ele) {
		this.ele = ele;
	}

	public int getTop() {
		return ele.y;
	}

	public int getLeft() {
		return ele.x;
	}

	public int getWidth() {
		// Inner width excludes the padding on both sides; a width of 100 with padding 5 gives 90.
		// Height works the same way.
		return ele.width - ele.padding * 2;
	}

	public int getHeight() {
		return ele.height - ele.padding * 2;
	}

	public Color getColor() {
		return ele.strokeColor;
	}

	public double getStrokeWidth() {
		return ele.lineWidth;
	}

	public String getStrokeStyle() {
		return ele.dashStyle;
	}

	public Color getFillColor() {
		return ele.fillColor;
	}

	public String getAttribute(String name) {
		return getAttribute(name, "");
	}

	public String getAttribute(String name, String defaultValue) {
		String ret = (String) ele.getAttr(name);
		if (ret != null) {
			return ret;
		}
		return defaultValue;
	}

	public void paint(Graphics2D g) {
	}

	public Shape getShape() {
		return null;
	}

	public Dimension getPreferredSize() {
		return new Dimension(0, 0);
	}

	public String printEval(String text) {
		return DocTemplate.expandPageFields(text, ele.context);
	}

	public void setStroke(Graphics2D g) {
		ele.applyStroke(g);
	}

	public void addHref(Graphics2D g, Rectangle2D clip, String link) {
		ele.addHref(g, clip, link);
	}

	public String getValueName() {
		return "value";
	}
}
