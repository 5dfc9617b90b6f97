/*
 * A modal form dialog that registers itself with ComponentRegistry when it is built and holds a
 * public result code that starts as OK_OPTION.
 */
package com.beldarex.doc;

import com.report.swing.ComponentRegistry;
import com.report.swing.FormDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

public class BaseDialog extends FormDialog {
	public static final int OK_OPTION = 0;
	public static final int CANCEL_OPTION = 1;

	public int result = OK_OPTION;

	public BaseDialog() {
		this(null);
	}

	public BaseDialog(Component parent) {
		// The owner is the frame that holds the parent; with no parent, JOptionPane supplies its
		// shared default frame.
		super(JOptionPane.getFrameForComponent(parent));
		ComponentRegistry.register((Object) this);
		setModal(true);
	}

}
