package com.hg.sql;

public class Synonym {
	public String name;
	public String schema;
	// TODO #6
}
