package com.beldarex.doc;

import java.io.OutputStream;

/**
 * Writes a document as HTML.
 */
public class HtmlExporter {
	public void write(DragData doc, OutputStream out) throws Exception {
		// TODO #12: the document's paragraphs, tables, images and figures as HTML
		throw new UnsupportedOperationException("HTML export: TODO #12");
	}
}
