package com.hg.jpdviewer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * A file chooser that gives its file name field to subclasses and answers a path: the name typed
 * there, taken in the folder shown when it is not absolute.
 */
public class FileChooserBase extends JFileChooser {
	protected JTextField nameField;

	public FileChooserBase() {
		nameField = findField(this);
		if (nameField == null) {
			nameField = new JTextField();
		}
	}

	private static JTextField findField(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (k instanceof JTextField) {
				return (JTextField) k;
			}
			JTextField f = k instanceof Container ? findField((Container) k) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	public void setPath(String path) {
		File f = new File(path).getAbsoluteFile();
		setCurrentDirectory(f.getParentFile());
		setSelectedFile(f);
		nameField.setText(f.getName());
	}

	public File getChosenFile() {
		String name = nameField.getText().trim();
		if (name.length() == 0) {
			return getSelectedFile();
		}
		File f = new File(name);
		return f.isAbsolute() ? f : new File(getCurrentDirectory(), name);
	}

	public String getPath() {
		File f = getChosenFile();
		return f == null ? null : f.getPath();
	}
}
