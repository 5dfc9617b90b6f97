/*
 * Callback that receives the tree and the text entered for the selected node.
 */
package com.hg.swing.xml;

public interface XmlValueListener {
    public void onValueEdited(XmlTree tree, String value);
}
