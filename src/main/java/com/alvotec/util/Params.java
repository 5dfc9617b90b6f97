/*
 * Holds named parameters as QueryResult entries keyed by name, each tagged with a type code: 12
 * for strings, 9000 for a Row and 9001 for a RowSet. The typed setters and getters store and cast
 * values by those codes, and toXml() and fromXml() write and read the same codes in a <params>
 * element, so a parameter set can be serialized and rebuilt.
 */
package com.alvotec.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Parameters
 */
public class Params {
	/**
	 * Setting an existing name replaces its entry.
	 */
	public HashMap entries = new HashMap();

	public void setString(String name, String value) {
		entries.put(name, new QueryResult(name, 12, value));
	}

	public void setRow(String name, com.hg.data.Row value) {
		entries.put(name, new QueryResult(name, 9000, value));
	}

	public void setRowSet(String name, com.hg.data.RowSet value) {
		entries.put(name, new QueryResult(name, 9001, value));
	}

	public void remove(String name) {
		entries.remove(name);
	}

	public QueryResult getEntry(String name) {
		return (QueryResult) entries.get(name);
	}

	public String getString(String name) {
		QueryResult param = (QueryResult) entries.get(name);
		if (param != null) {
			// An entry stored under another type code fails this cast with ClassCastException.
			return (String) param.value;
		}
		// A missing name reads as "", so getInt() on it throws NumberFormatException.
		return "";
	}

	public int getInt(String name) {
		return Integer.parseInt(getString(name));
	}

	public com.hg.data.Row getRow(String name) {
		QueryResult param = (QueryResult) entries.get(name);
		if (param != null) {
			return (com.hg.data.Row) param.value;
		}
		return null;
	}

	public com.hg.data.RowSet getRowSet(String name) {
		QueryResult param = (QueryResult) entries.get(name);
		if (param != null) {
			return (RowSet) param.value;
		}
		return null;
	}

	/**
	 * Emits one <param> with name and type per entry, in HashMap order; a string becomes text, a
	 * row becomes <field> children with name, type and value text, and a rowset becomes a <fields>
	 * header of names and type codes followed by <rows> of <row> elements.
	 */
	protected Element toXml() throws HgException { // save
		Element e = DocumentHelper.createElement("params");

		Iterator keyIt = entries.keySet().iterator();
		while (keyIt.hasNext()) {
			QueryResult param = (QueryResult) entries.get(keyIt.next());

			Element xParam = DocumentHelper.createElement("param");
			xParam.addAttribute("name", param.name);

			if (param.type == 12) {
				xParam.addAttribute("type", "string");
				xParam.setText((String) param.value);
			} else if (param.type == 9000) {
				xParam.addAttribute("type", "row");
				com.hg.data.Row paramRow = (Row) param.value;
				for (int i = 0; i < paramRow.fieldSize(); i++) {
					com.hg.data.Field field = paramRow.fieldAt(i);
					Element xField = DocumentHelper.createElement("field");
					xField.addAttribute("name", field.name);
					// The numeric field type is written so that fromXml() can convert the text
					// back.
					xField.addAttribute("type", String.valueOf(field.type));
					xField.setText(paramRow.getString(field.name));
					xParam.add(xField);
				}
			} else if (param.type == 9001) {
				xParam.addAttribute("type", "rowset");
				com.hg.data.RowSet rowSet = (RowSet) param.value;

				Element xFields = DocumentHelper.createElement("fields");
				xParam.add(xFields);
				for (int i = 0; i < rowSet.fieldSize(); i++) {
					Element xField = DocumentHelper.createElement("field");
					com.hg.data.Field field = rowSet.fieldAt(i);
					Element nField = DocumentHelper.createElement("field");
					nField.addAttribute("name", field.name);
					nField.addAttribute("type", String.valueOf(field.type));
					xFields.add(nField);
				}

				Element xRows = DocumentHelper.createElement("rows");
				xParam.add(xRows);

				for (int i = 0; i < rowSet.size(); i++) {
					com.hg.data.Row row = rowSet.get(i);
					Element rRow = DocumentHelper.createElement("row");
					xRows.add(rRow);

					for (int j = 0; j < rowSet.fieldSize(); j++) {
						Element rField = DocumentHelper.createElement("field");
						com.hg.data.Field field = rowSet.fieldAt(j);
						Element dataField = DocumentHelper.createElement("field");
						dataField.addAttribute("name", field.name);
						// Row fields carry only name and text; their types come from the <fields>
						// header.
						dataField.setText(row.getString(field.name, ""));
						rRow.add(dataField);
					}
				}
			}
			e.add(xParam);
		}
		return e;
	}

