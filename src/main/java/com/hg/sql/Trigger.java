package com.hg.sql;

public class Trigger {
	public String name;
	public String schema;
	public String table;
	// TODO #6
}
