package com.alvotec.util;

/**
 * Receives the values that ListenerRegistry broadcasts.
 */
public interface ChangeListener2 {
	public void onChange(String value);
}
