package com.beldarex.doc;

public class PaperSize {
	public String label;
	public int width;
	public int height;

	public PaperSize(String label, int width, int height) {
		super();
		this.label = label;
		this.width = width;
		this.height = height;
	}

	/**
	 * Only the label is returned, so lists and combo boxes show the label.
	 */
	public String toString() {
		return label;
	}
}
