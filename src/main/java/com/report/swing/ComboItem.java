package com.report.swing;

/**
 * A combo box entry: the value is what a form reads, the label is what the list shows.
 */
public class ComboItem {
	public String value;
	public String label;

	public ComboItem(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String toString() {
		return label;
	}
}
