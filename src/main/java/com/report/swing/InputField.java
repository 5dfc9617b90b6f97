package com.report.swing;

import javax.swing.JTextField;

/**
 * A one-line text field with the edit popup menu.
 */
public class InputField extends JTextField {
	public InputField() {
		ComponentHelper.initTextField(this);
	}
}
