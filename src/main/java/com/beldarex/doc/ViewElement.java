package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * A view of another document or data, shown as content, text, a group or a box (mode).
 */
public class ViewElement extends Figure {
	public String mode;

	public ViewElement(DragData dragData) {
		super(dragData);
	}

	public ViewElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "view";
		mode = "rect";
	}

	protected Element2 createInstance(DragData dragData) {
		return new ViewElement(dragData, getAttributes());
	}

	public Object clone() {
		return new ViewElement(context, getAttributes());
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

	/**
	 * Reads "key=value" lines, as OptionItem.encodeMap writes them, into map; the values are
	 * attribute-decoded.
	 */
	public static void parseParams(HashMap map, String text) {
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int k = lines[i].indexOf('=');
			if (k > 0)
				map.put(lines[i].substring(0, k), attDecode(lines[i].substring(k + 1)));
		}
	}

	private static String attDecode(String s) {
		return s.replace("&#10;", "\n").replace("&#13;", "\r").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&");
	}
}
