/*
 * Keeps an ordered list whose element type is fixed by a java.sql.Types code at construction;
 * every value stored through insert or set first passes through RowConverter for that type.
 */
package com.hg.data;

import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class TypedList {

	private int type = Types.VARCHAR;
	private List items = new ArrayList();

	public TypedList(int type) {
		super();
		this.type = type;
	}
	
	public TypedList() {
		super();
		this.type = Types.VARCHAR;
	}

	public int getType() {
		return type;
	}

	public Object get(int i) {
		return items.get(i);
	}

	public Object add(Object o) {
		return insert(size(), o);
	}

	/**
	 * Returns the converted object rather than the argument, so callers see what was actually
	 * stored.
	 */
	public Object insert(int pos, Object o) {
		o = convert(o);
		items.add(pos, o);
		return o;
	}

	/**
	 * Copies by index through add, so each value is converted to this list's type, not the source
	 * list's.
	 */
	public void addAll(TypedList list) {
		for (int i = 0; i < list.size(); i++) add(list.get(i));
	}

	public void set(int pos, Object o) {
		items.set(pos, convert(o));
	}
	
	// Converts the value to this list's element type before storing it
	private Object convert(Object o) {
		return RowConverter.convert(o, type);
	}

	/**
	 * Removal, clearing and reads use the backing list directly, with no conversion.
	 */
	public void remove(int pos) {
		items.remove(pos);
	}

	public void clear() {
		items.clear();
	}

	public int size() {
		return items.size();
	}

}
