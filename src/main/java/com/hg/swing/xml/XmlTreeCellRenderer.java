/*
 * Tree cell renderer that keeps the default label and colours but changes the icon according to
 * the kind of node.
 */
package com.hg.swing.xml;

import com.report.swing.Resource;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class XmlTreeCellRenderer extends DefaultTreeCellRenderer {
	
	public XmlTreeCellRenderer() {
	}
	
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
    	
        // The default renderer returns itself, set up with the node's toString text, which the
        // wrappers make the qualified name; only the icons are changed after that.
        DefaultTreeCellRenderer result = (DefaultTreeCellRenderer)
        	super.getTreeCellRendererComponent(
                    tree, value, sel, expanded, leaf, row, hasFocus);

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        Object userObject = node.getUserObject();
        
        // The disabled icon is set as well so a disabled tree shows the same image; placeholder
        // nodes with no user object keep the default icon.
        if (userObject instanceof XmlElementWrapper) { // element
        	result.setIcon(Resource.getIcon("xmlele"));//$NON-NLS-1$
            result.setDisabledIcon(Resource.getIcon("xmlele"));//$NON-NLS-1$
        }
        else if (userObject instanceof XmlAttributeNode) { // Attribute
            result.setIcon(Resource.getIcon("xmlatt"));//$NON-NLS-1$
            result.setDisabledIcon(Resource.getIcon("xmlatt"));//$NON-NLS-1$
        } 
        
        return result;
    }

}
