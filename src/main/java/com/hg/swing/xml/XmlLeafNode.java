/*
 * Attribute tree node built without a placeholder child, whose isLoaded always returns true.
 */
package com.hg.swing.xml;

public class XmlLeafNode extends XmlElementNode {

	public XmlLeafNode(XmlAttributeNode attributeNode) {
		super(attributeNode);
	}
	
	public boolean isLoaded() {
		return true;
	}

}
