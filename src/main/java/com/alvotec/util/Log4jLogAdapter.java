package com.alvotec.util;

/**
 * Hands HgLogger's messages on to log4j, once HgLogger.init has configured it.
 */
public class Log4jLogAdapter implements LogAdapter {
	private org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(HgLogger.class);

	public void debug(String msg) {
		log.debug(msg);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void warn(String msg) {
		log.warn(msg);
	}

	public void error(String msg, Throwable t) {
		log.error(msg, t);
	}
}
