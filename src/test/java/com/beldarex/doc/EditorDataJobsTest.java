/*
 * Drives the editor's data design on a real window. It covers parameters, row sets and connections
 * in the design tree, drags with the system mouse, the SQL builder on an in-memory H2 database and
 * on XML data, drag text built from XML nodes, and opening documents filled with data. Each test
 * opens its own editor through open or shown, and the window is disposed after it. Dialogs are
 * answered by the consumers passed to run, built by form and option. Helpers come from
 * EditorJobsTest, which init prepares with the shared temporary folder.
 */
package com.beldarex.doc;

import static com.beldarex.doc.EditorJobsTest.find;
import static com.beldarex.doc.EditorJobsTest.run;
import static com.beldarex.doc.EditorJobsTest.shown;
import static com.beldarex.doc.EditorJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.Config;
import com.alvotec.util.SysMgr;
import com.hg.swing.xml.XmlTree;
import com.report.swing.ConnectionModel;
import com.report.swing.FormField;
import com.report.swing.SqlBuilderDialog;

import java.awt.Point;
import java.awt.Robot;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the editor's data design, on the event thread of a display (CI has Xvfb).
 */
class EditorDataJobsTest {
	/**
	 * Static so that init, which runs once before all tests, can hand it on.
	 */
	@TempDir
	static Path tmp;
	/**
	 * A document with two parameters, a row set r and a connection named h2. DB_CLOSE_DELAY=-1
	 * keeps the in-memory database alive after its last connection closes, so a table created
	 * through one connection is seen by the next.
	 */
	static final String DOC = "<xdoc><param label=\"a\" key=\"1\"/><param label=\"b\" type=\"date\"/>"
			+ "<rowset name=\"r\" query=\"select 1 as x\"/><conn name=\"h2\" driver=\"org.h2.Driver\" url=\"jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1\"/>"
			+ "<body><para><text>${a}</text></para></body></xdoc>";
	Document2 editor;

	@BeforeAll
	static void init() {
		EditorJobsTest.init(tmp);
	}

	@AfterEach
	void close() {
		// Disposes the window that holds the editor after each test, so the next test starts with
		// a fresh one.
		SwingUtilities.getWindowAncestor(editor).dispose();
	}

	/**
	 * Shows a new editor, parses DOC and adds it on the event thread, waiting until that is done
	 * so the caller can read the tree and model at once.
	 */
	DragData open() throws Exception {
		editor = shown(new Document2());
		DragData doc = TransferUtil.parse(DOC);
		SwingUtilities.invokeAndWait(() -> editor.addDocument(doc));
		return doc;
	}

	static List<String> labels(DragData doc) {
		List<String> list = new ArrayList<>();
		// Collects the parameter labels in document order.
		for (Object p : doc.params)
			list.add(((OptionItem) p).label);
		return list;
	}

	/** Fills the dialog's fields by name, then presses OK. */
	static Consumer<JDialog> form(String... values) {
		// Values are name, value pairs; an odd count throws when the last name has no value.
		return d -> {
			BaseDialog dialog = (BaseDialog) d;
			for (int i = 0; i < values.length; i += 2)
				((FormField) dialog.findField(values[i])).setValue(values[i + 1]);
			dialog.accept();
		};
	}

	@Test
	void parametersRowSetsAndConnectionsAreEditedCopiedAndPasted() throws Exception {
		DragData doc = open();
		DocPanel panel = find(editor, DocPanel.class);
		DesignTree tree = find(panel, DesignTree.class);
		// The root shows three groups while database support is on.
		assertEquals(3, tree.getModel().getChildCount(tree.getModel().getRoot()));
		// Each run performs the action and answers the dialog it opens with the given consumer.
		// The filled fields show that row 1 opens the parameter form and row 5 the row set form.
		run(() -> {
			tree.setSelectionRow(1);
			panel.addNode();
		}, form("label", "c", "key", "3", "type", "list"));
		run(() -> {
			tree.setSelectionRow(5);
			panel.addNode();
		}, form("name", "emp", "sql", "select * from emp"));
		assertEquals("[a, b, c]", labels(doc).toString());
		assertEquals("3", doc.getString("c"));
		assertEquals("select * from emp", ((GroupNode) doc.groups.get("emp")).getQuery());
		// Copying and deleting row 2 removes parameter a, and paste adds it back at the end.
		run(() -> {
			tree.setSelectionRow(2);
			panel.copy();
			panel.delete();
		});
		assertEquals("[b, c]", labels(doc).toString());
		run(() -> panel.paste());
		assertEquals("[b, c, a]", labels(doc).toString());
		run(() -> {
			tree.setSelectionPath(path(tree, "h2"));
			panel.edit();
		}, form("name", "mem"));
		assertTrue(doc.connections.containsKey("mem"));
		assertTrue(editor.getActivePane().isModified());
		String xml = TransferUtil.toXml(doc, false);
		// The written XML states the default type text for a, and reading it back gives the same
		// labels.
		assertTrue(xml.contains("<param label=\"a\" key=\"1\" type=\"text\"/>") && xml.contains("<rowset name=\"emp\""), xml);
		assertEquals(labels(doc), labels(TransferUtil.parse(xml)));
		// With dbEnable false, setting the document again shows only two groups. The property is
		// cleared in finally so other tests see the default.
		SysMgr.setProperty("doc.dbEnable", "false");
		try {
			SwingUtilities.invokeAndWait(() -> panel.setDocument(doc));
			assertEquals(2, tree.getModel().getChildCount(tree.getModel().getRoot()));
		} finally {
			SysMgr.setProperty("doc.dbEnable", null);
		}
	}

