/*
 * Checked exception that carries only a message.
 */
package com.alvotec.util;

public class ParamException extends Exception {
	public ParamException(String msg) {
		super(msg);
	}
}
