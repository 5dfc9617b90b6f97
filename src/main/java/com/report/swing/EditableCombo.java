package com.report.swing;

import javax.swing.JComboBox;

/**
 * The combo box of the forms. Items are Strings or ComboItems; FormField reads and writes its value.
 */
public class EditableCombo extends JComboBox {

	/**
	 * An editable combo holding the given items, with sel selected or typed in.
	 */
	public static EditableCombo createCombo(String[] items, String sel) {
		EditableCombo combo = new EditableCombo();
		combo.setEditable(true);
		for(int i = 0; i < items.length; i++)
			combo.addItem(items[i]);
		combo.setSelectedItem(sel);
		return combo;
	}
}
