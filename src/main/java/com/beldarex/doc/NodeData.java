package com.beldarex.doc;

import java.util.HashMap;

/**
 * A data definition of the document, such as a row set or a chart's source. source is its query
 * or data text; the other properties are its attributes.
 */
public class NodeData extends Element2 {
	public String source;
	/** the data items taken from the source: field names, comma-separated */
	public String dataItem;

	public NodeData(DragData dragData) {
		super(dragData);
	}

	public NodeData(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "data";
		source = "";
		dataItem = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new NodeData(dragData, getAttributes());
	}

	public Object clone() {
		return new NodeData(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		source = com.alvotec.util.MapUtil.getString(map, "source", source);
		dataItem = com.alvotec.util.MapUtil.getString(map, "dataItem", dataItem);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("source", source);
		map.put("dataItem", dataItem);
		map.putAll(attributes);
		return map;
	}

	public String getProperty(String key) {
		Object v = getAttributes().get(key);
		return v == null ? "" : v.toString();
	}

	public void setProperty(String key, Object value) {
		setAttribute(key, value == null ? "" : value.toString());
	}
}
