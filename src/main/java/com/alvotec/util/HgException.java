package com.alvotec.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The project's checked exception. Built from a cause alone, it takes the cause's message. One
 * built from a message alone is a tip: a message for the user, logged without a stack trace.
 */
public class HgException extends Exception {
	public HgException(String msg) {
		super(msg);
	}

	public HgException(Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public HgException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public String getStackTraceMsg() {
		return getStackTraceMsg(getCause() != null ? getCause() : this);
	}

	public static String getStackTraceMsg(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static boolean isTip(Throwable t) {
		return t instanceof HgException && t.getCause() == null;
	}
}
