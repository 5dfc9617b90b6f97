package com.beldarex.doc;

import java.awt.Point;

/**
 * The editor's drop target for documents: a document read in the background (DocumentLoadTask)
 * is shown at the point where it was dropped.
 */
public class CursorStyles
{
	public void displayDocument(DragData doc, Point point)
	{
		// TODO #17: the document's content is inserted at the point on the canvas
	}
}
