package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * An entity: a document of its own placed in a document, as a figure (a thumbnail's page, a
 * sub-document). ref is the name that the editor knows it by (Document2.entities), entityId the id
 * of its figure on the page; dragData is its document, sourceText the source it is made from and
 * data what parsing the source gave, parsedText that as text.
 */
public class EntityData extends Figure {
	public DragData dragData;
	public Object data;
	public String ref, entityId, sourceText, parsedText;

	public EntityData(DragData dragData) {
		super(dragData);
	}

	public EntityData(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "entity";
		sourceText = "";
		parsedText = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new EntityData(dragData, getAttributes());
	}

	public Object clone() {
		return new EntityData(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		ref = MapUtil.getString(map, "ref", ref);
		entityId = MapUtil.getString(map, "entityId", entityId);
		sourceText = MapUtil.getString(map, "source", sourceText);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("ref", ref);
		map.put("entityId", entityId);
		map.put("source", sourceText);
		map.putAll(attributes);
		return map;
	}

	/**
	 * Reads "key=value" lines (OptionItem.encodeMap) into the map, each value's entities and
	 * character references decoded; the key may be empty, a line without "=" is skipped.
	 */
	public static void decodeInto(Map map, String text) {
		if (text == null)
			return;
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int k = lines[i].indexOf('=');
			if (k >= 0)
				map.put(lines[i].substring(0, k), com.alvotec.util.XmlUtil.attDecode(lines[i].substring(k + 1)));
		}
	}
}
