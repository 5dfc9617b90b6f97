package com.hg.doc.explorer;

import com.alvotec.util.HgException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the document tree, holding a DocItem. Its children are loaded from the item when the
 * node first opens; until then it shows that it may have some.
 */
public class DocNode extends DefaultMutableTreeNode {
	private boolean loaded;

	public DocNode(DocItem item) {
		super(item);
	}

	public boolean isLeaf() {
		return loaded && getChildCount() == 0;
	}

	/** Loads the children the first time. */
	public void expand() throws HgException {
		if (!loaded)
			reload();
	}

	/**
	 * Reads the item again: its label, and its children. A child that was there already keeps its
	 * node, by its label, so that the tree still shows it where it was.
	 */
	public void reload() throws HgException {
		ArrayList children = ((DocItem) getUserObject()).loadChildren();
		HashMap kept = new HashMap();
		for (int i = 0; i < getChildCount(); i++)
			kept.put(getChildAt(i).toString(), getChildAt(i));
		removeAllChildren();
		for (int i = 0; i < children.size(); i++) {
			DocNode child = (DocNode) children.get(i);
			add(kept.containsKey(child.toString()) ? (DocNode) kept.get(child.toString()) : child);
		}
		loaded = true;
	}

	/** A new panel that shows the item as it is now. */
	public Component getPanel() throws HgException {
		return ((DocItem) getUserObject()).createComponent();
	}
}
