/*
 * Talks to a database server over HTTP. The constructor builds the base URL and opens a session,
 * whose id connId is added to every later request. Each command goes through sendCommand, which
 * posts the arguments, parses the XML reply into a ServiceResponse and throws HgSqlException on
 * failure. A Timer calls keepAlive, which reopens the session when the server answers false, and
 * close cancels that timer before ending the session.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.HgSqlException;
import com.alvotec.util.QueryResult;
import com.alvotec.util.RowConverter;
import com.alvotec.util.ServiceResponse;
import com.alvotec.util.XmlUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class HttpConnection extends ConnectionBase {
	private String baseUrl = "";
	public HttpConnection(String h, int p, String i, String u, String pass) throws SQLException {
		host = h; port = p; instance = i; user = u; password = pass;
		url = new StringBuffer("jdbc:hg:http:@").append(host).append(":").append(port).toString();
		if (host.indexOf("/") > 0) baseUrl = new StringBuffer("http://").append(host.substring(0, host.indexOf("/"))).append(":").append(port).append(host.substring(host.indexOf("/"))).toString();			
		else baseUrl = new StringBuffer("http://").append(host).append(":").append(port).toString();
		
		openSession();
	}
	private synchronized void openSession() throws SQLException {
		HashMap map = new HashMap();
		map.put("inst", instance); map.put("user", user); map.put("pass", password);
		ServiceResponse res = this.sendCommand("conn", map);
		connId = res.getString("connid");
		// Cancelling the old timer keeps a single keep-alive task when keepAlive reopens the
		// session. The first ping runs at once, since the delay is 0.
		if (timer != null) timer.cancel();
		// ping the server every ten minutes so the session stays open
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {keepAlive();}
		}, 0, 60000*10);
	}
	public QueryResult execute(String sql) throws SQLException {
		HashMap map = new HashMap(); map.put("sql", sql);
		QueryResult qr = this.sendCommand("execute", map).getQueryResult("result");	
		// 9001: the result is a row set
		if (qr.type == 9001) return new QueryResult("result", 9001, new RowSetCursor(this, (RowSet)qr.value));
		else return qr;
	}	
	/**
	 * Swallows every exception so a failed ping never escapes into the timer thread, where an
	 * uncaught exception would stop the Timer for good. openSession is re-entered under the same
	 * lock and replaces connId.
	 */
	final synchronized void keepAlive() {
		try {
			ServiceResponse res = sendCommand("ok", null);
			if (res.getString("result").equals("false")) openSession();
		} catch (Exception e) {}
	}
	public ResultSet executeQuery(String sql) throws SQLException {
		HashMap map = new HashMap(); map.put("sql", sql);
		ServiceResponse res = sendCommand("query", map);
		return new RowSetCursor(this, (RowSet)res.get("result"));
	}	
	public String getInfo(String i) throws SQLException {return "";}
	public void close() throws SQLException {
		if (closed) return;
		// The timer is cancelled first so no ping runs during or after the close. If the server
		// refuses, the exception is thrown and closed stays false.
		if (timer != null) {timer.cancel(); timer = null;}
		ServiceResponse res = sendCommand("close", null);
		if (res.success)	{closed = true; connId = null;}
		else throw new HgSqlException(res.errorMessage, res.cause);
	}	
	private ServiceResponse sendCommand(String cmd, HashMap args) throws HgSqlException {
		StringBuffer buf = new StringBuffer(baseUrl); buf.append("?format=xml&cmd=").append(cmd);
		// connId is still null for the first "conn" command, so that request carries no session
		// id.
		if (connId != null) buf.append("&connid=").append(connId);
		try {
			// the arguments, the password among them, go in the body of a POST, not in the URL
			StringBuffer body = new StringBuffer();
			if (args != null) for (String key : (Set<String>)args.keySet()) {
				// Each pair is prefixed with "&", so inst=a and user=b give "&inst=a&user=b", in
				// the HashMap's iteration order. Values are UTF-8 URL-encoded.
				body.append("&").append(key).append("=").append(urlEncode((String)args.get(key)));		
			}
			HttpURLConnection conn = (HttpURLConnection)(new URL(buf.toString()).openConnection());
			ServiceResponse res;
			try {
				conn.setDoOutput(true);
				conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
				res = parseResponse(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
			// A failure reply becomes HgSqlException with the server's error and cause. Any other
			// exception, such as an I/O error, is wrapped with its message and stack trace text.
			if (res.success) return res; else throw new HgSqlException(res.errorMessage, res.cause);
		} catch (HgSqlException e) {throw e;
		} catch (Exception e) {throw new HgSqlException(e.getMessage(), HgException.getStackTraceMsg(e));}
	}
	private ServiceResponse parseResponse(InputStream in) throws Exception {
		SAXReader reader = XmlUtil.createSAXReader();
		Document doc = reader.read(in);
		ServiceResponse res = new ServiceResponse();
		Element root = doc.getRootElement(); 
		// A missing success attribute gives Boolean.valueOf(null), which is false, so the reply is
		// read as a failure.
		res.success = Boolean.valueOf(root.attributeValue("success"));
		if (root.attribute("connid") != null) res.put("connid", root.attributeValue("connid"));
		if (res.success) {
			Element result = root.element("result");
			if (!result.attributeValue("dataType").equals("rowset")) res.put("result", result.getText());
			else {
				ArrayList fs = new ArrayList();
				Element fields = result.element("fields");
				String typeName = "";
				for (Iterator j = fields.elementIterator("field"); j.hasNext();) {
					Element e = (Element)j.next();
					Field f = new Field();
					f.name = e.attributeValue("name"); 
					typeName = e.attributeValue("type");
					// Only BIGINT and DOUBLE keep their type; every other server type is read as
					// VARCHAR.
					if (typeName.equals("BIGINT")) f.type = java.sql.Types.BIGINT;
					else if (typeName.equals("DOUBLE")) f.type = java.sql.Types.DOUBLE;
					else f.type = java.sql.Types.VARCHAR;					
					fs.add(f);
				}
				RowSet rs = new RowSet(fs); int i = 0;
				for (Iterator j = result.element("rows").elementIterator("row"); j.hasNext();) {
					Element e = (Element)j.next(); 
					Row r = rs.add(); i = 0;
					// Cells are matched to fields by position, so the k-th child of a row is
					// converted with the k-th field's type and stored in column k.
					for (Iterator k = e.elementIterator(); k.hasNext();) {
						Element n = (Element)k.next();
						Field f = (Field)fs.get(i++);				
						r.set(i - 1, RowConverter.convert(n.getText(), f.type));
					}
				}
				res.put("result", rs);
			}
		} else {
			res.errorMessage = root.element("error").getText();
			res.cause = root.element("cause").getText();
		}
		return res;
	}
	private static String urlEncode(String url) throws Exception {
		return URLEncoder.encode(url, "UTF-8");
	}
}
