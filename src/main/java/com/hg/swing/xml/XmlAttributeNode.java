/*
 * Wraps a dom4j attribute so a Swing tree node shows its qualified name.
 */
package com.hg.swing.xml;

import org.dom4j.Attribute;

public class XmlAttributeNode {

	public Attribute attribute;
	
	public XmlAttributeNode(Attribute attribute) {
		this.attribute = attribute;
	}
	
	public String toString() {
		return attribute.getQualifiedName();
	}
}
