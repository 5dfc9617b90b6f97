package com.beldarex.doc;

/**
 * The field of an ellipse (a BaseShape of the type "ellipse").
 */
public class ArcShape extends FieldInstance {
	public ArcShape(Document2 editor, BaseShape ellipse) {
		super(editor, ellipse);
	}

	protected String getTypeName() {
		return "ellipse";
	}
}
