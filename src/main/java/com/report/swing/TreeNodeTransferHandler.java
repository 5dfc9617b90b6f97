/*
 * A transfer handler that lets the selected node of an XmlTree be copied as a data binding. It
 * takes the node's unique XML path, drops the last bracketed index, builds an XmlBinding for that
 * path against the tree's root element, and puts it in a TransferableMap keyed by the binding's
 * expression. Other components, or a tree with no selection, get no transferable.
 */
package com.report.swing;

import com.hg.swing.data.binding.DataBinding;
import com.hg.swing.xml.XmlAttributeNode;
import com.hg.swing.xml.XmlBinding;
import com.hg.swing.xml.XmlElementNode;
import com.hg.swing.xml.XmlElementWrapper;
import com.hg.swing.xml.XmlTree;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

class TreeNodeTransferHandler extends TransferHandler{
	protected Transferable createTransferable(JComponent c){
		if(c instanceof XmlTree){
			XmlTree tree = (XmlTree)c;
			TreePath ps = tree.getSelectionPath();
			if(ps!=null){
				TransferableMap tm = new TransferableMap();
				Object object = ((XmlElementNode)ps.getLastPathComponent()).getUserObject();
				DataBinding binder;
				String path = null;
				if(object instanceof XmlElementWrapper){
					path = ((XmlElementWrapper)object).element.getUniquePath();
				}else{
					XmlAttributeNode attributeNode = (XmlAttributeNode)object;
					path = attributeNode.attribute.getUniquePath();
				}
				// Only the last bracketed predicate is removed, so the binding refers to all
				// siblings at that level; for example "/a[1]/b[2]" becomes "/a[1]/b".
				if(path.indexOf("[")>0){
					path = path.substring(0, path.lastIndexOf("["))
						+ path.substring(path.lastIndexOf("]") + 1);
				}
				binder = new XmlBinding(((XmlElementWrapper)((XmlElementNode)tree.getModel().getRoot())
					.getUserObject()).element,
					path);
				tm.put(binder.toExpression(),binder);
				
				return tm;
			}
		}
		return null;
	}
	
	public int getSourceActions(JComponent c){
		// Copy is the only action offered, so a drag never removes anything from the tree.
		return COPY;
	}
}
