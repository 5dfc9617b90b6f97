/*
 * A named row-set definition made of a query, a connection name and a page size, which builds its
 * RowSet through its owning DragData and caches it. getRowSet reuses the cached set unless a reset
 * is asked for or none exists. setQuery, setConnection and reset clear the cache, so the next
 * getRowSet builds it again.
 */
package com.beldarex.doc;

import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.alvotec.util.HgException;

public class GroupNode
{
	public DragData document;
	public String name;
	private String query;
	private String connection;
	private String pageSize;
	private RowSet rowSet;

	public GroupNode(DragData document, String name, String query, String connection, String pageSize)
	{
		this.document = document;
		this.name = name;
		this.query = query;
		this.connection = connection;
		this.pageSize = pageSize;
	}
	
	public String toString()
	{
		return name;
	}
	
	/**
	 * aReset forces a rebuild even when a cached set exists, and the newly built set replaces the
	 * cache.
	 */
	public RowSet getRowSet(Connection2 con, boolean aReset) throws HgException
	{
		if (aReset || rowSet == null)
			rowSet = document.buildRowSet(con, query, connection, pageSize);
		return rowSet;
	}

	public void reset()
	{
		rowSet = null;
	}
	
	public RowSet getRowSet(Connection2 con) throws HgException
	{
		return getRowSet(con, false);
	}
	
	public String getQuery()
	{
		return query;
	}
	
	public String getConnection()
	{
		return connection;
	}
	
	public void setQuery(String query)
	{
		this.query = query;
		this.rowSet = null;
	}

	public void setConnection(String connection)
	{
		this.connection = connection;
		this.rowSet = null;
	}

	public void setPageSize(String pageSize)
	{
		this.pageSize = pageSize;
	}
	
	public String getPageSize()
	{
		return pageSize;
	}

}
