package com.report.swing;

import javax.swing.JEditorPane;
import javax.swing.text.JTextComponent;

/**
 * The shared setup of text components: the edit popup menu, and for an HTML pane the font of the
 * look and feel.
 */
public class ComponentHelper {
	public static void initTextField(JTextComponent field) {
		EditPopupMenu.install(field);
	}

	public static void setupPane(JEditorPane pane) {
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		initTextField(pane);
	}
}
