package com.hg.jpdviewer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the bookmark tree. The root holds the document title, every other node a
 * BookmarkEntry.
 */
public class BookmarkNode extends DefaultMutableTreeNode {
	public BookmarkNode(Object userObject) {
		super(userObject);
	}
}
