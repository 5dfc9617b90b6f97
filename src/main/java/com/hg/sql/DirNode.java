package com.hg.sql;

/**
 * A folder of a database's tree: a schema or a directory, by name.
 */
public class DirNode {
	public String name = "";

	public String toString() {
		return name;
	}
}
