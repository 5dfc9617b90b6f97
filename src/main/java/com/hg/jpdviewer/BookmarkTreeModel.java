package com.hg.jpdviewer;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * The bookmark tree of a document: a root named by the title, and one node per destination, nested
 * as the destinations are.
 */
public class BookmarkTreeModel extends DefaultTreeModel {
	public BookmarkTreeModel(ArrayList destinations, String rootTitle) {
		super(new BookmarkNode(rootTitle));
		addNodes((BookmarkNode) getRoot(), destinations);
	}

	private static void addNodes(BookmarkNode parent, ArrayList destinations) {
		for (int i = 0; i < destinations.size(); i++) {
			Destination d = (Destination) destinations.get(i);
			BookmarkNode node = new BookmarkNode(new BookmarkEntry(d));
			parent.add(node);
			addNodes(node, d.children);
		}
	}
}
