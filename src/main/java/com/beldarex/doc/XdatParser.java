package com.beldarex.doc;

import com.alvotec.util.XmlUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Reads the values of a form saved as XDATA, e.g.
 * &lt;xdata&gt;&lt;row&gt;&lt;name&gt;Li&lt;/name&gt;&lt;/row&gt;&lt;/xdata&gt;, into a map of
 * field name to text. Only the first row is read; without a row, the root's children are the
 * fields. Attributes of the row count as fields too.
 */
public class XdatParser {
	public static HashMap parse(String xml) throws DocumentException {
		HashMap values = new HashMap();
		Element row = XmlUtil.parseText(xml).getRootElement();
		if (row.getName().equals("xdata") && row.element("row") != null)
			row = row.element("row");
		for (Iterator it = row.attributeIterator(); it.hasNext();) {
			Attribute att = (Attribute) it.next();
			values.put(att.getName(), att.getValue());
		}
		for (Iterator it = row.elementIterator(); it.hasNext();) {
			Element field = (Element) it.next();
			values.put(field.getName(), field.getText());
		}
		return values;
	}
}
