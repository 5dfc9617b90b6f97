/*
 * JTree over an XmlTreeModel that loads a node's children just before the node expands and draws
 * elements and attributes with separate icons.
 */
package com.hg.swing.xml;

import com.report.swing.ErrorLogger;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

import org.dom4j.Element;

public class XmlTree extends JTree {
	
	public XmlTree(Element root) {
		super(new XmlTreeModel(root));
		
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent ev) throws ExpandVetoException {
				// Loading runs before JTree reads the children, so the placeholder is replaced in
				// time; a failure is only logged, and the expansion still goes ahead.
				try {
					Object e = ev.getPath().getLastPathComponent();
					if(e instanceof XmlElementNode) {
						((XmlElementNode)e).ensureLoaded();
					}
				}
				catch(Exception ex) {
					ErrorLogger.log(ex);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent ev) throws ExpandVetoException {
				
			}
		});
		this.setCellRenderer(new XmlTreeCellRenderer());
	}
	
}
