package com.beldarex.doc;

import java.awt.Dimension;

/**
 * The field of a form input (InputElement). An input of a type has a size of its own: a check box
 * or a radio button is a small square, a list or a text area is tall.
 */
public class FieldSizes extends FieldInstance {
	public FieldSizes(Document2 editor, InputElement input) {
		super(editor, input);
	}

	/**
	 * The size of a new input of the type, in page pixels.
	 */
	public static Dimension forType(String type) {
		if (type.equals("check") || type.equals("radio") || type.equals("pcheck") || type.equals("hidden"))
			return new Dimension(16, 16);
		if (type.equals("button"))
			return new Dimension(80, 24);
		if (type.equals("list") || type.equals("textarea") || type.equals("html") || type.equals("xdoc"))
			return new Dimension(160, 64);
		if (type.equals("image") || type.equals("barcode"))
			return new Dimension(96, 96);
		if (type.equals("sign"))
			return new Dimension(120, 48);
		return new Dimension(120, 24);
	}

	/**
	 * Gives the input the size its type takes: a check box, radio button or hidden input exactly,
	 * any other at least.
	 */
	public void applySizes() {
		InputElement input = (InputElement) model;
		Dimension size = forType(input.type);
		if (size.width == 16) {
			input.width = size.width;
			input.height = size.height;
		} else {
			input.width = Math.max(input.width, size.width);
			input.height = Math.max(input.height, size.height);
		}
	}

	protected String getTypeName() {
		return "input:" + ((InputElement) model).type;
	}

	/**
	 * The input's value.
	 */
	public String getValue() {
		return ((InputElement) model).value;
	}

	/**
	 * The icon that a table cell holding an input of the type shows: none for a hidden input.
	 */
	public static String iconName(String type) {
		if (type.equals("hidden"))
			return null;
		return type.equals("text") || type.equals("textarea") ? "textfield" : type;
	}
}
