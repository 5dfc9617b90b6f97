package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A block of statements with its parameters and variables. Names are found in this block and
 * then in the blocks around it, without regard to case.
 */
public class Query extends SqlCommand {

	public ArrayList statements = new ArrayList();

	/** Values handed in, such as the columns of the outer row of a sub-select */
	public HashMap parameters = new HashMap();

	public HashMap vars = new HashMap();

	public Query(Query parent) {
		super(parent, "");
	}

	public Object getVariable(String name) {
		Object key = MapUtil.findKey(vars, name);
		if (vars.containsKey(key))
			return vars.get(key);
		return parent != null ? parent.getVariable(name) : null;
	}

	/**
	 * A parameter, else a variable, here or in the blocks around. A short name also finds a
	 * parameter given with its table alias, as "A" finds "T.A".
	 */
	public Object getParameter(String name) {
		Object key = MapUtil.findKey(parameters, name);
		if (!parameters.containsKey(key) && name.indexOf('.') < 0) {
			for (Iterator it = parameters.keySet().iterator(); it.hasNext();) {
				String k = String.valueOf(it.next());
				if (k.toUpperCase().endsWith("." + name.toUpperCase()))
					key = k;
			}
		}
		if (parameters.containsKey(key))
			return parameters.get(key);
		key = MapUtil.findKey(vars, name);
		if (vars.containsKey(key))
			return vars.get(key);
		return parent != null ? parent.getParameter(name) : null;
	}

	/**
	 * Assigns the variable in the block that holds it, else in this block.
	 */
	public void setVariable(String name, Object value) {
		for (Query q = this; q != null; q = q.parent) {
			Object key = MapUtil.findKey(q.vars, name);
			if (q.vars.containsKey(key)) {
				q.vars.put(key, value);
				return;
			}
		}
		vars.put(name, value);
	}

	/**
	 * Parses script text into the statements of this block. Statements end with ";"; a
	 * statement "WHILE condition [DO | LOOP]" opens a loop whose statements go up to the
	 * statement "END" (or "END WHILE", "END LOOP").
	 */
	public void parse(String script) throws HgException {
		String[] list = SqlUtils.split(script);
		int i = parse(list, 0);
		if (i < list.length)
			throw new HgException(LocaleSettings.getString("parser.2", list[i]));
	}

	int parse(String[] list, int i) throws HgException {
		for (; i < list.length; i++) {
			String s = list[i];
			if (s.equals("END") || s.startsWith("END "))
				return i;
			if (s.startsWith("WHILE ")) {
				WhileStatement loop = new WhileStatement(this);
				String condition = s.substring(6).trim();
				if (condition.endsWith(" DO") || condition.endsWith(" LOOP"))
					condition = condition.substring(0, condition.lastIndexOf(' '));
				loop.condition = new Condition(loop, condition);
				i = loop.parse(list, i + 1);
				if (i >= list.length)
					throw new HgException(LocaleSettings.getString("parse.1", "END"));
				statements.add(loop);
			} else if (s.length() > 0) {
				statements.add(new SqlCommand2(this, s));
			}
		}
		return i;
	}

	/**
	 * Runs the statements in order; the block's result is that of the last one.
	 */
	public void execute(Connection2 conn) throws HgException {
		super.execute(conn);
		for (int i = 0; i < statements.size(); i++) {
			SqlCommand command = (SqlCommand) statements.get(i);
			command.execute(conn);
			cachedValue = command.cachedValue;
			typeCode = command.typeCode;
		}
	}

	public ArrayList getChildren(Connection2 conn) throws HgException {
		return new ArrayList(statements);
	}
}
