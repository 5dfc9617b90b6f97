package com.beldarex.doc;

import com.alvotec.util.SysMgr;
import com.hg.sql.Connection2;
import com.hg.sql.Query;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * What a connection is filling: the template (context), whose parameters and rows the expressions
 * read, and the document being made (result).
 */
public class DocSession
{
	private static final Map sessions = new WeakHashMap();

	private DragData context;
	private DragData result;

	private DocSession(DragData context, DragData result)
	{
		this.context = context;
		this.result = result;
	}

	public static void attach(Connection2 conn, DragData context, DragData result)
	{
		synchronized (sessions)
		{
			sessions.put(conn, new DocSession(context, result));
		}
	}

	public static void detach(Connection2 conn)
	{
		synchronized (sessions)
		{
			sessions.remove(conn);
		}
	}

	/** The connection's session, or null when it fills nothing. */
	public static DocSession getSession(Connection2 conn)
	{
		synchronized (sessions)
		{
			return (DocSession)sessions.get(conn);
		}
	}

	/** The document that expanded elements belong to: the one being made, else a new one. */
	public static DragData createContext(Connection2 conn)
	{
		DocSession session = conn == null ? null : getSession(conn);
		return session != null ? session.result : new DragData();
	}

	public DragData getContext()
	{
		return context;
	}

	/** The variables of SQL expressions: the template's page fields and parameters. */
	public Query getVariables()
	{
		return new DocPageContext(null, context);
	}

	/** The most rows a query of a document gives (doc.maxRows); 0 for no limit. */
	public static int getMaxRows()
	{
		return com.alvotec.util.RowConverter.toInt(SysMgr.getProperty("doc.maxRows", "0"), 0);
	}
}
