package com.beldarex.doc;

import com.alvotec.util.SysMgr;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComboBox;

/**
 * The connection of a row set: "" for none (the SQL then runs on the document's own data), one of
 * the document's connections, or one of the settings' (doc.dbConns); another name, such as a JNDI
 * name, may be typed.
 */
public class ConnectionChooser extends JComboBox {
	public ConnectionChooser(Document2 editor) {
		setEditable(true);
		addItem("");
		ArrayList names = new ArrayList();
		if (editor.getDragData() != null)
			names.addAll(editor.getDragData().connections.keySet());
		Collections.sort(names);
		String[] settings = SysMgr.getProperty("doc.dbConns", "").split(",");
		for (int i = 0; i < settings.length; i++)
			if (settings[i].length() > 0 && !names.contains(settings[i]))
				names.add(settings[i]);
		for (int i = 0; i < names.size(); i++)
			addItem(names.get(i));
	}
}
