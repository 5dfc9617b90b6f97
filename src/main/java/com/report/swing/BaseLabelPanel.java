package com.report.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A value shown on a label, with a button beside it. A click on the label or the button runs
 * doAction, which opens showPopup unless a subclass does something else. The value is the
 * label's text; a subclass edits valueField and calls commit to make it the value.
 */
public abstract class BaseLabelPanel extends JPanel {
	protected JLabel label = new JLabel();
	protected JTextField valueField = new JTextField();
	protected JButton button = new JButton("...");

	public BaseLabelPanel() {
		super(new BorderLayout());
		label.setOpaque(true);
		label.setBorder(ComponentRegistry.getCellBorder());
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 1 && isEnabled()) doAction();
			}
		});
		button.setMargin(new java.awt.Insets(0, 2, 0, 2));
		button.setPreferredSize(new Dimension(22, 0));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAction();
			}
		});
		add(label, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	public String getValue() {
		return label.getText();
	}

	public void setValue(String value) {
		label.setText(value);
		valueField.setText(value);
	}

	public void setLabelIcon(Icon icon) {
		label.setIcon(icon);
	}

	/**
	 * Makes the text of valueField the value and tells the listeners.
	 */
	public void commit() {
		setValue(valueField.getText());
		fireValueChanged();
	}

	/**
	 * Fires the property "value" to the property change listeners.
	 */
	public void fireValueChanged() {
		firePropertyChange("value", null, getValue());
	}

	protected void doAction() {
		valueField.setText(getValue());
		showPopup();
	}

	protected void showPopup() {
	}
}
