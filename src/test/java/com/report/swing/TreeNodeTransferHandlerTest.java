/*
 * Checks that TreeNodeTransferHandler exports a selected XML tree node as an XmlBinding. The node
 * is exported to a private Clipboard, which runs the handler's copy path without a real drag
 * gesture. The flavor's name, the binding's alias and its columns are collected and compared with
 * the expected list.
 */
package com.report.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.sql.Column;
import com.hg.swing.xml.XmlBinding;
import com.hg.swing.xml.XmlPanel;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class TreeNodeTransferHandlerTest {
	@Test
	void dragsANodeAsAnXpathBindingWithVarcharColumns() throws Exception {
		Document doc = DocumentHelper.parseText("<orders><order id=\"1\"><customer>Alice</customer>"
				+ "<line><sku>A1</sku></line><line><sku>B2</sku></line></order><order id=\"2\"/></orders>");
		List<String> got = new ArrayList<>();
		// The Runnable given to invokeAndWait cannot throw checked exceptions, so they are kept
		// here and rethrown on the test thread.
		Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				XmlPanel p = new XmlPanel();
				p.setRoot(doc.getRootElement());
				p.tree.setTransferHandler(new TreeNodeTransferHandler());
				// The second order is empty, yet the expected columns include customer and the
				// line SKUs found in the first order.
				p.selectNode(doc.selectSingleNode("/orders/order[2]"));
				Clipboard cb = new Clipboard("drag");
				p.tree.getTransferHandler().exportToClipboard(p.tree, cb, TransferHandler.COPY);
				Transferable t = cb.getContents(null);
				DataFlavor f = t.getTransferDataFlavors()[0];
				XmlBinding b = (XmlBinding) t.getTransferData(f);
				got.add(f.getHumanPresentableName());
				got.add(b.getAlias());
				for (Object o : b.getColumns()) {
					Column c = (Column) o;
					assertEquals(Types.VARCHAR, c.type);
					// Repeated elements are numbered, as line[1] and line[2], and the alias
					// flattens the path into line_1_sku; @id becomes id.
					got.add(c.name + "=" + c.aliases.get("ALISE"));
				}
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null) throw err[0];
		assertEquals(List.of("${xpath(order)}", "order", "${@id}=id", "${customer}=customer",
				"${line[1]/sku}=line_1_sku", "${line[2]/sku}=line_2_sku"), got);
	}
}
