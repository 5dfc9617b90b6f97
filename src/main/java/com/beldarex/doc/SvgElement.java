package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;

/**
 * An SVG picture: its source in the attribute "text", its CSS in "style".
 */
public class SvgElement extends Figure {
	public String style;
	public String text;
	private BatikSvgRenderer renderer;

	public SvgElement(DragData dragData) {
		super(dragData);
	}

	public SvgElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "svg";
		style = "";
		text = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new SvgElement(dragData, getAttributes());
	}

	public Object clone() {
		return new SvgElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		style = MapUtil.getString(map, "style", style);
		text = MapUtil.getString(map, "text", text);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("style", style);
		map.put("text", text);
		map.putAll(attributes);
		return map;
	}

	/** Draws text (markup, or a path or URL) scaled to the box, through Batik as EleSvg does; a failure draws its error. */
	protected void paintField(Graphics2D g, Shape clip) {
		if (text.length() == 0)
			return;
		try {
			if (renderer == null)
				renderer = new BatikSvgRenderer();
			renderer.load(text);
			renderer.render(g, "", width, height);
		} catch (Throwable e) {
			GraphicsUtil.drawError(g, e);
		}
	}
}
