package com.hg.jpdviewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files whose extension is one of the given ones, in any case.
 */
public class ExtensionFileFilter extends FileFilter {
	private String[] exts;

	public ExtensionFileFilter(String[] exts) {
		this.exts = exts;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		for (int i = 0; i < exts.length; i++) {
			if (name.endsWith("." + exts[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < exts.length; i++) {
			b.append(i > 0 ? ";" : "").append("*.").append(exts[i]);
		}
		return b.toString();
	}
}
