package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.hg.sql.Connection2;

import java.util.HashMap;

/**
 * A block shown only when its condition holds; shown as content or as a box (mode).
 */
public class DocModelHolder extends Figure {
	public String mode;
	public String condition;

	public DocModelHolder(DragData dragData) {
		super(dragData);
	}

	public DocModelHolder(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "if";
		mode = "content";
		condition = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new DocModelHolder(dragData, getAttributes());
	}

	public Object clone() {
		return new DocModelHolder(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		mode = MapUtil.getString(map, "mode", mode);
		condition = MapUtil.getString(map, "condition", condition);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("mode", mode);
		map.put("condition", condition);
		map.putAll(attributes);
		return map;
	}

	/** Expands to nothing when the condition, with its ${...} and {%...%} filled in, doesn't hold. */
	public Element2 expand(Connection2 conn) throws HgException {
		DocModelHolder holder = (DocModelHolder) createInstance(DocSession.createContext(conn));
		resolveParams(conn, holder);
		if (!DocTemplate.evaluateCondition(conn, holder.condition.trim()))
			return null;
		expandChildren(conn, holder);
		return holder;
	}
}
