/*
 * Lays out a word-wrapping text area, in a scroll pane, with a button at its right whose click
 * calls execute; the text area holds the value that getValue and setValue read and write.
 */
package com.report.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A text value with a button beside it that runs execute. The anchor is where a subclass opens its
 * popups.
 */
public class ToolbarButton extends JPanel {
	protected TextEditor valueField = new TextEditor();
	private JButton button = new JButton();
	/**
	 * Defaults to the button; a subclass may point it elsewhere to place its popups.
	 */
	protected JComponent anchor = button;

	public ToolbarButton() {
		super(new BorderLayout());
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				execute();
			}
		});
		add(new JScrollPane(valueField), BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	public JButton getButton() {
		return button;
	}

	public void setIcon(Icon icon) {
		button.setIcon(icon);
	}

	public String getValue() {
		return valueField.getText();
	}

	public void setValue(String value) {
		valueField.setText(value);
	}

	/**
	 * Does nothing here; subclasses override it.
	 */
	protected void execute() {
	}
}
