package com.beldarex.doc;

public class IfBlockPanel extends FieldInstance {

	public IfBlockPanel(Document2 editor, DocModelHolder holder) {
		super(editor, holder);
	}

	public IfBlockPanel(Document2 editor, DragData source) {
		this(editor, new DocModelHolder(source));
	}

	/**
	 * The copy gets model.clone() rather than the same holder instance.
	 */
	protected FieldInstance duplicate() {
		return new IfBlockPanel(document, (DocModelHolder) model.clone());
	}

	protected String getTypeName() {
		return "if";
	}
}
