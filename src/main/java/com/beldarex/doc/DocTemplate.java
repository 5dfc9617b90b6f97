/*
 * Turns a template DragData into an expanded result DragData, and provides the text, condition,
 * page-field and query helpers that the expansion relies on. process attaches a DocSession to the
 * connection and applies the parameters. It loads optional XML data, resets the groups and expands
 * the body. It then collects figures and blocks (once per xdata row when there are rows), fills
 * the plain texts and attributes, and finally expands any deferred blocks. expandText and
 * evaluateInline resolve variables through the session attached to the connection, so callers must
 * attach a session before expanding text.
 */
package com.beldarex.doc;

import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.Connection2;
import com.hg.sql.FunctionCall;
import com.hg.sql.Query;
import com.hg.sql.SelectList;
import com.hg.sql.SqlExpression;
import com.hg.sql.SqlRunner;
import com.hg.sql.SqlUtils;
import com.alvotec.util.DateUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;
import com.alvotec.util.RowSetUtil;
import com.alvotec.util.SysMgr;
import com.alvotec.util.XmlUtil;
import com.hg.vdb.ConnectionPool;
import com.hg.vdb.SqlConnectionFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 文档模块核心处理类。提供表达式求值、模板展开、数据查询等基础功能。
 * 在类初始化块中注册了文档模块专用的 SQL 函数（V、A、P、S、Q 等）。
 */
public class DocTemplate {

	static {
		// System setup runs before the registrations. Each long name and its short alias map to
		// the same implementation class, so V(...) and DOC_VAL(...) behave alike.
		SysMgr.init();

		String prefix = "com.hg.doc.func.";
		FunctionCall.functions.put("DOC_VAL", prefix + "FuncDocVal");
		FunctionCall.functions.put("DOC_ATT", prefix + "FuncDocAtt");
		FunctionCall.functions.put("DOC_PARAM", prefix + "FuncDocParam");
		FunctionCall.functions.put("DOC_SET", prefix + "FuncDocSet");
		FunctionCall.functions.put("DOC_QRY", prefix + "FuncDocQry");
		FunctionCall.functions.put("DOC_META", prefix + "FuncDocMeta");
		FunctionCall.functions.put("DOC_XVAL", prefix + "FuncDocXVal");
		FunctionCall.functions.put("DOC_XNAME", prefix + "FuncDocXName");
		FunctionCall.functions.put("DOC_XSET", prefix + "FuncDocXSet");
		FunctionCall.functions.put("XDATA", prefix + "FuncDocXData");
		FunctionCall.functions.put("V", prefix + "FuncDocVal");
		FunctionCall.functions.put("A", prefix + "FuncDocAtt");
		FunctionCall.functions.put("P", prefix + "FuncDocParam");
		FunctionCall.functions.put("S", prefix + "FuncDocSet");
		FunctionCall.functions.put("Q", prefix + "FuncDocQry");
		FunctionCall.functions.put("M", prefix + "FuncDocMeta");
		FunctionCall.functions.put("XV", prefix + "FuncDocXVal");
		FunctionCall.functions.put("XN", prefix + "FuncDocXName");
		FunctionCall.functions.put("XS", prefix + "FuncDocXSet");
	}

