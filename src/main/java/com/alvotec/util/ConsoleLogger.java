/*
 * Writes log lines to the console as level tag, message, tab and LogStamp.current(); errors go to
 * standard error with the stack trace, a null message taking the Throwable's.
 */
package com.alvotec.util;

public class ConsoleLogger implements LogAdapter {
	public void debug(String msg) {
		System.out.println("[DEBUG]" + msg+"\t"+LogStamp.current());
	}

	public void error(String msg, Throwable t) {
		if (msg == null)
			msg = t.getMessage();
		System.err.println("[ERROR]" + msg+"\t"+LogStamp.current());
		if (t != null)
                   t.printStackTrace(System.err);
	}

	public void info(String msg) {
		System.out.println("[INFO ]" + msg+"\t"+LogStamp.current());
	}

	public void warn(String msg) {
		System.out.println("[WARN ]" + msg+"\t"+LogStamp.current());
	}
}
