package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DELETE and UPDATE on the rows of a RowSet variable. A null condition takes every row.
 */
public class RowSetEditor {
	public static int deleteRows(Connection2 conn, RowSet rows, Condition condition) throws HgException {
		int count = 0;
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (matches(conn, rows.get(i), condition)) {
				rows.remove(i);
				count++;
			}
		}
		return count;
	}

	/**
	 * assignments: field name to the SqlExpression of its new value. All values of a row are
	 * computed before any is set, so they see the row as it was.
	 */
	public static int updateRows(Connection2 conn, RowSet rows, HashMap assignments, Condition condition)
			throws HgException {
		int count = 0;
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			if (!matches(conn, row, condition))
				continue;
			HashMap values = new HashMap();
			for (Iterator it = assignments.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				SqlExpression exp = (SqlExpression) e.getValue();
				exp.currentRow = row;
				exp.startNo = 1;
				exp.execute(conn);
				values.put(e.getKey(), exp.cachedValue);
			}
			for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				row.set((String) e.getKey(), e.getValue());
			}
			count++;
		}
		return count;
	}

	private static boolean matches(Connection2 conn, Row row, Condition condition) throws HgException {
		if (condition == null)
			return true;
		condition.currentRow = row;
		return condition.evaluate(conn);
	}
}