	/**
	 * 执行文档模板处理。将模板 DragData 与参数结合，完成模板展开、
	 * 变量替换等流程，返回包含展开结果的 DragData 对象。
	 * 如果传入的连接为 null，则自动创建一个内存连接。
	 */
	public static DragData process(Connection2 conn, DragData data, Map params) throws Exception {
		// The result only receives expanded copies. The template data keeps its own nodes, so it
		// can be processed again.
		DragData result = new DragData();

		// A connection created here is owned by this call and closed in the finally block. A
		// caller-supplied connection is left open.
		boolean closeConn = false;
		if (conn == null) {
			conn = createConnection(data);
			closeConn = true;
		}
		if (params == null)
			params = new HashMap();

		// Set up session for variable resolution
		DocSession.attach(conn, data, result);

		try {
			// apply query parameters
			data.applyParams(params);

			// set names
			data.back.name = "back";
			data.front.name = "front";
			data.body.name = "body";
			// _runinput takes precedence; _bind is consulted only when _runinput is absent, and
			// the default is false.
			data.expandInputs = RowConverter.toBoolean(data.getString("_runinput", data.getString("_bind", "false")));

			// copy parameters
			result.attributes.putAll(data.attributes);

			// set data source, if any
			if (params.containsKey("_xdata")) {
				// A String value is treated as a URL and loaded through loadXData. Any other
				// object is converted directly to a dom4j document. A key present with a null
				// value leaves the document untouched.
				Object obj = params.get("_xdata");
				if (obj != null) {
					if (obj instanceof String) {
						String xmlUrl = (String) obj;
						params.put("_xdataurl", xmlUrl);
						data.xdataUrl = xmlUrl;
						data.loadXData(conn);
					} else {
						data.document = XmlUtil.fromObj(obj);
					}
				}
			} else {
				// Without _xdata, a _xdataurl parameter overrides the template's own URL before
				// loading.
				data.xdataUrl = MapUtil.getString(params, "_xdataurl", data.xdataUrl);
				data.loadXData(conn);
			}

			// data rows
			data.rows.clear();

			// iterate all groupnodes and reset to original status
			Iterator keys = data.groups.keySet().iterator();
			// Groups are reset before expansion so that state left by an earlier run does not leak
			// into this one.
			while (keys.hasNext()) {
				GroupNode group = (GroupNode) data.groups.get(keys.next());
				group.reset();
			}

			// expand data to result
			result.setSnapshot(data.getSnapshot());
			result.body = (Figure) data.body.expand(conn);

			if (data.document != null) {
				// one pass per XDATA row
				Element root = data.document.getRootElement();
				// Only a root element named "xdata" triggers per-row expansion. Any other root is
				// expanded once.
				if (root != null && root.getName().equals("xdata")) {
					data.expandInputs = RowConverter.toBoolean(data.getString("_runinput", data.expandInputs ? "true" : "false"));
					List rows = root.elements("row");
					if (rows.size() > 0) {
						int rw;
						// Each pass exposes exactly one row and appends its figures and blocks to
						// the same result. For example, three row elements give three rounds of
						// output.
						for (rw = 0; rw < rows.size(); rw++) {
							data.rows.clear();
							data.rows.add(rows.get(rw));
							collectNodes(conn, data, result);
						}
						data.rows.clear();
						// After the loop the first row is left current, so later steps such as
						// fillResult see row 0 rather than the last row.
						data.rows.add(rows.get(0)); // restore first row
					} else {
						collectNodes(conn, data, result);
					}
				} else {
					collectNodes(conn, data, result);
				}
			} else {
				// normal report
				collectNodes(conn, data, result);
			}

			// fill data into result
			fillResult(conn, data, result);

			// expand pending external blocks
			if (result.pending)
				runBlocks(conn, result);

			return result;
		} finally {
			// The cleanup order matters: the session is detached before the data closes and before
			// an owned connection is closed.
			DocSession.detach(conn);
			data.close();
			if (closeConn)
				conn.close();
		}
	}

	/** Expand pending external blocks */
	private static void runBlocks(Connection2 conn, DragData data) throws HgException {
		// The result acts as both context and target here, so deferred nodes resolve against the
		// already-expanded document.
		DocSession.attach(conn, data, data);
		DocPreparer.prepare(data);
		for (int i = 0; i < data.blocks.size(); i++) {
			BlockElement block = (BlockElement) data.blocks.get(i);
			expandNodes(conn, block);
		}
		// The flag is cleared so the pending blocks are not expanded a second time.
		data.pending = false;
	}

	/** Replaces deferred nodes by their expanded children, recursively */
	private static void expandNodes(Connection2 conn, Element2 node) throws HgException {
		for (int i = 0; i < node.children.size(); i++) {
			Element2 child = (Element2) node.children.get(i);
			if (child instanceof DocDeferredNode) {
				// The deferred node is swapped for the children of its expansion, keeping their
				// position among the siblings.
				Figure figure = (Figure) ((DocDeferredNode) child).expand(conn);
				// replace child by figure
				node.children.remove(i);
				node.children.addAll(i, figure.children);
				// This skips the inserted children, which are not recursed into. For example, with
				// i=2 and 3 inserted children, i becomes 4 and the next pass examines index 5.
				// With zero children, i drops to 1 and the loop revisits index 2, which now holds
				// the next sibling.
				i += figure.children.size() - 1;
			} else
				expandNodes(conn, child);
		}
	}

