package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The menu of the image filters (ImageUtil.FILTERS), and none; an item's name is its filter.
 */
public class FilterPopup extends JPopupMenu {
	public FilterPopup(ActionListener listener) {
		add(item("", LocaleSettings.getString("doc.Filter.none"), listener));
		for (int i = 0; i < ImageUtil.FILTERS.length; i++)
			add(item(ImageUtil.FILTERS[i], LocaleSettings.getString("doc.Filter." + ImageUtil.FILTERS[i]), listener));
	}

	private static JMenuItem item(String name, String text, ActionListener listener) {
		JMenuItem item = new JMenuItem(text);
		item.setName(name);
		item.addActionListener(listener);
		return item;
	}
}
