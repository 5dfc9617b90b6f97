/*
 * Tree model whose root node wraps the given element, with the root's first level of children
 * loaded at once.
 */
package com.hg.swing.xml;

import com.alvotec.util.HgException;
import com.report.swing.ErrorLogger;

import javax.swing.tree.DefaultTreeModel;

import org.dom4j.Element;

public class XmlTreeModel extends DefaultTreeModel {
	
	public XmlTreeModel(Element root) {
		super(new XmlElementNode(new XmlElementWrapper(root)));
		((XmlElementNode)getRoot()).removeAllChildren();
		// The loaded flag stays false here, so a later ensureLoaded on the root rebuilds the same
		// children.
		try {
			((XmlElementNode)getRoot()).loadChildren();
		} catch(HgException e) {
			ErrorLogger.log(e);
		}
	}

}