	/** Expand and fill data to result */
	private static void fillResult(Connection2 conn, DragData data, DragData result) throws HgException {
		// expand plain texts
		result.back = (Figure) data.back.expand(conn);
		result.front = (Figure) data.front.expand(conn);
		Iterator keys;
		String key;
		// expand parameters
		keys = data.attributes.keySet().iterator();
		while (keys.hasNext()) {
			key = (String) keys.next();
			// modifyDate is copied unexpanded by process and keeps the template value. createDate
			// is always overwritten with the current time.
			if (!key.equals("modifyDate"))
				result.attributes.put(key, expandText(conn, data.getString(key)));
		}
		result.attributes.put("createDate", DateUtil.now());
		if (data.expandInputs) {
			// In input-expansion mode the action and data attributes are dropped from the result.
			result.attributes.remove("action");
			result.attributes.remove("data");
		}
	}

	/** Collects all figures and blocks into result nodes */
	private static void collectNodes(Connection2 conn, DragData data, DragData result) throws HgException {
		// Blocks are added before figures. After expansion each child is classified by its runtime
		// type: Figure instances go to figures and everything else goes to blocks.
		Figure container = new Figure(data);
		container.children.addAll(data.blocks);
		container.children.addAll(data.figures);
		Figure wrapper = (Figure) container.expand(conn);
		for (int i = 0; i < wrapper.children.size(); i++) {
			if (wrapper.children.get(i) instanceof Figure)
				result.figures.add(wrapper.children.get(i));
			else
				result.blocks.add(wrapper.children.get(i));
		}
	}

	/**
	 * 对条件表达式求值。
	 * 空串或 "true" 始终为真，"false" 始终为假，其余条件通过 {@link Condition} 解析执行。
	 */
	public static boolean evaluateCondition(Connection2 conn, String condition) throws HgException {
		// The condition must be non-null. Only the first statement produced by SqlUtils.split is
		// evaluated.
		if (condition.length() == 0 || condition.equalsIgnoreCase("true"))
			return true;
		else if (condition.equalsIgnoreCase("false"))
			return false;
		else {
			Condition qry = new Condition(null, SqlUtils.split(condition)[0]);
			return qry.evaluate(conn);
		}
	}

	/**
	 * 将模板文本中的 ${变量} 和 {%表达式%} 替换为实际值。
	 * 以 "\" 开头的内容按原样保留（去掉 "\"），以 "!" 开头的 {%...%} 作为 SQL 语句执行。
	 */
	public static String expandText(Connection2 conn, String text) {
		return expandTemplate(conn, text, true);
	}

