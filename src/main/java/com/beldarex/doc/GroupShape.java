package com.beldarex.doc;

/**
 * The field of a group of figures (GroupFigure), moved and sized as one.
 */
public class GroupShape extends FieldInstance {
	public GroupShape(Document2 editor, GroupFigure group) {
		super(editor, group);
	}

	protected String getTypeName() {
		return "group";
	}
}
