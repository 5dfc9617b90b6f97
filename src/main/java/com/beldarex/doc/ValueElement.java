/*
 * A figure tagged "value" that shows one text; the text travels through the attribute map, written
 * by getAttributes and read back by putAttributes, so clones and new instances carry it.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * A figure that shows one value as text.
 */
public class ValueElement extends Figure {
	public String text;

	public ValueElement(DragData dragData) {
		super(dragData);
	}

	public ValueElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "value";
		text = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new ValueElement(dragData, getAttributes());
	}

	public Object clone() {
		return new ValueElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		text = MapUtil.getString(map, "text", text);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("text", text);
		// Merged after "text" is put, so a "text" entry in attributes replaces the field's value
		// in the returned map.
		map.putAll(attributes);
		return map;
	}
}
