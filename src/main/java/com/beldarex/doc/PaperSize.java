package com.beldarex.doc;

public class PaperSize {
	public String name;
	public int index;
	public int size;

	public PaperSize(String name, int index, int size) {
		super();
		this.name = name;
		this.index = index;
		this.size = size;
	}

	/**
	 * Only the name is returned, so lists and combo boxes show the name.
	 */
	public String toString() {
		return name;
	}
}
