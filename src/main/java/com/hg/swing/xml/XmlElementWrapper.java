/*
 * Wraps a dom4j element so a Swing tree node shows its qualified name.
 */
package com.hg.swing.xml;

import org.dom4j.Element;

public class XmlElementWrapper {
	
	public Element element;
	
	public XmlElementWrapper(Element element) {
		this.element = element;
	}

	public String toString() {
		return element.getQualifiedName();
	}
}
