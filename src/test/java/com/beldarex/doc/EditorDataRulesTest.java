/*
 * Checks how a document's data survives a round trip and a merge, and what path a dragged XML node
 * produces. An xdoc text is parsed into a DragData, written back with TransferUtil.toXml and
 * parsed again, and its params, xdata url, rowsets and connections must come back unchanged. A
 * second test merges one parsed document into another that a Document2 shows on the event thread.
 * The helpers host and drag build an XmlTree with a TreeTransferHandler over a fake TreeHost. They
 * export the selected row to a private clipboard and return the Transferable, so each assertion
 * reads one flavor of the node's path.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.Config;
import com.alvotec.util.XmlUtil;
import com.hg.swing.xml.XmlTree;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

/**
 * The rules that the data design rests on: how the design is kept and merged, and how a node of
 * the XML data becomes a path expression.
 */
class EditorDataRulesTest {
	@Test
	void theDesignIsKeptInXdocAndFollowsItsEdits() throws Exception {
		// The document has a parameter whose text holds a newline, an xdata url, a connection, and
		// a rowset that names that connection, so every part of the design goes through the round
		// trip.
		DragData doc = TransferUtil.parse("<xdoc><param label=\"a\" key=\"1\">x\ny</param><xdata url=\"d.xml\"/>"
				+ "<conn name=\"c\" url=\"jdbc:h2:mem:r\"/><rowset name=\"r\" query=\"select 1\" connection=\"c\" pageSize=\"5\"/></xdoc>");
		// Writes the design out and parses it again; the assertions below read only the copy.
		DragData again = TransferUtil.parse(TransferUtil.toXml(doc, false));
		// The newline inside the param body must come back in the items text, so text content is
		// kept verbatim.
		assertEquals("x\ny", ((OptionItem) again.params.get(0)).items);
		assertEquals("d.xml", again.xdataUrl);
		assertEquals("5", ((GroupNode) again.groups.get("r")).getPageSize());
		assertEquals("jdbc:h2:mem:r", ((Config) again.connections.get("c")).url);
		((Config) doc.connections.get("c")).name = "d";
		// Only the Config's name was changed, so the map still keys the connection by c until
		// updateConnections rekeys it, which the next assertion shows as [d].
		doc.updateConnections();
		assertEquals("[d]", doc.connections.keySet().toString());
		// After updateParams, getString on the label a gives that parameter's key, 1.
		doc.updateParams();
		assertEquals("1", doc.getString("a"));
	}

	@Test
	void pastedParametersReplaceThoseOfTheirLabelInPlace() throws Exception {
		// An array so that the lambda can reach both documents; label b is in both, and label c is
		// only in the pasted one.
		DragData[] doc = { TransferUtil.parse("<xdoc><param label=\"a\"/><param label=\"b\" key=\"1\"/></xdoc>"),
				TransferUtil.parse("<xdoc><param label=\"b\" key=\"2\"/><param label=\"c\"/></xdoc>") };
		// The editor is a Swing component, so it is built and fed on the event thread;
		// invokeAndWait returns only after the merge.
		SwingUtilities.invokeAndWait(() -> {
			Document2 editor = new Document2();
			editor.addDocument(doc[0]);
			// mergeFrom on the editor's DocPanel merges the second document into the first, which
			// is changed in place.
			EditorJobsTest.find(editor, DocPanel.class).mergeFrom(doc[1]);
		});
		// b keeps its place between a and c and is not doubled, c is appended, and b now carries
		// the pasted key 2.
		assertEquals("[a, b, c]", EditorDataJobsTest.labels(doc[0]).toString());
		assertEquals("2", ((OptionItem) doc[0].params.get(1)).key);
	}

	/** A host of the drag type and document view given, whose nodes give their path. */
	static TreeHost host(int type, String view, boolean editable) {
		// A fresh DragData with the view set; getDocument returns this same instance on every
		// call.
		DragData doc = new DragData();
		doc.setView(view);
		return new TreeHost() {
			public boolean isEditable() {
				return editable;
			}

			public int getDragType() {
				return type;
			}

			public DragData getDocument() {
				return doc;
			}

			// Returns the profile, a colon and the path, so the path-list flavor shows which
			// profile the handler asked for, as in 1:body/para/text().
			public String buildExpression(String path, int profile, String name) {
				return profile + ":" + path;
			}
		};
	}

	static Transferable drag(String xml, int row, TreeHost host) throws Exception {
		// A one-slot array that carries the result out of the event-thread lambda.
		Transferable[] t = new Transferable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The tree's root is the root element of the parsed text, and row 0 shows it.
				XmlTree tree = new XmlTree(XmlUtil.parseText(xml).getRootElement());
				tree.setTransferHandler(new TreeTransferHandler(host));
				// Expanding row 1 shows its children; in the xdoc sample, the selected row 2 is
				// the para, whose paths below all end in body/para.
				tree.expandRow(1);
				tree.setSelectionRow(row);
				Clipboard clip = new Clipboard("test");
				// Exporting to a local Clipboard builds the handler's Transferable and leaves the
				// system clipboard alone.
				tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
				t[0] = clip.getContents(null);
			} catch (Exception e) {
				// Wraps checked failures so they can leave the Runnable; invokeAndWait then
				// rethrows them inside an InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
		return t[0];
	}

	@Test
	void xmlNodesGiveTheirPathByTypeAndProfile() throws Exception {
		String xdoc = "<xdoc><body><para a=\"1\"><text>x</text></para></body></xdoc>";
		Transferable t = drag(xdoc, 2, host(0, "page", false));
		// With drag type 0 in a page view, a para holding text gives its text() path wrapped in
		// ${...}, while the path list carries profile 1.
		assertEquals("${body/para/text()}", t.getTransferData(DataFlavor.stringFlavor));
		assertEquals("1:body/para/text()", ((String[]) t.getTransferData(TransferFlavors.PATH_LIST_FLAVOR))[0]);
		// A lone root element gives an absolute path under /xdata, and the path list carries
		// profile 0.
		assertEquals("${/xdata/row}", drag("<row/>", 0, host(0, "page", false)).getTransferData(DataFlavor.stringFlavor));
		assertEquals("0:/xdata/row", ((String[]) drag("<row/>", 0, host(0, "page", false))
				.getTransferData(TransferFlavors.PATH_LIST_FLAVOR))[0]);
		// Drag type 10 in a table view gives the element path with no text() step.
		assertEquals("${body/para}", drag(xdoc, 2, host(10, "table", false)).getTransferData(DataFlavor.stringFlavor));
		// Drag type 19 wraps the element path in xml(...).
		assertEquals("${xml(body/para)}", drag(xdoc, 2, host(19, "page", false)).getTransferData(DataFlavor.stringFlavor));
		// With drag type -6, the expression is placed on PATH_FLAVOR.
		Transferable text = drag(xdoc, 2, host(-6, "page", false));
		assertEquals("${body/para}", text.getTransferData(TransferFlavors.PATH_FLAVOR));
		// An editable host also exports the element itself, inside an xml wrapper element, under
		// ELEMENT_FLAVOR.
		Transferable moved = drag(xdoc, 2, host(0, "page", true));
		assertTrue(moved.getTransferData(TreeTransferHandler.ELEMENT_FLAVOR).toString().startsWith("<xml><para a=\"1\">"));
	}
}
