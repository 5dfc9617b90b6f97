package com.beldarex.doc;

import com.alvotec.util.RowConverter;
import com.alvotec.util.SysMgr;
import com.hg.sql.Connection2;

/**
 * The document work that a SQL connection does while a template is filled: the template whose
 * variables the expressions read (the context), the document that expanded elements belong to (the
 * target) and the block of the expressions (a DocPageContext over the context). It is kept in the
 * connection's properties from attach to detach.
 */
public class DocSession {
	private static final String KEY = "$DOC_SESSION$";

	private DragData context;
	private DragData target;
	private DocPageContext variables;

	private DocSession(DragData context, DragData target) {
		this.context = context;
		this.target = target;
		this.variables = new DocPageContext(null, context);
	}

	/** Gives conn a new session, in place of the one it had. */
	public static DocSession attach(Connection2 conn, DragData context, DragData target) {
		DocSession session = new DocSession(context, target);
		conn.properties.put(KEY, session);
		return session;
	}

	public static void detach(Connection2 conn) {
		conn.properties.remove(KEY);
	}

	/** The session of conn, or null when it has none. */
	public static DocSession getSession(Connection2 conn) {
		return (DocSession) conn.properties.get(KEY);
	}

	/** The document that elements expanded on conn belong to; a new one when conn has no session. */
	public static DragData createContext(Connection2 conn) {
		DocSession session = conn == null ? null : getSession(conn);
		return session != null ? session.target : new DragData();
	}

	/** The most rows that a query of a template keeps (setting doc.maxRows); 0 for no limit. */
	public static int getMaxRows() {
		return RowConverter.toInt(SysMgr.getProperty("doc.maxRows", "0"), 0);
	}

	public DragData getContext() {
		return context;
	}

	public DocPageContext getVariables() {
		return variables;
	}
}
