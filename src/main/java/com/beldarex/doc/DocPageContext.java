package com.beldarex.doc;

import com.hg.sql.Query;

/**
 * The variables of a document's expressions: its attributes, under their names.
 */
public class DocPageContext extends Query
{
	private DragData data;

	public DocPageContext(Query parent, DragData data)
	{
		super(parent);
		this.data = data;
		if (data != null)
			vars.putAll(data.attributes);
	}

	public DragData getDragData()
	{
		return data;
	}
}
