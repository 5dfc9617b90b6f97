package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * Markup kept as it was read, such as HTML that the model has no element for. Its text is its
 * content.
 */
public class RawElement extends Element2 {
	public String text;

	public RawElement(DragData dragData) {
		super(dragData);
	}

	public RawElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "raw";
		text = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new RawElement(dragData, getAttributes());
	}

	public Object clone() {
		return new RawElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		text = MapUtil.getString(map, "text", text);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("text", text);
		map.putAll(attributes);
		return map;
	}

	public String toString() {
		return text;
	}
}
