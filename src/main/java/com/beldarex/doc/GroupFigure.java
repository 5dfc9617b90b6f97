/*
 * Holds a group of figures with one extra setting, kind, beside the attributes that Figure keeps.
 * Copies made by clone and createInstance and the saved attribute map all pass through
 * getAttributes, so kind travels with them.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;

/**
 * A group of figures. Kind 3 is inline: its children take its place when it is expanded.
 */
public class GroupFigure extends Figure {
	public int kind;

	public GroupFigure(DragData dragData) {
		super(dragData);
	}

	public GroupFigure(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "group";
	}

	protected Element2 createInstance(DragData dragData) {
		return new GroupFigure(dragData, getAttributes());
	}

	public Object clone() {
		return new GroupFigure(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		// The current kind is passed as the fallback of the lookup.
		kind = MapUtil.getInt(map, "kind", kind);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("kind", String.valueOf(kind));
		// attributes is added last, so any of its entries with the same key replace the values put
		// above.
		map.putAll(attributes);
		return map;
	}
}
