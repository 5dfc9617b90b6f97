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
	/** what the range gives (ChartBuilder): the chart's data and its type */
	public String data, type;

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
		data = "";
		type = "bar";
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
		data = MapUtil.getString(map, "data", data);
		type = MapUtil.getString(map, "type", type);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("range", range);
		map.put("orientation", orientation);
		map.put("data", data);
		map.put("type", type);
		map.putAll(attributes);
		return map;
	}
}
