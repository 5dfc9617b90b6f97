package com.hg.sql;

public class Procedure {
	public String name;
	public Database database;
	// TODO #6
}
