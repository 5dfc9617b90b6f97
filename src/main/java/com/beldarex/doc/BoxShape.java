package com.beldarex.doc;

/**
 * The field of a box: a plain figure, or a rectangle shape.
 */
public class BoxShape extends FieldInstance {
	public BoxShape(Document2 editor, Figure box) {
		super(editor, box);
	}

	protected String getTypeName() {
		return "rect";
	}
}
