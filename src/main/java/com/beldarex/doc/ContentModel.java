package com.beldarex.doc;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The content of a document tab: its canvas, and the state of its view.
 */
public class ContentModel {
	public ContentState state = new ContentState();
	private DocPane pane;

	public ContentModel(DocPane pane) {
		this.pane = pane;
	}

	public DocPane getPane() {
		return pane;
	}

	/**
	 * The canvas in its scroll pane.
	 */
	public JComponent createView() {
		JScrollPane scroller = new JScrollPane(pane);
		scroller.getVerticalScrollBar().setUnitIncrement(DocPane.GAP);
		return scroller;
	}
}
