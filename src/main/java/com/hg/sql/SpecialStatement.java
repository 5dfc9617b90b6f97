package com.hg.sql;

import com.hg.sql.func.FuncBlkVar;
import com.alvotec.util.HgException;

/**
 * The statements of a script that are no SQL: "name := value" (a block variable; "name(row[,
 * field]) := value" sets one item of it), COMMIT, ROLLBACK and EXIT, which ends the loop it is
 * in, or the script.
 */
public class SpecialStatement extends SqlCommand {
	private String target;
	private SqlCommand2 value;

	public SpecialStatement(Query parent, String sql) {
		super(parent, sql);
	}

	public static boolean accepts(String sql) {
		if (sql.equals("COMMIT") || sql.equals("ROLLBACK") || sql.equals("EXIT"))
			return true;
		int i = SqlUtils.indexOf(sql, ":=", 0);
		return i > 0 && sql.substring(0, i).trim().matches(":?[\\w$]+(\\(.*\\))?");
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		int i = SqlUtils.indexOf(sql, ":=", 0);
		if (i > 0) {
			target = sql.substring(0, i).trim();
			if (target.charAt(0) == ':')
				target = target.substring(1);
			value = new SqlCommand2(parent, sql.substring(i + 2).trim());
			value.prepare();
		}
		prepared = true;
	}

	public void execute(Connection2 conn) throws HgException {
		super.execute(conn);
		cachedValue = "";
		typeCode = 12;
		if (sql.equals("COMMIT"))
			conn.commit();
		else if (sql.equals("ROLLBACK"))
			conn.rollback();
		else if (sql.equals("EXIT"))
			throw new HgException("$SYS_SQL_EXIT$");
		else {
			value.execute(conn);
			if (target.indexOf('(') < 0) {
				parent.setVariable(target, value.cachedValue);
			} else {
				FunctionCall item = new FunctionCall(parent, target);
				item.prepare();
				FuncBlkVar var = new FuncBlkVar(item.name);
				var.blkExp = parent;
				var.params = item.params;
				var.setVar(conn, value.cachedValue);
			}
		}
	}
}
