package com.beldarex.doc;

/**
 * What the drag and drop of an XML data tree (TreeTransferHandler) asks of the panel that holds it.
 */
public interface TreeHost {
	/** True when the tree's nodes may be moved and copied inside it. */
	boolean isEditable();

	/** The drag type that the nodes are dragged with (DragHandler). */
	int getDragType();

	/** The document being designed. */
	DragData getDocument();

	/**
	 * What a dragged node gives the page: its path (without the root, and with the drag type's
	 * function), the profile of the data (1 xdoc, 2 html, 0 other) and the node's name.
	 */
	String buildExpression(String path, int profile, String name);
}
