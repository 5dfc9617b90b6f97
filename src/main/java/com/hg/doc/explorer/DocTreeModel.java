package com.hg.doc.explorer;

import com.beldarex.doc.DocClient;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The document tree of a client: under a hidden root, the node of the server's top folder.
 */
public class DocTreeModel extends DefaultTreeModel {
	public DocTreeModel(DocClient client) {
		super(new DefaultMutableTreeNode());
		((DefaultMutableTreeNode) getRoot()).add(new DocNode(new DocBrowser(client, "")));
	}
}