	static TreePath path(DesignTree tree, String name) {
		// Compares each row's user object by its Config name or its string form, returning the
		// first match or null.
		for (int i = 0; i < tree.getRowCount(); i++) {
			Object item = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
			if (name.equals(item instanceof Config ? ((Config) item).name : String.valueOf(item)))
				return tree.getPathForRow(i);
		}
		return null;
	}

	@Test
	void nodesAreReorderedAndDraggedOntoThePageWithTheMouse() throws Exception {
		DragData doc = open();
		DocPanel panel = find(editor, DocPanel.class);
		DesignTree tree = find(panel, DesignTree.class);
		DocPane pane = editor.getActivePane();
		// Dropping b on a moves b first. waitFor polls because the robot's drop is handled through
		// the event queue.
		drag(tree, tree.getPathBounds(path(tree, "b")).getLocation(), tree, tree.getPathBounds(path(tree, "a")).getLocation());
		waitFor(() -> labels(doc).toString().equals("[b, a]"));
		// With drag type 12, dropping parameter b on the page creates an input element named b
		// that takes the parameter's date type.
		SwingUtilities.invokeAndWait(() -> panel.setDragType(12, "", null));
		drag(tree, tree.getPathBounds(path(tree, "b")).getLocation(), pane, new Point(300, 200));
		waitFor(() -> doc.figures.size() == 1);
		InputElement input = (InputElement) doc.figures.get(0);
		assertEquals("b", input.name);
		assertEquals("date", input.type);
	}

