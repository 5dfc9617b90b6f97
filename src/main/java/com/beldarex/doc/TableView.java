package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * A view of a row set as a table, shown as a box (mode "rect") or as content.
 */
public class TableView extends Figure {
	public String mode;

	public TableView(DragData dragData) {
		super(dragData);
	}

	public TableView(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "tview";
		mode = "rect";
	}

	protected Element2 createInstance(DragData dragData) {
		return new TableView(dragData, getAttributes());
	}

	public Object clone() {
		return new TableView(context, getAttributes());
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
