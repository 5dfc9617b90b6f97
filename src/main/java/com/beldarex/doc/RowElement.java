package com.beldarex.doc;

import java.util.HashMap;

/**
 * A table cell. Its place in the grid is row and col, with rowSpan and colSpan; a cell made from
 * another figure shares that figure's content.
 */
public class RowElement extends Figure {
	/** The anchor cell of the merged block that covers this cell; set while a table is written. */
	public RowElement mergedInto;

	private Figure content;

	public RowElement(DragData dragData) {
		super(dragData);
	}

	public RowElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	/** A cell with the figure's attributes and content. */
	public RowElement(Figure content) {
		super(content.context, content.getAttributes());
		setContent(content);
	}

	protected void initName() {
		super.initName();
		tag = "cell";
	}

	protected Element2 createInstance(DragData dragData) {
		return new RowElement(dragData, getAttributes());
	}

	public Object clone() {
		return new RowElement(context, getAttributes());
	}

	/** Makes the figure the cell's content, sharing its children. */
	public void setContent(Figure content) {
		this.content = content;
		children = content.children;
	}

	/** The figure the cell was made from, else the cell itself. */
	public Figure getContent() {
		return content != null ? content : this;
	}
}
