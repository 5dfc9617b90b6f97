package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;

import java.util.HashMap;

/**
 * The rows of a table: its source query, run through the document session.
 */
public class TableSource extends NodeData {
	public TableSource(DragData dragData) {
		super(dragData);
	}

	public TableSource(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "tablesrc";
	}

	protected Element2 createInstance(DragData dragData) {
		return new TableSource(dragData, getAttributes());
	}

	public Object clone() {
		return new TableSource(context, getAttributes());
	}

	/** The rows of the source query, through the connection's document session. */
	public RowSet query(Connection2 conn) throws HgException {
		return DocTemplate.queryRows(conn, source);
	}
}
