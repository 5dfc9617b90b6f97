/*
 * Holds a list figure tagged "list" whose items come from itemsText, one "key=label" per line. Its
 * mode and itemsText travel through the attribute map like other figure properties, and prepare
 * turns the items into paragraphs.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * A dictionary list: items as "key=label" lines, shown as a box (mode "rect") or as content.
 */
public class ListElement extends Figure {
	public String mode;
	public String itemsText;

	public ListElement(DragData dragData) {
		super(dragData);
	}

	public ListElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "list";
		mode = "rect";
		itemsText = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new ListElement(dragData, getAttributes());
	}

	public Object clone() {
		return new ListElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		mode = MapUtil.getString(map, "mode", mode);
		itemsText = MapUtil.getString(map, "itemsText", itemsText);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("mode", mode);
		map.put("itemsText", itemsText);
		// Added last, so an entry of attributes named mode or itemsText overrides the field value
		// put just before it.
		map.putAll(attributes);
		return map;
	}

	/** Fills an empty list with one paragraph a label. */
	public void prepare() {
		// Builds the paragraphs at most once: a list that already has children, or has no items,
		// is left as it is.
		if (children.size() > 0 || itemsText.length() == 0)
			return;
		String[] items = itemsText.split("\n");
		for (int i = 0; i < items.length; i++) {
			// Only the part after the first '=' is shown: "m=Male" gives "Male" and "a=b=c" gives
			// "b=c". A line without '=' is shown whole.
			int k = items[i].indexOf('=');
			BlockElement block = new BlockElement(context);
			block.createText().setText(k >= 0 ? items[i].substring(k + 1) : items[i]);
			children.add(block);
		}
	}
}
