package com.beldarex.doc;

import com.report.swing.TextEditor;

/**
 * A text of several lines, in which brackets and quotes are closed as they are typed.
 */
public class TextAreaField extends TextEditor {
	public TextAreaField(Document2 editor) {
		setLineWrap(true);
		BracketPairKeyListener.install(editor, this);
	}
}
