package com.hg.stub;

import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.vdb.ConnectionPool;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.HashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the hg SQL server, which is not in this tree: the HTTP service that
 * com.hg.jdbc.HttpConnection talks to. It runs on the JDK's HttpServer at 127.0.0.1, and runs
 * each command on a real session (Connection2) of this project's engine, opened by
 * ConnectionPool on the database the client names. The commands, as parameters of the URL or of
 * a POST's body:
 * <pre>
 * cmd=conn&amp;inst=DB&amp;user=U&amp;pass=P   opens a session; the answer's connid names it
 * cmd=execute&amp;connid=ID&amp;sql=S      runs a script: its row set, or its count or value
 * cmd=query&amp;connid=ID&amp;sql=S        runs a query: its row set
 * cmd=ok&amp;connid=ID                 "true" while the session is open, else "false"
 * cmd=close&amp;connid=ID              closes the session
 * </pre>
 * The answer is XML: &lt;response success="true"&gt;&lt;result dataType="rowset|string"&gt;..., or
 * success="false" with &lt;error&gt; (the message) and &lt;cause&gt; (the stack trace).
 * Start: java com.hg.stub.HgSqlServer, on the port of the setting hgsql.port (default 9710).
 */
public class HgSqlServer implements HttpHandler {
	private HttpServer server;
	/** The open sessions by id */
	private HashMap sessions = new HashMap();

	/** Serves on the port, 0 for a free one */
	public HgSqlServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}
	public int getPort() {
		return server.getAddress().getPort();
	}
	public void stop() {
		server.stop(0);
	}
	public static void main(String[] args) throws IOException {
		HgSqlServer s = new HgSqlServer(Integer.getInteger("hgsql.port", 9710).intValue());
		System.out.println("hg SQL server stand-in at http://127.0.0.1:" + s.getPort());
	}

	public void handle(HttpExchange ex) throws IOException {
		HashMap args = new HashMap();
		String query = ex.getRequestURI().getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) args.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		Element root = DocumentHelper.createElement("response");
		try {
			answer((String)args.get("cmd"), args, root);
			root.addAttribute("success", "true");
		} catch (Exception e) {
			root.clearContent();
			root.addAttribute("success", "false");
			root.addElement("error").setText(String.valueOf(e.getMessage()));
			root.addElement("cause").setText(HgException.getStackTraceMsg(e));
		}
		byte[] body = DocumentHelper.createDocument(root).asXML().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private void answer(String cmd, HashMap args, Element root) throws HgException {
		if ("conn".equals(cmd)) {
			Connection2 conn = ConnectionPool.getInstance().getConnection((String)args.get("inst"), (String)args.get("user"),
					(String)args.get("pass"));
			sessions.put(conn.id, conn);
			root.addAttribute("connid", conn.id);
			result(root, "");
			return;
		}
		Connection2 conn = (Connection2)sessions.get(args.get("connid"));
		if ("ok".equals(cmd)) {
			result(root, String.valueOf(conn != null));
			return;
		}
		if (conn == null) throw new HgException("会话不存在: " + args.get("connid"));
		if ("execute".equals(cmd)) result(root, conn.execute((String)args.get("sql")));
		else if ("query".equals(cmd)) result(root, conn.executeQuery((String)args.get("sql")));
		else if ("close".equals(cmd)) {
			sessions.remove(conn.id);
			conn.close();
			result(root, "");
		} else throw new HgException("未知命令: " + cmd);
	}

	private static void result(Element root, Object value) {
		Element result = root.addElement("result");
		if (!(value instanceof RowSet)) {
			result.addAttribute("dataType", "string").setText(RowConverter.toText(value));
			return;
		}
		RowSet rs = (RowSet)value;
		result.addAttribute("dataType", "rowset");
		Element fields = result.addElement("fields");
		for (int i = 0; i < rs.fieldSize(); i++) {
			fields.addElement("field").addAttribute("name", rs.fieldAt(i).name).addAttribute("type", typeName(rs.fieldAt(i).type));
		}
		Element rows = result.addElement("rows");
		for (int i = 0; i < rs.size(); i++) {
			Element row = rows.addElement("row");
			for (int j = 0; j < rs.fieldSize(); j++) row.addElement("v").setText(RowConverter.toText(rs.get(i).get(j)));
		}
	}
	/** The type names the client reads: BIGINT for whole numbers, DOUBLE for the others; else the JDBC name */
	private static String typeName(int type) {
		switch (type) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return "BIGINT";
		case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL: return "DOUBLE";
		}
		try {return JDBCType.valueOf(type).getName();} catch (IllegalArgumentException e) {return "VARCHAR";}
	}
}
