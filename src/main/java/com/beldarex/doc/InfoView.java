/*
 * A Figure tagged "info" whose mode starts as "rect"; mode goes out through getAttributes and back
 * in through putAttributes, and both clone and createInstance build a new view from that attribute
 * map.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * A view of the document's information, shown as content, text, a group or a box (mode).
 */
public class InfoView extends Figure {
	public String mode;

	public InfoView(DragData dragData) {
		super(dragData);
	}

	public InfoView(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "info";
		mode = "rect";
	}

	protected Element2 createInstance(DragData dragData) {
		return new InfoView(dragData, getAttributes());
	}

	public Object clone() {
		return new InfoView(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		// A map without a "mode" entry is passed the current mode as the default.
		mode = MapUtil.getString(map, "mode", mode);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("mode", mode);
		// The extra attributes are added after mode, so a "mode" key among them wins in the
		// returned map.
		map.putAll(attributes);
		return map;
	}
}
