package com.report.swing;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * One named field of a form: its label, its input component and, in a checkable form, the check
 * box laid out beside it. The value is read and written as text, whatever the component.
 */
public class FormField {
	public String name;
	public String label;
	public String tooltip;
	public JComponent component;
	public JCheckBox checkBox;
	public double weightY = 0;
	/** Preferred height of the component, 0 for its own. */
	public int height = 0;
	/** Share of the extra height of a form the field takes, 0 for none. */
	public int rows = 0;

	public FormField(String name, String label, JComponent component) {
		this(name, label, component, null);
	}

	public FormField(String name, String label, JComponent component, String tooltip) {
		this.name = name;
		this.label = label;
		this.component = component;
		this.tooltip = tooltip;
	}

	/**
	 * The text of a text component, the value of a ComboItem chosen (else the text typed or
	 * chosen) in a combo box, "true" or "false" for a toggle button, and the value of a label or
	 * choice panel or a
	 * ToolbarButton.
	 */
	public String getValue() {
		Object value = null;
		if(component instanceof JTextComponent)
			value = ((JTextComponent)component).getText();
		else if(component instanceof JComboBox) {
			JComboBox combo = (JComboBox)component;
			value = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
			if(value instanceof ComboItem)
				value = ((ComboItem)value).value;
		} else if(component instanceof AbstractButton)
			value = String.valueOf(((AbstractButton)component).isSelected());
		else if(component instanceof BaseLabelPanel)
			value = ((BaseLabelPanel)component).getValue();
		else if(component instanceof ChoicePanel)
			value = ((ChoicePanel)component).getValue();
		else if(component instanceof ToolbarButton)
			value = ((ToolbarButton)component).getValue();
		else if(component instanceof FormContainer)
			value = ((FormContainer)component).getValue();
		return value == null ? "" : value.toString();
	}

	/**
	 * The reverse of getValue. A combo box selects the item with that value; an editable one
	 * takes a value it lacks as typed text.
	 */
	public void setValue(String value) {
		if(value == null) value = "";
		if(component instanceof JTextComponent)
			((JTextComponent)component).setText(value);
		else if(component instanceof JComboBox) {
			JComboBox combo = (JComboBox)component;
			for(int i = 0; i < combo.getItemCount(); i++) {
				Object item = combo.getItemAt(i);
				if(value.equals(item instanceof ComboItem ? ((ComboItem)item).value : String.valueOf(item))) {
					combo.setSelectedIndex(i);
					return;
				}
			}
			if(combo.isEditable())
				combo.setSelectedItem(value);
		} else if(component instanceof AbstractButton)
			((AbstractButton)component).setSelected(value.equals("true"));
		else if(component instanceof BaseLabelPanel)
			((BaseLabelPanel)component).setValue(value);
		else if(component instanceof ChoicePanel)
			((ChoicePanel)component).setValue(value);
		else if(component instanceof ToolbarButton)
			((ToolbarButton)component).setValue(value);
		else if(component instanceof FormContainer)
			((FormContainer)component).setValue(value);
	}

	/**
	 * Gives the component a preferred width: a number of pixels; other text leaves it as it is.
	 */
	public void setWidth(String width) {
		try {
			int w = Integer.parseInt(width.trim());
			component.setPreferredSize(new java.awt.Dimension(w, component.getPreferredSize().height));
		} catch (NumberFormatException e) {
		}
	}
}
