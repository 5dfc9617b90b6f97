package com.hg.sql;

/**
 * Another name for a table or view: target is "SCHEMA.NAME", or a name in the synonym's schema.
 */
public class Synonym {
	public String name;
	public String schema;
	public String target;

	public Synonym(String name, String schema, String target) {
		this.name = name;
		this.schema = schema;
		this.target = target;
	}
}
