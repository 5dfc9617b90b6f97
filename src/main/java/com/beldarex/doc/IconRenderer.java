package com.beldarex.doc;

import javax.swing.Icon;

/**
 * A list of a toolbar whose items are drawn as icons: the icon of an item.
 */
public interface IconRenderer {
	Icon renderIcon(Object item);
}
