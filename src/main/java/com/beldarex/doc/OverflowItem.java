package com.beldarex.doc;

import com.report.swing.EditableCombo;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Holds a combo of a DocToolBar while it stands in the overflow menu; the toolbar takes the combo
 * back from component when there is room again.
 */
public class OverflowItem extends JPanel {
	public EditableCombo component;

	public OverflowItem(EditableCombo component) {
		super(new BorderLayout());
		this.component = component;
		add(component, BorderLayout.CENTER);
	}
}
