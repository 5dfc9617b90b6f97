package com.hg.sql;

/**
 * One item of a select list: its expression and alias ("" for none).
 */
public class SelectItem {
	public SqlExpression expression;
	public String alias = "";
}
