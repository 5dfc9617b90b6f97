package com.hg.doc.explorer;

import com.alvotec.util.HgException;

import java.awt.Component;
import java.util.ArrayList;

/**
 * What a node of the document tree stands for: its label, whether it is checked, the nodes of
 * the items under it and the panel that shows it beside the tree.
 */
public abstract class DocItem {
	public String label = "";
	private boolean checked;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/** The DocNodes of the items under this one. */
	public abstract ArrayList loadChildren() throws HgException;

	/** The panel that shows the item. */
	public abstract Component createComponent();

	/** The tree shows the label. */
	public String toString() {
		return label;
	}
}
