package com.beldarex.doc;

import java.util.HashMap;

/**
 * The rows of a cross table: its source query, whose rows are turned into columns by the table.
 */
public class CrossTableSource extends TableSource {
	public CrossTableSource(DragData dragData) {
		super(dragData);
	}

	public CrossTableSource(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "crosssrc";
	}

	protected Element2 createInstance(DragData dragData) {
		return new CrossTableSource(dragData, getAttributes());
	}

	public Object clone() {
		return new CrossTableSource(context, getAttributes());
	}
}
