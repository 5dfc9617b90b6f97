package com.hg.sql;

public class Sequence {
	public String name;
	public Database database;
	// TODO #6
}
