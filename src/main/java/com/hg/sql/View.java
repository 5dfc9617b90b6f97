package com.hg.sql;

public class View {
	public String name;
	public Database schema;
	// TODO #6
}
