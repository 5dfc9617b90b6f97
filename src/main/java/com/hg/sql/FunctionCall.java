/*
 * Parses a function call into an upper-case name and prepared argument expressions. The name is
 * bound to a Function created by reflection from the functions registry, or at run time to a block
 * variable. execute evaluates the arguments against the current row or row set and passes their
 * values to Function.call. The result goes into cachedValue, with a type code taken from it. The
 * one Function instance per call carries shared state, since execute sets its connection,
 * parameters, data and row index before each call.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.sql.func.AggregateFunction;
import com.hg.sql.func.FuncBlkVar;
import com.hg.sql.func.Function;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A call NAME(arg, ...). The name is looked up in functions (name to class name); a name that is
 * no function is read as a block variable, indexed by FuncBlkVar.
 */
public class FunctionCall extends SqlCommand {
	/**
	 * The registry maps an upper-case name to a fully qualified class name; prepare finds only the
	 * names present here.
	 */
	public static Map functions = new HashMap();

	static {
		String[][] builtIn = { { "BLOB_APPEND", "FuncBLobAppend" }, { "BLOB_LENGTH", "FuncBLobLength" }, { "BLOB_READ", "FuncBLobRead" },
				{ "BLOB_TRUNCATE", "FuncBLobTruncate" }, { "CLOB", "FuncCLob" }, { "CLOB_APPEND", "FuncCLobAppend" },
				{ "CLOB_LENGTH", "FuncCLobLength" }, { "CLOB_READ", "FuncCLobRead" },
				{ "CLOB_TRUNCATE", "FuncCLobTruncate" }, { "CASE", "FuncCase" }, { "CEIL", "FuncCeil" },
				{ "CHR", "FuncChr" }, { "COMMENT", "FuncComment" }, { "CONCAT", "FuncConcat" },
				{ "CONNID", "FuncConnId" }, { "COS", "FuncCos" }, { "COT", "FuncCot" }, { "COUNT", "FuncCount" } };
		// Each short class name is prefixed with the package com.hg.sql.func.
		for (int i = 0; i < builtIn.length; i++)
			functions.put(builtIn[i][0], "com.hg.sql.func." + builtIn[i][1]);
	}

	public String name;
	public ArrayList params = new ArrayList();
	public Function function;

	public FunctionCall(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		String s = sql.trim();
		int p = s.indexOf('(');
		// The text must hold an opening bracket; "count(a, b)" gives the name COUNT and the
		// arguments "a, b".
		name = s.substring(0, p).trim().toUpperCase();
		// The arguments run from the first "(" to the last ")", so brackets nested inside stay in
		// the argument text.
		String args = s.substring(p + 1, s.lastIndexOf(')')).trim();
		if (args.length() > 0) {
			String[] list = SqlUtils.splitBy(args, ',');
			for (int i = 0; i < list.length; i++) {
				SqlExpression exp = new SqlExpression(parent, list[i]);
				exp.prepare();
				params.add(exp);
			}
		}
		String cls = (String) functions.get(name);
		if (cls != null) {
			try {
				// Each call gets a new instance, so the state execute sets on it belongs to this
				// call alone; any reflection failure is wrapped in an HgException.
				function = (Function) Class.forName(cls).newInstance();
			} catch (Exception e) {
				throw new HgException(e);
			}
			function.name = name;
			checkParams();
		}
		prepared = true;
	}

	private void checkParams() throws HgException {
		// When maxParam is Integer.MAX_VALUE the message leaves the upper bound empty, since there
		// is none.
		if (params.size() < function.minParam || params.size() > function.maxParam)
			throw new HgException(LocaleSettings.getString("func.2", new String[] { name,
					String.valueOf(function.minParam),
					function.maxParam == Integer.MAX_VALUE ? "" : String.valueOf(function.maxParam) }));
	}

	/**
	 * The block variable is looked up when the call runs, as a script assigns it after the call
	 * is parsed.
	 */
	private Function resolve() throws HgException {
		if (function == null) {
			// A name that is neither a registered function nor a variable in this block or an
			// outer one is reported as an unknown function.
			if (parent == null || parent.getVariable(name) == null)
				throw new HgException(LocaleSettings.getString("func.1", name));
			// The resolved function is kept, so the variable lookup and argument check happen only
			// on the first execute.
			function = new FuncBlkVar(name);
			checkParams();
		}
		return function;
	}

