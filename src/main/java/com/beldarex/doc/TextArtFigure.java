/*
 * Word art stores one text attribute and paints its outline filled, squeezed or stretched on each
 * axis independently so that it covers the figure's box exactly.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import java.util.HashMap;

/**
 * Word art: one line of text drawn as filled outlines, stretched over the box.
 */
public class TextArtFigure extends Figure {
	public String text;

	public TextArtFigure(DragData dragData) {
		super(dragData);
	}

	public TextArtFigure(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "art";
		text = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new TextArtFigure(dragData, getAttributes());
	}

	public Object clone() {
		return new TextArtFigure(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		text = MapUtil.getString(map, "text", text);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("text", text);
		// Entries in attributes are put last, so they override keys of the same name written
		// above.
		map.putAll(attributes);
		return map;
	}

	protected void paintField(Graphics2D g, Shape clip) {
		if (text.length() == 0)
			return;
		// The outline is taken at a fixed 72 in bold; only its proportions matter, since it is
		// rescaled below.
		Shape outline = TextOutlines.outline(text, XFont.createFont(XFont.defaultFontName, Font.BOLD, 72));
		Rectangle2D b = outline.getBounds2D();
		// The translate is concatenated after the scale, so it acts first and moves the bounds'
		// corner to the origin. For example, bounds at (2,−50) sized 200×60 in a 100×30 box map
		// (2,−50) to (0,0) at scales 0.5 and 0.5.
		AffineTransform t = AffineTransform.getScaleInstance(width / b.getWidth(), height / b.getHeight());
		t.translate(-b.getX(), -b.getY());
		g.setColor(defaultColor != null ? defaultColor : Color.BLACK);
		g.fill(t.createTransformedShape(outline));
	}
}
