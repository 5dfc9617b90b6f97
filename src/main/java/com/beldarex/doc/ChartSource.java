package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * The data of a chart: its source, the cell range it reads ("A1:C4") and whether series run
 * along rows or columns (orientation).
 */
public class ChartSource extends NodeData {
	public String range;
	public String orientation;

	public ChartSource(DragData dragData) {
		super(dragData);
	}

	public ChartSource(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "chartsrc";
		range = "";
		orientation = "column";
	}

	protected Element2 createInstance(DragData dragData) {
		return new ChartSource(dragData, getAttributes());
	}

	public Object clone() {
		return new ChartSource(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		range = MapUtil.getString(map, "range", range);
		orientation = MapUtil.getString(map, "orientation", orientation);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("range", range);
		map.put("orientation", orientation);
		map.putAll(attributes);
		return map;
	}
}
