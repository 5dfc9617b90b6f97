package com.report.swing;

import java.awt.Shape;

/**
 * An area of a page with its text, such as a link, a tooltip or a title, and the link's address.
 */
public class LabeledShape {
	public String text;
	public Shape shape;
	public String href;
	/** The index of the page the shape is on. */
	public int page;

	public LabeledShape(String text, Shape shape) {
		this.text = text;
		this.shape = shape;
	}
}
