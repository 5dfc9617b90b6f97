package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.hg.sql.Connection2;

import java.util.HashMap;

/**
 * Content that is expanded only after the document has been laid out, such as a block that
 * refers to page numbers. Expanding it gives a figure whose children take its place.
 */
public class DocDeferredNode extends Element2 {
	public DocDeferredNode(DragData dragData) {
		super(dragData);
	}

	public DocDeferredNode(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "defer";
	}

	protected Element2 createInstance(DragData dragData) {
		return new Figure(dragData, getAttributes());
	}

	public Object clone() {
		return new DocDeferredNode(context, getAttributes());
	}

	/**
	 * While the document is being filled, the node stays as it is in the new document, which is
	 * marked pending. Once it belongs to that document, it expands to a figure.
	 */
	public Element2 expand(Connection2 cn) throws HgException {
		DragData target = DocSession.createContext(cn);
		if (context != target) {
			target.pending = true;
			DocDeferredNode copy = new DocDeferredNode(target, getAttributes());
			copy.children.addAll(children);
			return copy;
		}
		return super.expand(cn);
	}
}
