package com.alvotec.util;

/**
 * Where HgLogger hands its messages after the level check: the console logger or log4j.
 */
public interface LogAdapter {
	public void debug(String msg);

	public void info(String msg);

	public void warn(String msg);

	public void error(String msg, Throwable t);
}
