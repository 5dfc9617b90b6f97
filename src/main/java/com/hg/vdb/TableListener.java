package com.hg.vdb;

import com.hg.sql.Database;

import java.util.ArrayList;

/**
 * Told when a data source creates a table, with the table's fields.
 */
public interface TableListener {
	void onTableCreated(String name, Database database, ArrayList fields);
}
