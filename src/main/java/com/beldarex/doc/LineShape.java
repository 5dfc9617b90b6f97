package com.beldarex.doc;

/**
 * The field of a line (a BaseShape of the type "line"): the line runs from corner to corner of its
 * box, so it has no sides to choose.
 */
public class LineShape extends FieldInstance {
	public LineShape(Document2 editor, BaseShape line) {
		super(editor, line);
	}

	protected String getTypeName() {
		return "line";
	}
}
