/*
 * Drives drag and drop for an XML tree view. createTransferable turns each selected element or
 * attribute into a path expression shaped by the host's drag type; when the host is editable, it
 * also serializes the selection as XML and records the dragged nodes and their parents. importData
 * merges that XML into the element under the current selection, and after a move exportDone
 * removes the originals, skipping the nodes that pasteElement nulled out because they contain the
 * drop target.
 */
package com.beldarex.doc;

import com.report.swing.ObjectTransferable;
import com.hg.swing.xml.XmlAttributeNode;
import com.hg.swing.xml.XmlElementNode;
import com.hg.swing.xml.XmlElementWrapper;
import com.hg.swing.xml.XmlTree;
import com.alvotec.util.XmlUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TreeTransferHandler extends TransferHandler {
	public static final int COPY = DnDConstants.ACTION_COPY;
	public static final int MOVE = DnDConstants.ACTION_MOVE;
	private TreeHost host;
	private XmlElementNode[] dragNodes;
	private XmlElementNode[] dragParents;
	public static final DataFlavor ELEMENT_FLAVOR;
	static Class elementClass;
	static {
		Class class1 = elementClass;
		if (class1 == null) {
			try {
				class1 = Class.forName("org.dom4j.Element");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			elementClass = class1;
		}
		ELEMENT_FLAVOR = new DataFlavor(class1, "dom4jElement");
	}

	public TreeTransferHandler(TreeHost host) {
		this.host = host;
	}

	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		if (!host.isEditable()) {
			return false;
		}
		for (int i = 0; i < flavors.length; i++) {
			// Flavors are compared by identity, so only the ELEMENT_FLAVOR instance itself passes,
			// as put into transferables built here.
			if (flavors[i] == ELEMENT_FLAVOR) {
				return true;
			}
		}
		return false;
	}

	protected Transferable createTransferable(JComponent c) {
		if (c instanceof XmlTree) {
			TreePath[] paths = ((XmlTree) c).getSelectionPaths();
			if (paths == null) {
				return null;
			}
			int mode = host.getDragType();
			String[] arr = new String[paths.length];
			String x = null;
			XmlElementNode treeNode;
			StringBuffer fieldExpr = new StringBuffer();
			Object userObject;
			for (int i = 0; i < paths.length; i++) {
				treeNode = (XmlElementNode) paths[i].getLastPathComponent();
				userObject = treeNode.getUserObject();
				int pathProfile; // xdoc=1, html=2, others=0
				String pathName;
				String name;
				if (userObject instanceof XmlElementWrapper) {
					pathName = ((XmlElementWrapper) userObject).element.getUniquePath();
					name = ((XmlElementWrapper) userObject).element.getName();
				} else {
					pathName = ((XmlAttributeNode) userObject).attribute.getUniquePath();
					name = ((XmlAttributeNode) userObject).attribute.getName();
				}
				if (pathName.startsWith("/xdoc")) {
					pathProfile = 1;
				} else if (pathName.startsWith("/html")) {
					pathProfile = 2;
				} else {
					pathProfile = 0;
				}
				// The first path step is dropped, so "/xdoc/body/p[2]" becomes "body/p[2]"; a
				// single-step "/row" becomes "/xdata/row", and any other single step is kept as
				// is.
				if (pathName.indexOf("/", 1) > 0) {
					pathName = pathName.substring(pathName.indexOf("/", 1) + 1);
				} else if (pathName.equals("/row")) {
					pathName = "/xdata/row";
				}
				if (mode == 15 || mode == 10 || mode == 12 || mode == 13 || mode == 17 || mode == 14
				        || mode == -2 || mode == -1 || mode == -3 || mode == -4 || mode == -5) {
					// these modes address all matching nodes, so drop the position predicate
					if (pathName.indexOf("[") > 0) {
						// Only the last bracketed predicate goes: "body/p[2]" becomes "body/p",
						// while "a[1]/b[3]" becomes "a[1]/b".
						pathName = pathName.substring(0, pathName.lastIndexOf("[")) + pathName.substring(pathName.lastIndexOf("]") + 1);
					}
					if (mode == 15 || mode == 10) {
						// Modes 15 and 10 wrap the path as xpath(...) unless the host document's
						// view is "table".
						if (!host.getDocument().getView().equals("table")) {
							pathName = "xpath(" + pathName + ")";
						}
					}
				} else if (mode == 19 && pathProfile != 0 || mode == -7) {
					pathName = "xml(" + pathName + ")";
				} else if (mode != -6 && userObject instanceof XmlElementWrapper
				        && (((((XmlElementWrapper) userObject).element.attributeCount() > 0) || (((XmlElementWrapper) userObject).element
				                .elements().size() > 0)))) {
					// In the remaining modes, elements that have attributes or child elements get
					// /text() appended, so "item" with an id attribute becomes "item/text()";
					// attributes and leaf elements keep the bare path.
					pathName = pathName + "/" + "text()";
				}
				// The aggregate wrap runs after predicate removal, so mode -2 on "/xdoc/body/p[2]"
				// yields "sum(body/p)" and the field text "${sum(body/p)}".
				if (mode == -2) {
					pathName = "sum(" + pathName + ")";
				} else if (mode == -1) {
					pathName = "count(" + pathName + ")";
				} else if (mode == -3) {
					pathName = "avg(" + pathName + ")";
				} else if (mode == -4) {
					pathName = "max(" + pathName + ")";
				} else if (mode == -5) {
					pathName = "min(" + pathName + ")";
				}
				fieldExpr.append("${" + pathName + "}");
				// Mode -6 keeps only the first selected path as a single expression and stops,
				// leaving the expression array unfilled.
				if (mode == -6) {
					x = "${" + pathName + "}";
					break;
				}
				arr[i] = host.buildExpression(pathName, pathProfile, name);
			}
			// Only an editable host records drag sources and adds the XML payload.
			if (host.isEditable()) {
				dragNodes = new XmlElementNode[paths.length];
				dragParents = new XmlElementNode[paths.length];
				StringBuffer extra = new StringBuffer(); // serialized dragged elements
				for (int i = 0; i < paths.length; i++) {
					dragNodes[i] = (XmlElementNode) paths[i].getLastPathComponent();
					dragParents[i] = (XmlElementNode) dragNodes[i].getParent();
					userObject = dragNodes[i].getUserObject();
					if (userObject instanceof XmlElementWrapper) {
						extra.append(((XmlElementWrapper) userObject).element.asXML());
					}
				}
				Element wrapper = DocumentHelper.createElement("xml");
				for (int i = 0; i < paths.length; i++) {
					userObject = dragNodes[i].getUserObject();
					if (userObject instanceof XmlAttributeNode) {
						Attribute attr = ((XmlAttributeNode) userObject).attribute;
						wrapper.addAttribute(attr.getName(), attr.getText());
					}
				}
				String rootStr = wrapper.asXML();
				if (extra.length() > 0) {
					extra.append("</xml>");
					// The wrapper holds only attributes, so its XML ends with the two-character
					// empty-tag close; cutting those characters and adding ">" reopens it so the
					// element XML and "</xml>" can follow. With no element selected, the
					// self-closed wrapper is used as is.
					rootStr = rootStr.substring(0, rootStr.length() - 2) + ">" + extra.toString();
				}
				// Payload order is path data, then the concatenated ${...} field text, then the
				// XML string, matching the flavor order.
				return new ObjectTransferable(new Object[] { mode == -6 ? (Object) x : arr, fieldExpr.toString(), rootStr },
				        new DataFlavor[] { mode == -6 ? TransferFlavors.PATH_FLAVOR : TransferFlavors.PATH_LIST_FLAVOR,
				                DataFlavor.stringFlavor, ELEMENT_FLAVOR });
			} else {
				if (mode == -6) {
					return new ObjectTransferable(new Object[] { x, fieldExpr.toString() },
					        new DataFlavor[] { TransferFlavors.PATH_FLAVOR, DataFlavor.stringFlavor });
				} else {
					dragNodes = null;
					return new ObjectTransferable(new Object[] { arr, fieldExpr.toString() },
					        new DataFlavor[] { TransferFlavors.PATH_LIST_FLAVOR, DataFlavor.stringFlavor });
				}
			}
		}
		return null;
	}

	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	public boolean importData(JComponent c, Transferable t) {
		XmlTree tree = (XmlTree) c;
		if (host.isEditable()) {
			TreePath target = tree.getSelectionPath();
			if (target == null) {
				return false;
			}
			DataFlavor[] flavors = t.getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {
				try {
					DataFlavor flavor = flavors[i];
					if (flavor == ELEMENT_FLAVOR) {
						// The dropped XML is merged with overwrite false, so the wrapper's
						// children and attributes join the target rather than the wrapper itself.
						Element node = XmlUtil.parseText((String) t.getTransferData(flavor)).getRootElement();
						pasteElement(tree, target, node, false);
						return true;
					}
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}

	private void pasteElement(XmlTree tree, TreePath target, Element newElement, boolean overwrite) {
		XmlElementNode storedTreeNode = (XmlElementNode) target.getLastPathComponent();
		Object userObject = storedTreeNode.getUserObject();
		Element targetElement = null;
		if (userObject instanceof XmlElementWrapper) {
			// drop to element
			targetElement = ((XmlElementWrapper) userObject).element;
		} else {
			// drop to attribute, use parent
			storedTreeNode = (XmlElementNode) target.getPathComponent(target.getPathCount() - 2);
			targetElement = ((XmlElementWrapper) storedTreeNode.getUserObject()).element;
		}
		if (!overwrite) {
			Element element;
			Iterator iter = newElement.elementIterator();
			while (iter.hasNext()) {
				element = (Element) iter.next();
				// dom4j refuses to add a node that still has a parent, so each child is detached
				// first.
				element.setParent(null);
				targetElement.add(element);
			}
			Attribute attr;
			iter = newElement.attributeIterator();
			while (iter.hasNext()) {
				attr = (Attribute) iter.next();
				// An attribute already present on the target is kept, and the dropped one with the
				// same name is skipped.
				if (targetElement.attribute(attr.getName()) == null) {
					attr.setParent(null);
					targetElement.add(attr);
				}
			}
		} else {
			targetElement.add(newElement);
		}
		// dragged nodes that contain the drop target are not removed after the move
		Object[] destPath = target.getPath();
		if (dragNodes != null) {
			for (int i = 0; i < dragNodes.length; i++) {
				TreeNode[] sourcePath = dragNodes[i].getPath();
				// A dragged node counts as containing the target when its whole tree path is an
				// identity prefix of the target's path; removing such a node on move would delete
				// the pasted content with it.
				if (destPath.length >= sourcePath.length) {
					boolean parentFound = true;
					for (int j = 0; j < sourcePath.length; j++) {
						if (destPath[j] != sourcePath[j]) {
							parentFound = false;
							break;
						}
					}
					if (parentFound) {
						dragNodes[i] = null;
					}
				}
			}
		}
		try {
			// Reloading the target's tree node makes the new children appear; failures are ignored
			// and the UI is still refreshed.
			storedTreeNode.loadChildren();
			tree.expandPath(target);
		} catch (Exception e) {
		}
		tree.updateUI();
	}

	protected void exportDone(JComponent c, Transferable data, int action) {
		if (action == MOVE) {
			XmlTree tree = (XmlTree) c;
			if (!host.isEditable()) {
				return;
			}
			if (dragNodes == null) {
				return;
			}
			// Parents go into a set so that each is reloaded once, even when several of its
			// children were moved.
			HashSet parentSet = new HashSet();
			for (int i = 0; i < dragNodes.length; i++) {
				if (dragNodes[i] == null) {
					continue; // contains the drop target
				}
				Object userObject = dragNodes[i].getUserObject();
				if (userObject instanceof XmlElementWrapper) {
					Element element = ((XmlElementWrapper) userObject).element;
					// Elements already detached are skipped, and each moved node's original parent
					// is queued for reload.
					if (element.getParent() != null) {
						element.getParent().remove(element);
					}

				} else {
					Attribute attr = ((XmlAttributeNode) userObject).attribute;
					attr.getParent().remove(attr);
				}
				parentSet.add(dragParents[i]);
			}
			// update tree
			Iterator iter = parentSet.iterator();
			XmlElementNode parent;
			while (iter.hasNext()) {
				try {
					parent = (XmlElementNode) iter.next();
					parent.loadChildren();

				} catch (Exception e) {
				}
			}
			tree.updateUI();
			// Clearing dragNodes ends the move, so a later exportDone without a new drag removes
			// nothing.
			dragNodes = null;
		}
	}
}
