package com.report.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files ending in one of the extensions, in any case.
 */
public class ExtensionFilter extends FileFilter {
	private String[] exts;
	private String description;

	/** The extensions may be given with or without their dot. */
	public ExtensionFilter(String[] exts) {
		this.exts = new String[exts.length];
		for(int i = 0; i < exts.length; i++)
			this.exts[i] = exts[i].startsWith(".") ? exts[i].substring(1) : exts[i];
		exts = this.exts;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < exts.length; i++)
			sb.append(i > 0 ? ";" : "").append("*.").append(exts[i]);
		description = sb.toString();
	}

	public ExtensionFilter(String ext, String description) {
		this(new String[] {ext});
		this.description = description + " (*." + ext + ")";
	}

	public boolean accept(File f) {
		if(f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		for(int i = 0; i < exts.length; i++)
			if(name.endsWith("." + exts[i].toLowerCase()))
				return true;
		return false;
	}

	public String getDescription() {
		return description;
	}
}
