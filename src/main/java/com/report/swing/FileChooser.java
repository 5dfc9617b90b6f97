package com.report.swing;

import javax.swing.JFileChooser;

/**
 * A file chooser that follows the look and feel, opening in a given directory or file's folder.
 */
public class FileChooser extends JFileChooser {
	public FileChooser() {
		this(null);
	}

	public FileChooser(String path) {
		super(path);
		ComponentRegistry.register(this);
	}
}
