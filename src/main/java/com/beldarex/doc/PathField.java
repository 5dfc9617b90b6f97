package com.beldarex.doc;

/**
 * The field of a path (PathElement), filled or stroked; its value is the path data.
 */
public class PathField extends FieldInstance {
	public PathField(Document2 editor, PathElement path) {
		super(editor, path);
	}

	protected String getTypeName() {
		return "path";
	}

	public String getValue() {
		return ((PathElement) model).pathData;
	}
}
