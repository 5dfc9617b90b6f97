package com.hg.sql;

/**
 * Name and type of one parameter of a function; the name is the key of the argument in the
 * input map that the function's calculate receives.
 */
public class ParamDefinition {
	public String name;
	public int type;

	public ParamDefinition(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
