package com.report.swing;

import javax.swing.JTextArea;

/**
 * A text area that wraps at words, with the edit popup menu.
 */
public class TextEditor extends JTextArea {
	public TextEditor() {
		setLineWrap(true);
		setWrapStyleWord(true);
		ComponentHelper.initTextField(this);
	}
}
