package com.beldarex.doc;

import com.alvotec.util.Config;
import com.report.swing.Resource;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws a node of the data panel's tree (DesignTree) with the icon of its kind: a parameter with
 * its input type, a row set with its connection, a connection with its URL.
 */
public class NodeRenderer extends DefaultTreeCellRenderer {
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object item = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (value instanceof TreeRoot) {
			String kind = ((TreeRoot) value).kind;
			setIcon(Resource.getIcon(kind.equals("params") ? "param" : kind.equals("rowsets") ? "xtable" : "server"));
		} else if (item instanceof OptionItem) {
			setIcon(Resource.getIcon("param"));
			setText(item + " : " + ((OptionItem) item).type);
		} else if (item instanceof GroupNode) {
			setIcon(Resource.getIcon("xtable"));
			String conn = ((GroupNode) item).getConnection();
			setText(((GroupNode) item).name + (conn != null && conn.length() > 0 ? " @" + conn : ""));
		} else if (item instanceof Config) {
			setIcon(Resource.getIcon("server"));
			setText(((Config) item).name + " : " + ((Config) item).url);
		}
		return this;
	}
}
