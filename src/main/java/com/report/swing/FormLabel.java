package com.report.swing;

import javax.swing.JLabel;

/**
 * The label before a field of a form.
 */
public class FormLabel extends JLabel {
	public FormLabel(String text) {
		super(text);
	}
}
