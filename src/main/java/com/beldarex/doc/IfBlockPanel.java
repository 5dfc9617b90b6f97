package com.beldarex.doc;

public class IfBlockPanel extends FieldInstance {

	public IfBlockPanel(DocEditor editor, DocModelHolder holder) {
		super(editor, holder);
	}

	public IfBlockPanel(DocEditor editor, DragData source) {
		this(editor, new DocModelHolder(source));
	}

	/**
	 * The copy gets holder.clone() rather than the same holder instance.
	 */
	protected FieldInstance createCopy() {
		return new IfBlockPanel(editor, (DocModelHolder) holder.clone());
	}

	protected String getBlockName() {
		return "if";
	}
}
