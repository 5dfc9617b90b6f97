package com.beldarex.doc;

import com.hg.sql.Connection2;
import com.hg.vdb.ConnectionProvider;

import java.sql.Connection;

/**
 * Gives the SQL engine the JDBC connections that a document names.
 */
public class DocVarResolver implements ConnectionProvider
{
	private Connection2 conn;
	private DragData context;

	public DocVarResolver(Connection2 conn, DragData context)
	{
		this.conn = conn;
		this.context = context;
	}

	public Connection getConnection(String name)
	{
		// TODO #15: the document's named connections (DocDatabase)
		return null;
	}

	public void close()
	{
	}
}
