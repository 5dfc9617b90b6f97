package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * A path drawn over the box: filled in the fill colour when its type is TYPE_SHAPE, else stroked
 * in the line colour.
 */
public class PathElement extends Figure {
	public static final String TYPE_SHAPE = "shape";
	public static final String TYPE_LINE = "line";

	public String pathType;
	/** path data as CharLayout reads it */
	public String pathData;

	public PathElement(DragData dragData) {
		super(dragData);
	}

	public PathElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "path";
		pathType = TYPE_LINE;
		pathData = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new PathElement(dragData, getAttributes());
	}

	public Object clone() {
		return new PathElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		pathType = MapUtil.getString(map, "pathType", pathType);
		pathData = MapUtil.getString(map, "pathData", pathData);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("pathType", pathType);
		map.put("pathData", pathData);
		map.putAll(attributes);
		return map;
	}

	protected void paintField(Graphics2D g, Shape clip) {
		GeneralPath p = CharLayout.toShape(pathData);
		Rectangle2D b = p.getBounds2D();
		double bw = b.getWidth(), bh = b.getHeight();
		if (pathType.equals(TYPE_SHAPE) ? (bw <= 0 || bh <= 0) : (bw <= 0 && bh <= 0))
			return;
		AffineTransform t = AffineTransform.getTranslateInstance(padding, padding);
		t.scale(bw > 0 ? (width - padding * 2) / bw : 1, bh > 0 ? (height - padding * 2) / bh : 1);
		t.translate(-b.getX(), -b.getY());
		Shape s = t.createTransformedShape(p);
		if (pathType.equals(TYPE_SHAPE)) {
			if (fillColor != null) {
				g.setColor(fillColor);
				g.fill(s);
			}
		} else if (strokeColor != null) {
			g.setColor(strokeColor);
			g.setStroke(new BasicStroke((float) lineWidth));
			g.draw(s);
		}
	}

	/** The path is the figure: the box gets no fill and border of its own. */
	protected void paintSelf(Graphics2D g) {
	}
}
