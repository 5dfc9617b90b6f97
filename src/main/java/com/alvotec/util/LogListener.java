package com.alvotec.util;

/**
 * Logs every value broadcast through ListenerRegistry; HgLogger registers it.
 */
public class LogListener implements ChangeListener2 {
	public void onChange(String value) {
		HgLogger.info(value);
	}
}