	/**
	 * With a Row (startNo 1) the function runs once. With a RowSet (startNo other than 1) an
	 * aggregate runs once over the set, taking a list per argument; any other function runs once
	 * per row and gives a ValueList (precedence 4).
	 */
	public void execute(Connection2 conn) throws HgException {
		super.execute(conn);
		Function f = resolve();
		f.conn = conn;
		f.blkExp = parent;
		f.params = params;
		// For an aggregate the arguments are evaluated with startNo 0 against the whole set. Other
		// functions run per row with startNo 1 and collect their results in a ValueList.
		if (startNo != 1 && currentRow instanceof RowSet) {
			RowSet rows = (RowSet) currentRow;
			f.data = rows;
			f.dataStyle = 2;
			if (f instanceof AggregateFunction) {
				setResult(f, f.call(evaluate(conn, rows, 0)));
			} else {
				ValueList list = null;
				for (int i = 0; i < rows.size(); i++) {
					ArrayList values = evaluate(conn, rows.get(i), 1);
					// The function sees the whole set and the index of the row being worked on.
					f.data = rows;
					f.dataStyle = 2;
					f.rowIndex = i;
					setResult(f, f.call(values));
					// The list takes the type code of the first row's result; an empty set gives
					// an untyped empty ValueList.
					if (list == null)
						list = new ValueList(typeCode);
					list.add(cachedValue);
				}
				cachedValue = list == null ? new ValueList() : list;
				// Precedence 4 marks a list result; setResult sets 3 for a single value.
				precedence = 4;
			}
		} else {
			// In the single-row case the arguments are evaluated once against currentRow with
			// startNo 1.
			ArrayList values = evaluate(conn, currentRow, 1);
			f.data = currentRow;
			f.dataStyle = 1;
			f.rowIndex = 0;
			setResult(f, f.call(values));
		}
	}

	/**
	 * Each argument expression is reused: its currentRow and startNo are overwritten before it
	 * runs, and its value is collected in argument order.
	 */
	private ArrayList evaluate(Connection2 conn, Object row, int start) throws HgException {
		ArrayList values = new ArrayList();
		for (int i = 0; i < params.size(); i++) {
			SqlExpression exp = (SqlExpression) params.get(i);
			exp.currentRow = row;
			exp.startNo = start;
			exp.execute(conn);
			values.add(exp.cachedValue);
		}
		return values;
	}

	/**
	 * A RowSet result gets code 9001 and a Row gets 9000. Any other value takes the function's
	 * declared resDataType, or one derived from the value when that is Types.NULL.
	 */
	private void setResult(Function f, Object value) {
		precedence = 3;
		cachedValue = value;
		if (value instanceof RowSet)
			typeCode = 9001;
		else if (value instanceof Row)
			typeCode = 9000;
		else
			typeCode = f.resDataType != Types.NULL ? f.resDataType : RowConverter.typeOf(value);
	}

	/**
	 * True when the call is an aggregate or has one among its arguments.
	 */
	public boolean isTrue() throws HgException {
		// Prepares on demand, so it can be asked before prepare. A call to a block variable has no
		// function yet, so only its arguments are checked.
		if (!prepared)
			prepare();
		if (function instanceof AggregateFunction)
			return true;
		for (int i = 0; i < params.size(); i++) {
			if (((SqlExpression) params.get(i)).isTrue())
				return true;
		}
		return false;
	}

	/**
	 * Passes the columns down to each argument expression.
	 */
	public void bind(ArrayList columns) throws HgException {
		if (!prepared)
			prepare();
		for (int i = 0; i < params.size(); i++)
			((SqlExpression) params.get(i)).bind(columns);
	}

	public ArrayList getChildren(Connection2 conn) throws HgException {
		if (!prepared)
			prepare();
		return new ArrayList(params);
	}

	/**
	 * Two calls are equal when their names match and their argument lists match element by
	 * element; a call that fails to parse equals only itself.
	 */
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof FunctionCall))
			return false;
		FunctionCall call = (FunctionCall) object;
		try {
			prepare();
			call.prepare();
		} catch (HgException e) {
			return false;
		}
		return name.equals(call.name) && params.equals(call.params);
	}
}
