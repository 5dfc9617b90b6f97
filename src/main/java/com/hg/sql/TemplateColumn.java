package com.hg.sql;

import com.hg.data.Field;

/**
 * A column definition of CREATE or ALTER TABLE, or a table constraint "[CONSTRAINT name]
 * PRIMARY KEY (A,B)".
 */
public class TemplateColumn extends Field {
	/** Text of the DEFAULT value, or null */
	public String defaultValue;
	/** The key fields, "A,B": the column itself when it is declared PRIMARY KEY */
	public String key;
	/** The name of a table constraint, "" when it has none; null for a column */
	public String constraint;
}
