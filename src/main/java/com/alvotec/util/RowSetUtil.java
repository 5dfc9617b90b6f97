package com.alvotec.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Row sets written as text. Three forms are read:
 * <ul>
 * <li>CSV: the first line holds the field names, each further line a row (the form toText
 * writes);</li>
 * <li>XML: each child of the root element is a row, its attributes and child elements the
 * fields, e.g. &lt;xdata&gt;&lt;row name="a"&gt;&lt;age&gt;3&lt;/age&gt;&lt;/row&gt;&lt;/xdata&gt;;</li>
 * <li>JSON: an array of objects (or one object), one row each.</li>
 * </ul>
 * Fields are text (VARCHAR), in the order they are first met. Unreadable XML or JSON throws
 * IllegalArgumentException.
 */
public class RowSetUtil {
	public static RowSet parseRowSet(String text) {
		text = text.trim();
		if (text.startsWith("<")) {
			try {
				return fromXml(XmlUtil.parseText(text).getRootElement(), new ArrayList());
			} catch (DocumentException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		ArrayList fields = new ArrayList();
		RowSet rs = new RowSet(fields);
		if (text.startsWith("[") || text.startsWith("{")) {
			List items;
			try {
				items = JsonParser.parse(text);
			} catch (HgException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			for (int i = 0; i < items.size(); i++) {
				Row row = rs.add();
				Map item = (Map) items.get(i);
				for (Iterator it = item.keySet().iterator(); it.hasNext();) {
					String name = String.valueOf(it.next());
					set(fields, row, name, item.get(name));
				}
			}
			return rs;
		}
		List lines = Base64Codec.parseCsv(text);
		for (int i = 0; i < lines.size(); i++) {
			List cells = (List) lines.get(i);
			if (cells.size() == 0) continue;
			Row row = i == 0 ? null : rs.add();
			for (int j = 0; j < cells.size(); j++) {
				if (row == null) fields.add(new Field((String) cells.get(j)));
				else if (j < rs.fieldSize()) row.set(j, cells.get(j));
			}
		}
		return rs;
	}

	private static RowSet fromXml(Element root, ArrayList fields) {
		RowSet rs = new RowSet(fields);
		for (Iterator it = root.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			Row row = rs.add();
			for (Iterator a = e.attributeIterator(); a.hasNext();) {
				Attribute att = (Attribute) a.next();
				set(fields, row, att.getName(), att.getValue());
			}
			for (Iterator c = e.elementIterator(); c.hasNext();) {
				Element child = (Element) c.next();
				set(fields, row, child.getName(), child.getText());
			}
		}
		return rs;
	}

	/** The set keeps the list it was made with, so a field added to it belongs to the set. */
	private static void set(ArrayList fields, Row row, String name, Object value) {
		if (row.getField(name) == null) fields.add(new Field(name));
		row.set(name, value == null ? "" : RowConverter.toText(value));
	}

	/** Option lines "value,label" (split at the first comma; a line alone is both). */
	public static RowSet parseItems(String text) {
		ArrayList fields = new ArrayList();
		fields.add(new Field("VALUE"));
		fields.add(new Field("LABEL"));
		RowSet rs = new RowSet(fields);
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) continue;
			int k = line.indexOf(',');
			Row row = rs.add();
			row.set(0, k >= 0 ? line.substring(0, k) : line);
			row.set(1, k >= 0 ? line.substring(k + 1) : line);
		}
		return rs;
	}

	/** The CSV form: a line of field names, then a line per row. */
	public static String toText(RowSet rs) {
		StringBuffer sb = new StringBuffer();
		String[] cells = new String[rs.fieldSize()];
		for (int j = 0; j < cells.length; j++) cells[j] = rs.fieldAt(j).name;
		sb.append(Base64Codec.toCsvLine(cells));
		for (int i = 0; i < rs.size(); i++) {
			Row row = rs.get(i);
			for (int j = 0; j < cells.length; j++) cells[j] = RowConverter.toText(row.get(j));
			sb.append('\n').append(Base64Codec.toCsvLine(cells));
		}
		return sb.toString();
	}
}
