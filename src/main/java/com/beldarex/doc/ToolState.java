package com.beldarex.doc;

import java.awt.Cursor;

/**
 * The tool of the canvas: selecting, with the default cursor, or placing the fields that the
 * editor holds (Document2.clipboard) into what is clicked, such as a table cell.
 */
public class ToolState {
	public Cursor defaultCursor = Cursor.getDefaultCursor();
	private final Document2 editor;

	public ToolState(Document2 editor) {
		this.editor = editor;
	}

	/** Back to selecting: nothing is left to place. */
	public void reset() {
		editor.clipboard.clear();
	}
}
