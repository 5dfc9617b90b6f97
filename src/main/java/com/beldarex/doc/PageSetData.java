package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;

import java.util.HashMap;

/**
 * A row set that pages of the document are made from: one page set for each row of its query.
 */
public class PageSetData extends NodeData {
	public PageSetData(DragData dragData) {
		super(dragData);
	}

	public PageSetData(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "pageset";
	}

	protected Element2 createInstance(DragData dragData) {
		return new PageSetData(dragData, getAttributes());
	}

	public Object clone() {
		return new PageSetData(context, getAttributes());
	}

	/** The rows of the source query, through the connection's document session. */
	public RowSet buildRowSet(Connection2 conn) throws HgException {
		return DocTemplate.queryRows(conn, source);
	}
}
