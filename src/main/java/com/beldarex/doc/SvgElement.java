package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * An SVG picture: its source in the attribute "text", its CSS in "style".
 */
public class SvgElement extends Figure {
	public String style;
	public String text;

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
}
