/*
 * Drives XmlPanel on the Swing event thread over a fixed orders document, checking how it loads
 * the tree lazily, renders labels with icons, searches, selects nodes and passes on edited values.
 * onEdt runs each job and rethrows its failure in the test thread; find reaches the panel's inner
 * widgets by type; label reads a row's rendered text and checks its icon. Tests pick the search
 * field and the value field by their position in find's result, so they rely on the order in which
 * the panel adds them.
 */
package com.hg.swing.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.report.swing.Resource;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The panel's jobs, each run on the event thread over a small orders document. */
class XmlPanelTest {
	/**
	 * Root orders with attribute region, two orders (the second holding items with sku
	 * attributes), and a note.
	 */
	static final String XML = "<orders region=\"north\"><order id=\"1\"><customer>Alice</customer></order>"
			+ "<order id=\"2\"><customer>Bob</customer><items><item sku=\"A1\">pen</item><item sku=\"B2\">ink</item></items></order>"
			+ "<note>Deliver before noon</note></orders>";

	/**
	 * Lets the jobs throw checked exceptions from inside a lambda.
	 */
	interface Job { void run() throws Exception; }

	static void onEdt(Job job) throws Exception {
		Exception[] err = new Exception[1];
		// Exceptions are caught and rethrown after the wait; errors such as failed assertions are
		// wrapped by invokeAndWait in InvocationTargetException, which onEdt throws as well.
		SwingUtilities.invokeAndWait(() -> { try { job.run(); } catch (Exception e) { err[0] = e; } });
		if (err[0] != null) throw err[0];
	}

	/**
	 * Walks depth-first in getComponents order, adding each match before searching its children;
	 * the search field comes out first and the value field second.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type, List<T> into) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) into.add(type.cast(x));
			if (x instanceof Container) find((Container) x, type, into);
		}
		return into;
	}

	static String label(XmlTree tree, int row, String icon) {
		// Asks the tree's renderer for the row's node unselected, collapsed and without focus, and
		// checks its icon against the named resource before returning the text.
		JLabel l = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
				tree.getPathForRow(row).getLastPathComponent(), false, false, false, row, false);
		assertSame(Resource.getIcon(icon), l.getIcon());
		return l.getText();
	}

	@Test
	void setRootShowsElementsAndAttributesLazily() throws Exception {
		Document doc = DocumentHelper.parseText(XML);
		onEdt(() -> {
			XmlPanel p = new XmlPanel();
			p.setRoot(doc.getRootElement());
			XmlTree tree = p.tree;
			// Only the root's level is shown: orders, region, two orders and note.
			assertEquals(5, tree.getRowCount());
			assertEquals("orders", label(tree, 0, "xmlele"));
			assertEquals("region", label(tree, 1, "xmlatt"));
			XmlElementNode order = (XmlElementNode) tree.getPathForRow(3).getLastPathComponent();
			// Before loading, order 2 reports one child, though it holds an attribute and two
			// elements; expanding it loads them.
			assertFalse(order.isLoaded());
			assertEquals(1, order.getChildCount());
			tree.expandRow(3);
			assertTrue(order.isLoaded());
			// After expansion, row 4 is id, row 5 is the customer, and row 6 is items.
			assertEquals("id", label(tree, 4, "xmlatt"));
			assertEquals("items", label(tree, 6, "xmlele"));
			tree.setSelectionRow(5);
			assertEquals("Bob", find(p, JTextField.class, new ArrayList<>()).get(1).getText());
		});
	}

	/** A miss opens a modal message, so a broken search fails by the timeout. */
	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void searchMatchesNameAndTextAndWrapsAround() throws Exception {
		Document doc = DocumentHelper.parseText(XML);
		onEdt(() -> {
			XmlPanel p = new XmlPanel();
			p.setRoot(doc.getRootElement());
			// The search field is the first text field found.
			JTextField search = find(p, JTextField.class, new ArrayList<>()).get(0);
			// The search ignores case and matches element names: NOTE finds note.
			search.setText("NOTE");
			search.postActionEvent();
			assertEquals("/orders/note", p.getSelectedUniquePath());
			// After note, the last node, the search wraps around to the start and matches text:
			// alice finds the first customer.
			search.setText("alice");
			search.postActionEvent();
			assertEquals("/orders/order[1]/customer", p.getSelectedUniquePath());
		});
	}

	@Test
	void selectNodeExpandsToItAndGivesTextAndPath() throws Exception {
		Document doc = DocumentHelper.parseText(XML);
		onEdt(() -> {
			XmlPanel p = new XmlPanel();
			p.setRoot(doc.getRootElement());
			// Selecting a deep attribute expands its lazily loaded ancestors so the node can be
			// selected.
			p.selectNode(doc.selectSingleNode("/orders/order[2]/items/item[2]/@sku"));
			assertEquals("B2", p.getSelectedText());
			assertEquals("/orders/order[2]/items/item[2]/@sku", p.getSelectedUniquePath());
		});
	}

	@Test
	void editedValueGoesToTheListenerOnEnterAndOk() throws Exception {
		Document doc = DocumentHelper.parseText(XML);
		onEdt(() -> {
			XmlPanel p = new XmlPanel();
			List<String> got = new ArrayList<>();
			p.listener = (tree, value) -> got.add(value);
			p.setRoot(doc.getRootElement());
			// Editing is switched on before selection, so the value field is editable.
			p.setEditing(true);
			p.selectNode(doc.selectSingleNode("/orders/note"));
			JTextField value = find(p, JTextField.class, new ArrayList<>()).get(1);
			assertEquals("Deliver before noon", value.getText());
			assertTrue(value.isEditable());
			value.setText("Deliver at once");
			value.postActionEvent();
			List<JButton> buttons = find(p, JButton.class, new ArrayList<>());
			// The OK button is taken to be the last button found.
			AbstractButton ok = buttons.get(buttons.size() - 1);
			assertTrue(ok.isVisible());
			ok.doClick();
			// The listener is called once on Enter and once on OK, each time with the edited text.
			assertEquals(List.of("Deliver at once", "Deliver at once"), got);
		});
	}
}
