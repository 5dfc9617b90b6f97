package com.beldarex.doc;

/**
 * A view beside the editor's pages that follows the document shown: the editor hands it each
 * document that it comes to show.
 */
public interface DocumentView {
	void setDocument(DragData document);
}
