package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * A field command, such as a page number, kept as its command text. When the document is filled
 * with data, its result is added where it stands.
 */
public class FieldCommand extends Element2 {
	public String text;

	public FieldCommand(DragData dragData) {
		super(dragData);
	}

	public FieldCommand(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "field";
		text = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new FieldCommand(dragData, getAttributes());
	}

	public Object clone() {
		return new FieldCommand(context, getAttributes());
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
