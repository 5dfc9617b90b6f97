package com.hg.sql;

/**
 * The debugger attached to a session: the command it halted at.
 */
public class Debugger {
	public SqlCommand currentCommand;
	public boolean halted = false;
}
