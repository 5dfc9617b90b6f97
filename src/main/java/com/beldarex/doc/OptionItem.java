/*
 * A mutable option entry with a label, key, value, input type and newline-separated items, plus
 * helpers for display text, the submitted value and map encoding.
 */
package com.beldarex.doc;

import com.alvotec.util.XmlUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * 选项项
 */
public class OptionItem {
	public String label = "", value = "";
	public String key = "", type = "text", items = "";
	public String hint = "";

	public OptionItem(String label, String key) {
		this(label, key, "");
	}

	public OptionItem(String label, String key, String value) {
		this.label = label;
		this.key = key;
		this.value = value;
	}

	public OptionItem() {
	}

	public String toString() {
		// With label "Size" and value "L" this gives "Size [L]"; an empty value, or one equal to
		// the label, shows the label alone.
		return value.length() > 0 && !value.equals(label) ? new StringBuffer(String.valueOf(label)).append(" [").append(value).append("]").toString()
				: label;
	}

	public String getSubmitValue() {
		return value.length() > 0 ? value : label;
	}

	public OptionItem copy() {
		OptionItem so = new OptionItem(label, key, value);
		so.type = type;
		so.items = items;
		return so;
	}

	static public String encodeMap(Map items) {
		// Keys and values must be Strings. Each entry becomes key=encoded value, entries are
		// joined by newlines, and an empty map gives an empty string.
		StringBuffer b = new StringBuffer();
		for (Iterator it = items.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (b.length() > 0)
				b.append('\n');
			b.append(key).append("=");
			b.append(XmlUtil.attEncode((String) items.get(key)));
		}
		return b.toString();
	}

	public void normalizeItems() {
		if (items.length() > 0 && (type.equals("list") || type.equals("radio") || type.equals("combo") || type.equals("select")
				|| type.equals("check"))) {
			String[] opts = items.split("\n");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < opts.length; i++) {
				// A comma at index 0 is kept, so "a,1" becomes "a" but ",x" stays whole.
				if (opts[i].indexOf(',') > 0)
					opts[i] = opts[i].substring(0, opts[i].indexOf(','));
				if (i > 0)
					sb.append('\n');
				sb.append(opts[i]);
			}
			items = sb.toString();
		}
	}
}
