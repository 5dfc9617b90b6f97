package com.alvotec.util;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.xml.sax.XMLReader;

/**
 * dom4j helpers. When clsXmlReader names a SAX XMLReader class, the readers are built on it.
 */
public class XmlUtil {
	public static Class clsXmlReader = null;

	public static SAXReader createSAXReader() {
		if (clsXmlReader != null) {
			try {
				return new SAXReader((XMLReader) clsXmlReader.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				// not usable here: the default reader
			}
		}
		return new SAXReader();
	}

	public static Document parseText(String text) throws DocumentException {
		return createSAXReader().read(new StringReader(text));
	}

	/**
	 * A dom4j Document as it is; a dom4j Element in a new document (a copy); a W3C DOM document;
	 * any other value read as XML text.
	 */
	public static Document fromObj(Object obj) throws DocumentException {
		if (obj instanceof Document) return (Document) obj;
		if (obj instanceof Element) return DocumentHelper.createDocument(((Element) obj).createCopy());
		if (obj instanceof org.w3c.dom.Document) return new DOMReader().read((org.w3c.dom.Document) obj);
		return parseText(String.valueOf(obj));
	}

	/** Text for an XML attribute value: &amp; &lt; &gt; &quot; and line breaks escaped. */
	public static String attEncode(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The reverse of attEncode: the entities amp, lt, gt, quot and apos, and character references
	 * (&#10; &#x41;), become their characters; an unknown one stays as it is.
	 */
	public static String attDecode(String s) {
		if (s == null || s.indexOf('&') < 0) return s == null ? "" : s;
		StringBuffer sb = new StringBuffer(s.length());
		String[][] entities = { { "&amp;", "&" }, { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" } };
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			if (end < 0) {
				sb.append(c);
				continue;
			}
			String ref = s.substring(i, end + 1);
			String value = null;
			for (int k = 0; k < entities.length && value == null; k++)
				if (entities[k][0].equals(ref)) value = entities[k][1];
			if (value == null && ref.startsWith("&#")) {
				try {
					int code = ref.startsWith("&#x") ? Integer.parseInt(ref.substring(3, ref.length() - 1), 16)
							: Integer.parseInt(ref.substring(2, ref.length() - 1));
					value = String.valueOf((char) code);
				} catch (NumberFormatException e) {
				}
			}
			if (value == null) {
				sb.append(c);
				continue;
			}
			sb.append(value);
			i = end;
		}
		return sb.toString();
	}
}