	/** Presses the mouse on the source, moves it in steps over the target and lets it go there. */
	static void drag(java.awt.Component from, Point p, java.awt.Component to, Point q) throws Exception {
		Robot robot = new Robot();
		// The press starts 8 pixels inside the given corner, and both points are converted to
		// screen coordinates for the robot.
		Point a = new Point(p.x + 8, p.y + 8), b = new Point(q);
		SwingUtilities.convertPointToScreen(a, from);
		SwingUtilities.convertPointToScreen(b, to);
		robot.mouseMove(a.x, a.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Twenty moves of 30 ms each step linearly toward the target. With integer arithmetic the
		// last step, i = 20, lands exactly on it: from x 0 to 200, for example, the steps are 10
		// apart.
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(a.x + (b.x - a.x) * i / 20, a.y + (b.y - a.y) * i / 20);
			robot.delay(30);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits until the queued events, the release included, have been processed before
		// returning.
		robot.waitForIdle();
	}

	@Test
	void rowSetsAreQueriedThroughTheSqlBuilder() throws Exception {
		DragData doc = open();
		// The table is created through the editor's own h2 connection, which is closed again at
		// once.
		try (Connection c = editor.getConnection("h2")) {
			c.createStatement().execute("create table emp(id int, name varchar(20)); insert into emp values (1, 'Ann'), (2, 'Bob')");
		}
		// A one-element array lets the lambda hand the dialog back to the test thread.
		SqlBuilderDialog[] builder = new SqlBuilderDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				builder[0] = new SqlBuilderDialog(new ConnectionModel(editor.getConnection("h2")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			javax.swing.JTree tree = find(builder[0], javax.swing.JTree.class);
			// H2 upper-cases unquoted names, so the table shows as EMP. Selecting it and running
			// gives a select over PUBLIC.EMP with both rows.
			for (int i = 0; i < tree.getRowCount(); i++)
				if (tree.getPathForRow(i).toString().contains("EMP"))
					tree.setSelectionRow(i);
			builder[0].run();
		});
		assertEquals("select * from PUBLIC.EMP", builder[0].getSql());
		assertEquals(2, find(builder[0], javax.swing.JTable.class).getRowCount());
		doc.document = com.alvotec.util.XmlUtil.parseText("<data><item><n>1</n></item><item><n>2</n></item></data>");
		// Without a connection the builder works on the XML root. Row 1 picks the item element,
		// which is queried through xdata with its two items as rows.
		SwingUtilities.invokeAndWait(() -> {
			builder[0] = new SqlBuilderDialog(null);
			builder[0].setDocument(doc.document.getRootElement());
			find(builder[0], XmlTree.class).setSelectionRow(1);
			builder[0].run();
		});
		assertEquals("select * from xdata('item')", builder[0].getSql());
		assertEquals(2, find(builder[0], javax.swing.JTable.class).getRowCount());
		JTextArea sql = new JTextArea();
		BracketPairKeyListener keys = BracketPairKeyListener.getInstance(editor);
		// The key event goes straight to the listener, not to the text area, so only the closing
		// bracket that the listener inserts appears.
		keys.keyTyped(new KeyEvent(sql, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '('));
		assertEquals(")", sql.getText());
		// After ${ the completion offers the parameters a and b and the XML element item. After
		// select r it offers column X of row set r, upper-cased by H2.
		assertEquals("[a, b, item]", new CompletionPopup(editor).getNames("${").toString());
		assertEquals("[X]", new CompletionPopup(editor).getNames("select r").toString());
	}

	@Test
	void xmlDataNodesDragAsPathExpressions() throws Exception {
		DragData doc = open();
		DocPanel panel = find(editor, DocPanel.class);
		// Selecting the XML text as source builds the tree that the drags read, and it stores the
		// text as the document's xdataUrl.
		SwingUtilities.invokeAndWait(() -> find(panel, SourceSelector.class)
				.select("<data><item><qty>2</qty></item><item><qty>3</qty></item></data>"));
		XmlTree tree = find(editor, XmlTree.class);
		// Modes pair by index with the expected drag text. The negative modes wrap the path in
		// sum, count, avg, max, min or xml, 10 wraps it in xpath, and 0 gives the plain indexed
		// path.
		int[] modes = { -2, -1, -3, -4, -5, 10, -7, 0 };
		String[] expected = { "${sum(item/qty)}", "${count(item/qty)}", "${avg(item/qty)}", "${max(item/qty)}",
				"${min(item/qty)}", "${xpath(item/qty)}", "${xml(item[2]/qty)}", "${item[2]/qty}" };
		// A private clipboard keeps the system clipboard untouched.
		Clipboard clip = new Clipboard("test");
		for (int i = 0; i < modes.length; i++) {
			// Copied to an effectively final local for the lambda.
			int mode = modes[i];
			SwingUtilities.invokeAndWait(() -> {
				panel.setDragType(mode, "", null);
				// Expanding row 2 and selecting row 3 picks the qty node. The expected texts show
				// it as item/qty, with index 2 where the mode keeps the position.
				tree.expandRow(2);
				tree.setSelectionRow(3);
				tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
			});
			assertEquals(expected[i], clip.getData(DataFlavor.stringFlavor));
		}
		assertEquals("<data><item><qty>2</qty></item><item><qty>3</qty></item></data>", doc.xdataUrl);
	}

	@Test
	void openWithDataFillsTheDocumentAndABadDataFileGivesItsError() throws Exception {
		editor = shown(new Document2());
		Path file = tmp.resolve("t.xdoc");
		Files.write(file, "<xdoc><body><para><text>Hi ${who}</text></para></body></xdoc>".getBytes(StandardCharsets.UTF_8));
		// JSON data fills ${who} with Ann and XML data with Bob, each in a new pane. waitFor polls
		// until the count shows that the document opened.
		editor.openWithData(file.toString(), "", "{\"who\": \"Ann\"}", true);
		waitFor(() -> editor.getDocCount() == 1);
		editor.openWithData(file.toString(), "", "<xdata><row><who>Bob</who></row></xdata>", true);
		waitFor(() -> editor.getDocCount() == 2);
		assertEquals("Hi Ann", editor.getPane(0).getDocument().blocks.get(0).toString());
		assertEquals("Hi Bob", editor.getPane(1).getDocument().blocks.get(0).toString());
		// A template opens unfilled, keeping the placeholder and the file name.
		editor.openTemplate(file.toString(), "", true);
		waitFor(() -> editor.getDocCount() == 3);
		assertEquals(file.toString(), editor.getDragData().fileName);
		assertEquals("Hi ${who}", editor.getDragData().blocks.get(0).toString());
		// Publishing with a data file that does not exist answers its dialog with option 0 and
		// opens no new document.
		run(() -> editor.finishPublish(file.toString(), tmp.resolve("none.xml").toString(), true, new DragData(), null),
				EditorJobsTest.option(0));
		assertEquals(3, editor.getDocCount());
	}
}
