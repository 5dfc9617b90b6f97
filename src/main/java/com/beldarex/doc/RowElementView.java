package com.beldarex.doc;

/**
 * The field of a table cell (RowElement). Its detail panel is the fifth.
 */
public class RowElementView extends FieldInstance {
	public RowElementView(Document2 editor, RowElement cell) {
		super(editor, cell);
	}

	protected String getTypeName() {
		return "cell";
	}

	protected void attachView() {
		document.getPanel(4).showFor(this);
	}
}
