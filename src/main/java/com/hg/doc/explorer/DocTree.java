/*
 * Shows the document hierarchy of a DocClient as a single-selection, drag-enabled tree with a
 * hidden root and the shared edit popup. Children load lazily: just before a node expands, its
 * DocNode.expand is called. Failures there are only logged, so the expansion itself is not vetoed.
 * handleClick toggles the checked flag of the item under the mouse.
 */
package com.hg.doc.explorer;

import com.beldarex.doc.DocClient;
import com.report.swing.ErrorLogger;

import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

public class DocTree extends JTree {

	public DocTree(DocClient c) {
		super(new DocTreeModel(c));
		setDragEnabled(true);
		setRootVisible(false);

		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);
		// Selects the first visible row, since the root itself is hidden.
		setSelectionRow(0);
		EditPopupMenu.install(this);

		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				DocNode node = (DocNode) event.getPath().getLastPathComponent();
				try {
					node.expand();

				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
			}
		});
	}

	// TODO 需要判断是否点在选择框上
	protected void handleClick(MouseEvent event) {
		int row = getRowForLocation(event.getX(), event.getY());
		// Clicks outside any row give -1 and are ignored.
		if (row >= 0) {
			DocNode node = (DocNode) getPathForRow(row).getLastPathComponent();
			DocItem docItem = (DocItem) node.getUserObject();

			docItem.setChecked(!docItem.isChecked());
			repaint();
		}
	}
}
