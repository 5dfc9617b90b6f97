package com.hg.sql;

/**
 * A number generator of a schema; a field whose seq names it takes its next value when an
 * insert leaves the field empty.
 */
public class Sequence {
	public String name;
	public Database database;
	public long value;
	public long increment;

	public Sequence(String name, Database database, long start, long increment) {
		this.name = name;
		this.database = database;
		this.value = start - increment;
		this.increment = increment;
	}

	public synchronized long next() {
		value += increment;
		return value;
	}
}
