/*
 * Shows the view of one ContentModel filling the panel. Swapping in a new model passes the old
 * model's state to it before its view is built.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class ContentPanel extends JComponent {
	private ContentModel content;

	/**
	 * The model must not be null, because its view is built at once.
	 */
	public ContentPanel(ContentModel content) {
		this.content = content;
		setLayout(new BorderLayout());
		add(this.content.createView(), BorderLayout.CENTER);
	}

	public ContentModel getContent() {
		return content;
	}

	public void setContent(ContentModel newContent) {
		removeAll();
		ContentState state = null;
		if (content != null)
			state = content.state;
		content = newContent;
		content.state = state;
		add(content.createView(), BorderLayout.CENTER);
		repaint();
	}
}