	/**
	 * Replaces all entries with those parsed from text; entries is cleared first, so a parse error
	 * leaves it empty.
	 */
	public void fromXml(String text) throws HgException {
		entries.clear();
		try {
			Document doc = XmlUtil.parseText(text);
			Element root = doc.getRootElement();
			// The <params> element must be a direct child of the document root, as in the
			// XmlRequest format.
			java.util.Iterator it = root.elementIterator("params");
			// only the first <params> element is read
			if (it.hasNext()) {
				QueryResult param = null;
				Element e = (Element) it.next();
				java.util.Iterator pit = e.elementIterator("param");
				while (pit.hasNext()) {
					Element p = (Element) pit.next();
					if (p.attributeValue("type").equals("string")) {
						param = new QueryResult(p.attributeValue("name"),
								12, p.getText());
					} else if (p.attributeValue("type").equals("row")) {
						ArrayList array = new ArrayList();
						HashMap data = new HashMap();
						Iterator fitr = p.elementIterator("field");
						while (fitr.hasNext()) {
							Element f = (Element) fitr.next();
							com.hg.data.Field field = new com.hg.data.Field();
							field.name = f.attributeValue("name");
							// A missing or non-numeric type attribute throws
							// NumberFormatException, which is not wrapped.
							field.type = Integer.parseInt(f.attributeValue("type"));

							array.add(field);
							// The field's text and type code both go to RowConverter.convert, and
							// its result is stored under the field name.
							data.put(field.name, RowConverter.convert(f.getText(),
									field.type));
						}

						com.hg.data.Row row = new com.hg.data.Row(array);
						row.setData(data);

						param = new QueryResult(p.attributeValue("name"),
								9000, row);
					} else if (p.attributeValue("type").equals("rowset")) {
						ArrayList array = new ArrayList();
						Element xFields = p.element("fields");
						Iterator fitr = xFields.elementIterator("field");
						while (fitr.hasNext()) {
							Element f = (Element) fitr.next();
							com.hg.data.Field field = new com.hg.data.Field();
							field.name = f.attributeValue("name");
							field.type = Integer.parseInt(f.attributeValue("type"));
							array.add(field);
						}

						com.hg.data.RowSet rowSet = new com.hg.data.RowSet(array);
						Element xRows = p.element("rows");
						Iterator ritr = xRows.elementIterator("row");
						while (ritr.hasNext()) {
							Element xRow = (Element) ritr.next();
							com.hg.data.Row row = rowSet.add();
							// Types are matched by position: the i-th <field> of a row takes the
							// i-th type from the <fields> header, whatever its name, so a row with
							// more fields than the header throws IndexOutOfBoundsException.
							int i = 0;
							Iterator xitr = xRow.elementIterator("field");
							while (xitr.hasNext()) {
								Element xField = (Element) xitr.next();
								row.set(
										xField.attributeValue("name"),
										RowConverter.convert(xField.getText(),
												((com.hg.data.Field) array.get(i++)).type));
							}
						}

						param = new QueryResult(p.attributeValue("name"),
								9001, rowSet);
					}
					if (param != null) {
						entries.put(param.name, param);
					}
				}
			}
		} catch (DocumentException e) {
			// Only DocumentException is wrapped; runtime errors from missing elements or
			// attributes propagate unchanged.
			throw new HgException("XML文本格式错误", e);
		}
	}
}
