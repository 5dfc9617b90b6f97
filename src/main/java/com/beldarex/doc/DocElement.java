package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;
import com.hg.sql.Connection2;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * A figure that lays out generated content: the base of loops, and the host of extension
 * elements (com.hg.xdoc.ExtEle).
 */
public class DocElement extends Figure {
	/** the pass being made, for a loop */
	public int itemIndex;
	/** 0 stacks the passes vertically, 1 horizontally, 2 on top of each other */
	public int direction;

	public DocElement(DragData dragData) {
		super(dragData);
	}

	public DocElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "ele";
	}

	protected Element2 createInstance(DragData dragData) {
		return new DocElement(dragData, getAttributes());
	}

	public Object clone() {
		return new DocElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		direction = MapUtil.getInt(map, "direction", direction);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("direction", String.valueOf(direction));
		map.putAll(attributes);
		return map;
	}

	/** Gives fig this element's attributes with their expressions evaluated, and no content. */
	protected void initFigure(Connection2 conn, Figure fig) throws HgException {
		resolveParams(conn, fig);
		fig.children.clear();
	}

	/** Adds this element's children, expanded for the current pass, to fig. */
	protected void fillFigure(Connection2 conn, Figure fig) throws HgException {
		expandChildren(conn, fig);
	}

	/**
	 * A variable that the element gives the expressions inside it (DragData.findVariable asks the
	 * loops being filled): here its evaluated attributes; null when it has none of the name.
	 */
	public Object getVariable(Connection2 conn, String name) {
		return getAttributeValue(name);
	}

	/** An attribute's value, evaluated once the element has been expanded; null when it has none. */
	protected Object getAttributeValue(String name) {
		return resolvedAttributes == null ? null : lookup(name);
	}

	/** An attribute's value, evaluated once the element has been expanded. */
	public Object getAttr(String name) {
		return lookup(name);
	}

	/** Sets the line colour, width and dash of this element on g. */
	public void applyStroke(Graphics2D g) {
		if (strokeColor != null)
			g.setColor(strokeColor);
		float w = (float) Math.max(lineWidth, 0);
		float[] dash = null;
		if (!dashStyle.equals("0") && dashStyle.length() > 0) {
			String[] s = dashStyle.split(",");
			dash = new float[s.length];
			for (int i = 0; i < s.length; i++)
				dash[i] = (float) Math.max(RowConverter.toDouble((Object) s[i].trim(), 1), 1) * Math.max(w, 1);
		}
		g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0));
	}

	/** Marks an area of the painted element as a link. */
	public void addHref(Graphics2D g, Rectangle2D clip, String link) {
		// TODO #20: the link area goes to the page being painted (DocPreparer's links)
	}
}
