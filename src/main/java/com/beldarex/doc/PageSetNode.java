/*
 * A FieldInstance for the page-set level: it builds its row set from its PageSetData model,
 * duplicates itself by cloning that model and reports the type name "pageset".
 */
package com.beldarex.doc;

import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.alvotec.util.HgException;

/**
 * PageSet level instance
 */
public class PageSetNode extends FieldInstance
{
	public PageSetNode(Document2 session, NodeData data)
	{
		super(session, data);
	}

	public RowSet getRowSet(Connection2 con) throws HgException
	{
		return ((PageSetData)model).buildRowSet(con);
	}

	public PageSetNode(Document2 session, DragData document)
	{
		this(session, new NodeData(document));
	}

	protected FieldInstance duplicate()
	{
		return new PageSetNode(document, (NodeData)model.clone());
	}
	
	protected String getTypeName()
	{
		return "pageset";
	}
	
	/**
	 * After the base class has run, a child row with a missing or empty sql gets a from-clause
	 * that points at this node's source page row set.
	 */
	public void ensureSql(FieldInstance row)
	{
		super.ensureSql(row);
		Object sql = row.model.getProperty("sql");
		if (sql == null || sql.toString().length() == 0)
		{
			row.model.setProperty("sql", "from " + DocHelper.buildDotRef(document, ((NodeData) model).source, "pageRowSet", false));
		}
	}

	protected void attachView()
	{
		document.getPanel(3).showFor(this);
	}
}
