/*
 * A document field for a cross table built from a CrossTableSource. queryRowSet runs the model's
 * query on the given connection, and refresh opens document panel 2 for this item instead of
 * rebuilding anything itself.
 */
package com.beldarex.doc;

import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.alvotec.util.HgException;

/**
 * 交叉表项
 */
public class CrossTableItem extends FieldInstance {
	public CrossTableItem(Document2 doc, CrossTableSource sr) {
		super(doc, sr);
	}

	public RowSet queryRowSet(Connection2 conn) throws HgException {
		return ((TableSource) model).query(conn);
	}

	public CrossTableItem(Document2 doc, DragData data) {
		this(doc, new CrossTableSource(data));
	}

	protected FieldInstance duplicate() {
		return new CrossTableItem(document, (CrossTableSource) model.clone());
	}

	protected String getTypeName() {
		return "crosstable";
	}

	protected void refresh() {
		document.getPanel(2).showFor(this);
	}
}
