package com.hg.sql.func;

import com.hg.sql.Connection2;
import com.hg.sql.ParamDefinition;
import com.hg.sql.Query;
import com.alvotec.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the SQL functions. FunctionCall sets conn, blkExp, params, data (the current Row, or
 * with dataStyle 2 the RowSet and rowIndex in it) and calls call with the argument values.
 */
public abstract class Function {
	public String name = "";
	public int minParam = 0;
	public int maxParam = Integer.MAX_VALUE;
	/** Type of the result; Types.NULL takes it from the value */
	public int resDataType = Types.NULL;
	public int dataStyle = 1;
	public int rowIndex = 0;
	public ArrayList defParams = new ArrayList();
	public ArrayList params = new ArrayList();
	public Query blkExp;
	public Connection2 conn;
	public Object data;

	public Function() {
	}

	/**
	 * Puts each value under the name of its ParamDefinition, or under F0, F1 ... past them, and
	 * calculates. Values are passed as they are; absent ones are not in the map.
	 */
	public Object call(ArrayList values) throws HgException {
		HashMap input = new HashMap();
		for (int i = 0; i < values.size(); i++) {
			String key = i < defParams.size() ? ((ParamDefinition) defParams.get(i)).name : "F" + i;
			input.put(key, values.get(i));
		}
		resDataType = Types.NULL;
		return calculate(input);
	}

	protected abstract Object calculate(HashMap input) throws HgException;
}
