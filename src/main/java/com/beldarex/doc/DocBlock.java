package com.beldarex.doc;

/**
 * The field of a block that lays out generated content (DocElement): a loop, or the host of an
 * extension element. Its detail panel is the seventh.
 */
public class DocBlock extends FieldInstance {
	public DocBlock(Document2 editor, DocElement block) {
		super(editor, block);
	}

	/** the extension's type, else "ele" */
	protected String getTypeName() {
		String type = model.getProperty("type");
		return type.length() > 0 ? type : "ele";
	}

	protected void attachView() {
		document.getPanel(7).showFor(this);
	}
}
