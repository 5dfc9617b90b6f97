package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * A view of part of this document, shown as content, text, a group or a box (mode).
 */
public class ContentView extends Figure {
	public String mode;

	public ContentView(DragData dragData) {
		super(dragData);
	}

	public ContentView(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "cview";
		mode = "rect";
	}

	protected Element2 createInstance(DragData dragData) {
		return new ContentView(dragData, getAttributes());
	}

	public Object clone() {
		return new ContentView(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		mode = MapUtil.getString(map, "mode", mode);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("mode", mode);
		map.putAll(attributes);
		return map;
	}
}
