/*
 * A TypedList fixed to Types.INTEGER that wraps ints as Integer objects on the way in and unwraps
 * them on the way out.
 */
package com.hg.data;

import java.sql.Types;

public class IntList extends TypedList {

	public IntList() {
		super(Types.INTEGER);
	}

	public void addInt(int i) {
		super.add(new Integer(i));
	}

	public void setInt(int pos, int i) {
		super.set(pos, new Integer(i));
	}

	public int getInt(int pos) {
		return ((Integer)super.get(pos)).intValue();
	}

	/**
	 * Each element passes through add, so it is converted again.
	 */
	public void addAllInts(IntList list) {
		super.addAll(list);
	}

}
