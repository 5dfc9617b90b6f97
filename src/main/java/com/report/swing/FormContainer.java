package com.report.swing;

/**
 * A component holding a form whose whole value is read and written as one text.
 */
public interface FormContainer {
	String getValue();

	void setValue(String value);
}
