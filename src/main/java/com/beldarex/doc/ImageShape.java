package com.beldarex.doc;

/**
 * The field of an image (ImageElement); its value is the image's source.
 */
public class ImageShape extends FieldInstance {
	public ImageShape(Document2 editor, ImageElement image) {
		super(editor, image);
	}

	protected String getTypeName() {
		return "img";
	}

	public String getValue() {
		return ((ImageElement) model).src;
	}
}
