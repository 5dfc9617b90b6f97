/*
 * Describes a column-like field: name, a java.sql.Types code (VARCHAR unless given), length,
 * decimal, not-null flag and a seq string.
 */
package com.hg.data;

import java.sql.Types;

public class Field {
	public String name = "";
	public int type = Types.VARCHAR;
	public int length = 0;
	public int decimal = 0;
	public boolean notnull = false;
	public String seq = "";
    
	public Field() {
		super();
	}
	
	public Field(String name) {
		this(name, Types.VARCHAR);
	}
	
	public Field(String name, int type) {
		super();
		this.name = name;
		this.type = type;
	}
	
	/**
	 * Returns the text after the last dot, so "t.col" gives "col"; a name without dots comes back
	 * whole.
	 */
	public String getShortName() {
		String f = name;
		if (name.indexOf(".") >= 0) f = name.substring(name.lastIndexOf(".") + 1);
		return f; 
	}

}