	/** Expand interpolating expressions */
	public static String expandTemplate(Connection2 conn, String text, boolean expand) {
		if (text.length() > 0) {
			int varStart;
			StringBuffer result = new StringBuffer();

			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// The text inside "${...}" is the variable name. A leading backslash escapes it,
				// so "${\x}" yields the literal "${x}". With expand false, variables are written
				// back unchanged.
				if (c == '$' && i + 1 < text.length() && text.charAt(i + 1) == '{') {
					varStart = i + 2;
					int j = varStart;
					while (j < text.length()) {
						if (text.charAt(j) == '}') {
							String var = text.substring(i + 2, j);
							if (expand) {
								if (var.length() > 0 && var.charAt(0) == '\\')
									result.append("${").append(var.substring(1)).append("}");
								else
									result.append(RowConverter.toText(lookupVariable(conn, var)));
							} else
								result.append("${").append(var).append("}");
							// Moving i to '}' makes the check below skip appending it, because j
							// then differs from i + 2.
							i = j; // point to '}'
							break;
						}
						j++;
					}
					if (j != i + 2)
						continue;
				} else if (c == '{' && i + 1 < text.length() && text.charAt(i + 1) == '%') {
					varStart = i + 2;
					int j = varStart;
					while (j < text.length()) {
						// The scan looks for the two-character terminator "%}". An empty "{%%}"
						// produces no output.
						if (text.charAt(j) == '%' && j + 1 < text.length() && text.charAt(j + 1) == '}') {
							String var = text.substring(i + 2, j);
							if (var.length() > 0) {
								if (var.charAt(0) == '\\')
									result.append("{%").append(var.substring(1)).append("%}");
								else
									result.append(evaluateInline(conn, var));
							}
							// Here i points at the closing '}', so j equals i - 1 and the loop
							// continues past the terminator.
							i = j + 1; // point to '}' after '%'
							break;
						}
						j++;
					}
					if (j != i + 2)
						continue;
				}
				result.append(c);
			}
			return result.toString();
		} else
			return text;
	}

	/** Looks up a variable in the session's document context */
	private static String lookupVariable(Connection2 conn, String expr) {
		// Without a connection, session or context, the variable resolves to an empty string.
		if (conn != null) {
			DocSession sess = DocSession.getSession(conn);
			if (sess != null && sess.getContext() != null)
				return sess.getContext().getVariable(expr, "");
		}
		return "";
	}

	/** Evaluate expression inline and return result as string */
	private static String evaluateInline(Connection2 conn, String expr) {
		try {
			String result = "";
			DocSession session = DocSession.getSession(conn);
			// A leading '!' selects script execution. Otherwise only the first statement is
			// evaluated as an expression against the session variables.
			if (expr.charAt(0) != '!') { // is SQL expression
				expr = SqlUtils.split(expr)[0];
				SqlExpression qry = new SqlExpression(session.getVariables(), expr);
				qry.execute(conn);
				// A result with type code 91 is cast to Date and formatted. A RowSet contributes
				// only its first cell, and an empty RowSet yields an empty string.
				if (qry.typeCode == 91)
					result = DateUtil.format((Date) qry.cachedValue);
				else if (qry.cachedValue instanceof RowSet) {
					RowSet rows = (RowSet) qry.cachedValue;
					if (rows.size() > 0 && rows.fieldSize() > 0)
						result = RowConverter.toText(rows.getCellValue(0, 0));
				} else
					result = RowConverter.toText(qry.cachedValue);
			} else { // SQL script
				expr = expr.substring(1).trim();
				if (expr.length() > 0) {
					conn.execute(expr, session.getVariables());
					if (conn.result instanceof RowSet)
						result = RowSetUtil.toText((RowSet) conn.result);
					else
						result = RowConverter.toText(conn.result);
					// The connection's result is cleared so that a later call does not pick up
					// this output.
					conn.result = null;
				}
			}
			return result;
		} catch (Exception e) {
			if (conn != null)
				return new StringBuffer("{%").append(expr).append("/*").append(e.getMessage()).append("*/")
						.append("%}").toString();
			return "";
		}
	}

	/** Queries rows according to session context, limited to the session's maximum row count */
	public static RowSet queryRows(Connection2 conn, String sql) throws HgException {
		DocSession session = DocSession.getSession(conn);
		RowSet result = conn.query(sql, session.getVariables());
		int maxRows = DocSession.getMaxRows();
		// For example, with a limit of 100 and 250 fetched rows, the first 100 rows are copied
		// into a new RowSet with cloned fields. A limit of 0 or less disables truncation.
		if (maxRows > 0 && result.size() > maxRows) {
			RowSet newResult = new RowSet(result.cloneFields());
			for (int r = 0; r < maxRows; r++)
				newResult.add(result.get(r));
			return newResult;
		} else
			return result;
	}

	/**
	 * 创建用于文档处理的数据库连接。获取 $ram 内存数据库连接并关闭自动提交，失败时使用空连接；
	 * 若给定上下文，则绑定文档会话上下文和变量解析器。
	 */
	public static Connection2 createConnection(DragData context) {
		Connection2 conn;
		try {
			conn = ConnectionPool.getInstance().getConnection("$ram", "hg", "hg");
			conn.setAutoCommit(false);
		} catch (HgException e) {
			// If the pool cannot supply the $ram connection, a bare Connection2 is used instead.
			conn = new Connection2();
		}
		if (context != null) {
			DocSession.attach(conn, context, context);
			// Unresolved variables in SQL are looked up through DocVarResolver against the given
			// context.
			conn.factory = new SqlConnectionFactory();
			((SqlConnectionFactory) conn.factory).provider = new DocVarResolver(conn, context);
		}
		return conn;
	}

	/** Retrieves drag data from expression */
	public static DragData getContext(Connection2 conn, Query q) {
		DragData data = null;
		// The connection's session context takes precedence. A DocPageContext query is used only
		// when no connection is given.
		if (conn != null)
			data = DocSession.getSession(conn).getContext();
		else if (q != null && q instanceof DocPageContext)
			data = ((DocPageContext) q).getDragData();
		return data;
	}

	/**
	 * 展开 $[...] 格式的页面字段表达式。表达式中可使用 PAGE、PAGES、PAGENO、PAGECOUNT、HEADING 等变量。
	 */
	public static String expandPageFields(String str, DragData data) {
		if (str.length() > 0 && str.indexOf("$[") >= 0) {
			StringBuffer result = new StringBuffer();
			String temp, expr;
			Query qry;
			temp = str;
			int pos = temp.indexOf("$[");
			if (pos >= 0) { // has page fields
				qry = new DocPageContext(null, data);
				// PAGE/PAGENO and PAGES/PAGECOUNT are aliases holding the same values.
				qry.vars.put("PAGE", new Long(data.page));
				qry.vars.put("PAGES", new Long(data.pageCount));
				qry.vars.put("PAGENO", new Long(data.page));
				qry.vars.put("PAGECOUNT", new Long(data.pageCount));
				qry.vars.put("HEADING", data.heading);
				while (pos >= 0) {
					// Text before each "$[" is copied verbatim and the scan continues after the
					// matching "]".
					if (pos > 0)
						result.append(temp.substring(0, pos));
					temp = temp.substring(pos + "$[".length());
					int end = temp.indexOf("]");
					if (end > 0) {
						expr = temp.substring(0, end).trim();
						if (expr.length() > 0) {
							try {
								// An escaped field such as "$[\x]" is emitted as "$[x]".
								// Expressions run without a connection, using only the page
								// variables.
								if (expr.charAt(0) == '\\') // escaped
									result.append("$[").append(temp.substring(1, end)).append("]");
								else {
									expr = SqlUtils.split(expr)[0];
									SqlExpression spr = new SqlExpression(qry, expr);
									spr.execute(null);
									if (spr.typeCode == 91)
										result.append(DateUtil.format((Date) spr.cachedValue));
									else if (spr.cachedValue instanceof RowSet) {
										RowSet rows = (RowSet) spr.cachedValue;
										if (rows.size() > 0 && rows.fieldSize() > 0)
											result.append(rows.getCellValue(0, 0));
									} else
										result.append(spr.cachedValue);
								}
							} catch (Exception e) {
								result.append("$[").append(temp.substring(0, end)).append("/*").append(e.getMessage())
										.append("*/").append("]");
							}
						}
						temp = temp.substring(end + "]".length());
					} else if (end == 0) {
						// An empty "$[]" is dropped from the output.
						temp = temp.substring(1);
					} else {
						// With no closing bracket, the "$[" is restored and the remainder is
						// appended unchanged.
						temp = "$[" + temp;
						break;
					}
					pos = temp.indexOf("$[");
				}
			}
			result.append(temp);
			return result.toString();
		} else
			return str;
	}

	/** 校验循环次数是否超过最大循环限制，超限时抛出异常 */
	public static void checkLoopLimit(int loops) throws HgException {
		// A maximum of 0 or less disables the check. For example, with a maximum of 1000, 1001
		// loops throw a localized error.
		if (DocUtils.getMaxLoop() > 0 && loops > DocUtils.getMaxLoop()) {
			throw new HgException(LocaleSettings.getString("doc.OverMaxLoop", String.valueOf(DocUtils.getMaxLoop())));
		}
	}

	/** Applies SQL query to rows and returns result; returns the given rows if the query fails */
	public static RowSet queryWithContext(DragData context, RowSet rows, String sql) {
		RowSet result = null;
		// A fresh connection bound to the context runs the query. Any HgException returns the
		// input rows unchanged, and close errors are ignored.
		Connection2 conn = createConnection(context);
		try {
			result = SqlRunner.run(conn, rows, new SelectList(new Query(null), sql));
		} catch (HgException e) {
			result = rows;
		} finally {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
}
