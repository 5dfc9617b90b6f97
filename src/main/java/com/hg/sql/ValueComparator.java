package com.hg.sql;

import com.alvotec.util.RowConverter;

public class ValueComparator {
	/**
	 * Compares two values as the given java.sql.Types type. A null is read as "", so for text it
	 * equals the empty string and for other types it is smaller than any value.
	 */
	public static int compare(Object a, Object b, int type) {
		a = RowConverter.convert(a == null ? "" : a, type);
		b = RowConverter.convert(b == null ? "" : b, type);
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable) a).compareTo(b);
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return RowConverter.toText(a).compareTo(RowConverter.toText(b));
	}
}
