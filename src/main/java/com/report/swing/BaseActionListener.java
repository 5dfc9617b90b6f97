package com.report.swing;

import java.awt.event.ActionListener;

/**
 * An action listener that keeps the object it acts on.
 */
public abstract class BaseActionListener implements ActionListener {
	protected Object target;

	public BaseActionListener(Object target) {
		this.target = target;
	}
}
