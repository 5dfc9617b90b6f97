package com.hg.doc;

import com.beldarex.doc.FieldInstance;

import javax.swing.JComponent;

/**
 * A view of the document on the canvas that holds fields: the canvas itself (DocPane), or a field
 * that holds others, such as a table. The editor keeps the one that has the focus.
 */
public abstract class DocumentView extends JComponent {
	/** where a drop lands in the view */
	public static class DropInfo {
	}

	/** Makes the field the active one of this view. */
	public abstract void activate(FieldInstance field);

	/** Clears what the view holds: for the canvas, the selected element goes. */
	public abstract void clearContent();

	/** Clears what is selected in the view. */
	protected abstract void clearSelectedContent();

	/** Lays the view out again after a field in it changed its size. */
	public abstract void relayout();
}
