package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;
import com.hg.sql.Connection2;
import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A figure that lays out generated content: the base of loops, and the host of extension
 * elements (com.hg.xdoc.ExtEle). The attribute "type" names the extension: a class name, or the
 * name after "Ele" of one in this package ("clock" for EleClock). It keeps all its attributes, as
 * the extension reads them, and paints it inside its padding.
 */
public class DocElement extends Figure {
	/** the pass being made, for a loop */
	public int itemIndex;
	/** 0 stacks the passes vertically, 1 horizontally, 2 on top of each other */
	public int direction;
	/** the extension painted, or null; set from the constructor, so no initializers */
	public ExtEle ext;
	private String type;
	private HashMap extAttributes;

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
		if (extAttributes == null)
			extAttributes = new HashMap();
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			extAttributes.put(key, MapUtil.getString(map, key, ""));
		}
		String t = MapUtil.getString(map, "type", "");
		if (t.length() > 0 && !t.equals(type)) {
			type = t;
			ext = createExt(t);
			ext.setEle(this);
		}
	}

	/** The extension of the type; one that can't be made paints its error (TextElement). */
	static ExtEle createExt(String type) {
		String cls = type.indexOf('.') > 0 ? type
				: "com.beldarex.doc.Ele" + Character.toUpperCase(type.charAt(0)) + type.substring(1);
		try {
			return (ExtEle) Class.forName(cls).getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			return new TextElement(e.toString());
		}
	}

	public HashMap getAttributes() {
		HashMap map = extAttributes == null ? new HashMap() : new HashMap(extAttributes);
		map.putAll(super.getAttributes());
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

	/** Marks an area of the painted element as a link of the page being painted. */
	public void addHref(Graphics2D g, Rectangle2D clip, String link) {
		if (context.renderer != null)
			context.renderer.addHref(g, clip, link);
	}

	/** The extension's shape inside the padding, else the box. */
	public Shape getShape() {
		Shape s = ext == null ? null : ext.getShape();
		return s == null ? super.getShape() : AffineTransform.getTranslateInstance(padding, padding).createTransformedShape(s);
	}

	/** The extension paints inside the padding, in the line colour, else black. */
	protected void paintField(Graphics2D g, Shape clip) {
		if (ext == null) {
			super.paintField(g, clip);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(padding, padding);
		g2.setColor(strokeColor != null ? strokeColor : Color.BLACK);
		ext.paint(g2);
		g2.dispose();
	}

	/** An auto-sized element takes the extension's preferred size, when it gives one. */
	public void relayout() {
		super.relayout();
		boolean w = sizeMode.equals("autosize") || sizeMode.equals("autowidth");
		boolean h = sizeMode.equals("autosize") || sizeMode.equals("autoheight");
		if (ext == null || !w && !h)
			return;
		Dimension d = ext.getPreferredSize();
		if (w && d.width > 0)
			width = d.width + padding * 2;
		if (h && d.height > 0)
			height = d.height + padding * 2;
	}
}
