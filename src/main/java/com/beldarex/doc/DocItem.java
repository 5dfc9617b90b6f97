package com.beldarex.doc;

/**
 * What the editor's commands act on: the selected item, whose properties the shape style toolbar
 * and the property sheet set, and whose value (an image's source, a text's text) they read.
 */
public interface DocItem {
	void setProperty(String key, Object value);

	String getValue();
}
