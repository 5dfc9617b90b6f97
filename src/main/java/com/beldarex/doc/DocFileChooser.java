/*
 * Wraps the shared file chooser so its file-name field gets the common text-field setup and drag
 * support, and registers both the chooser and each dialog it creates with ComponentRegistry.
 */
package com.beldarex.doc;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JDialog;
import javax.swing.JTextField;

import com.hg.jpdviewer.FileChooserBase;
import com.report.swing.ComponentHelper;
import com.report.swing.ComponentRegistry;

public class DocFileChooser extends FileChooserBase {
	/**
	 * Constructor.
	 */
	public DocFileChooser() {
		super();
		ComponentHelper.initTextField(this.nameField);
		this.nameField.setDragEnabled(true);
		ComponentRegistry.register(this);
	}

	public JTextField getNameField() {
		return nameField;
	}

	protected JDialog createDialog(Component parent) throws HeadlessException {
		JDialog dlg = super.createDialog(parent);
		// Every createDialog call registers its new dialog, so a chooser shown several times
		// registers several dialogs.
		ComponentRegistry.register((Object) dlg);
		return dlg;
	}

}
