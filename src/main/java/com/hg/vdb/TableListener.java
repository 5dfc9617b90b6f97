package com.hg.vdb;

import com.hg.sql.Database;

import java.util.ArrayList;

/**
 * Told when a database creates a table, with the table's fields.
 */
public interface TableListener {
	void tableCreated(String name, Database db, ArrayList fields);
}
