/*
 * Tree node for an XML element or attribute that builds its children lazily. The element
 * constructor adds an empty placeholder child when the element has attributes or child elements,
 * so the tree shows an expand handle. ensureLoaded runs loadChildren once, replacing the
 * placeholder with attribute leaves followed by element nodes, and each of those element nodes
 * carries its own placeholder in turn.
 */
package com.hg.swing.xml;

import com.alvotec.util.HgException;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XmlElementNode extends DefaultMutableTreeNode {

	private boolean loaded = false;
	
	public XmlElementNode(XmlElementWrapper element) {
		super(element);
		// placeholder child so the node can be expanded before loading
		if(element.element.elements().size() > 0 || element.element.attributes().size() > 0) {
		    add(new DefaultMutableTreeNode());
		}
	}
	
	public XmlElementNode(XmlAttributeNode attributeNode) {
		super(attributeNode);
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void ensureLoaded() throws HgException {
		if(!loaded) {
			loadChildren();
			loaded = true;
		}
	}

	public void loadChildren() throws HgException {
		Element e = ((XmlElementWrapper)getUserObject()).element;
		removeAllChildren();
		
		List attributes = e.attributes();
		for (int i = 0; i < attributes.size(); i++) {
			XmlLeafNode child = new XmlLeafNode(
				new XmlAttributeNode((Attribute)attributes.get(i)));
			add(child);
		}
		
		List elements = e.elements();
		for (int i = 0; i < elements.size(); i++) {
			Element ce = (Element)elements.get(i);
			add(new XmlElementNode(new XmlElementWrapper(ce)));
		}
	}
}
