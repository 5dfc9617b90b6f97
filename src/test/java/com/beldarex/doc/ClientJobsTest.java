/*
 * Drives the client window end to end against a local document server that serves a temporary
 * folder tree: logging in, browsing by page, searching, uploading, downloading, deleting, editing
 * a server document, opening reports and closing. start builds the tree with thirty sample files
 * in one folder, a key file and a reports folder. It then points the serverUrl setting at the
 * server and finds the client's frame. The tests share that frame, client and server as static
 * state and run in @Order, each relying on what earlier ones leave, so login() logs in only when
 * needed. Every UI action goes through run, which answers the dialogs that action raises in turn.
 */
package com.beldarex.doc;

import static com.beldarex.doc.EditorJobsTest.file;
import static com.beldarex.doc.EditorJobsTest.find;
import static com.beldarex.doc.EditorJobsTest.option;
import static com.beldarex.doc.EditorJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.HgLogger;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.LogAdapter;
import com.alvotec.util.SysMgr;
import com.report.swing.BaseMenuItem;
import com.report.swing.InputField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.DocServer;

/**
 * The document client's jobs, in its window, against the document server stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class ClientJobsTest {
	/**
	 * Static, so one temporary directory serves the whole ordered run.
	 */
	@TempDir
	static Path tmp;
	/**
	 * First the many folder, then its parent, the served folder; write resolves its paths against
	 * it.
	 */
	static Path root;
	static DocServer server;
	static String base;
	static Frame frame;
	static DocClient client;

	@BeforeAll
	static void start() throws Exception {
		EditorJobsTest.init(tmp);
		root = Files.createDirectories(tmp.resolve("server/many"));
		for (int i = 1; i <= 30; i++)
			write("many/f" + (i < 10 ? "0" : "") + i + ".xdoc", EditorJobsTest.SAMPLE);
		// From here on, root is the served folder, so later write paths name their subfolder.
		root = root.getParent();
		write("keys.properties", "k1=ann@mail.example\n");
		write("reports/sales.xdoc", EditorJobsTest.SAMPLE);
		write("reports/notes.txt", "notes");
		// Port 0 lets the system pick a free port, and base is built from the port it got.
		server = DocServer.start(0, root.toFile());
		base = "http://127.0.0.1:" + server.getPort();
		SysMgr.setProperty("serverUrl", base);
		// invokeAndWait returns only after the frame is built on the event thread, so the search
		// below can find it showing.
		SwingUtilities.invokeAndWait(() -> DocClient.createFrame(false));
		// The frame is picked by its showing state and title prefix; get throws when no frame
		// matches.
		frame = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && f.getTitle().startsWith("XDOC Client")).findFirst().get();
		client = find(frame, DocClient.class);
	}

	@AfterAll
	static void stop() {
		// Both windows are disposed and the server stopped, then serverUrl is reset to null.
		frame.dispose();
		client.editor.frame.dispose();
		server.stop();
		SysMgr.setProperty("serverUrl", null);
	}

	/**
	 * Runs the action on the event thread; each dialog that shows gets the next answer. Unlike
	 * EditorJobsTest.run, a dialog made before but not shown yet (the login dialog) counts.
	 */
	@SafeVarargs
	static void run(Runnable action, Consumer<JDialog>... answers) throws Exception {
		// Answers are used in the order given, each one once.
		ArrayDeque<Consumer<JDialog>> queue = new ArrayDeque<>(Arrays.asList(answers));
		// Windows already showing are marked seen and never get an answer; a dialog made earlier
		// but still hidden is not in the set, so it counts when it shows.
		Set<Window> seen = new HashSet<>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				seen.add(w);
		// The timer fires every 50 ms on the event thread; while the action blocks in a modal
		// dialog, that dialog's event loop keeps the timer firing, so an answer can close it and
		// let the action go on.
		Timer timer = new Timer(50, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && seen.add(w) && !queue.isEmpty())
					queue.poll().accept((JDialog) w);
		});
		timer.start();
		try {
			SwingUtilities.invokeAndWait(action);
		} finally {
			// Stopping in finally keeps the timer from answering dialogs of a later run, even when
			// the action throws.
			timer.stop();
		}
		// Fails when fewer dialogs showed than answers were given; for example, two answers and
		// one dialog report 1 dialogs not shown.
		assertTrue(queue.isEmpty(), queue.size() + " dialogs not shown");
	}

	static void write(String path, String text) throws Exception {
		// Missing parent folders are created first, so a path like reports/sales.xdoc needs no
		// setup.
		Files.createDirectories(root.resolve(path).getParent());
		Files.write(root.resolve(path), text.getBytes(StandardCharsets.UTF_8));
	}

	static JToolBar actionBar() {
		return find(frame, DocToolBar.class);
	}

	/** The button whose icon is the one of the name, under c. */
	static AbstractButton button(Component c, String icon) {
		// Matches on the ImageIcon's description; a button with another kind of icon never
		// matches.
		if (c instanceof AbstractButton && ((AbstractButton) c).getIcon() instanceof ImageIcon
				&& icon.equals(((ImageIcon) ((AbstractButton) c).getIcon()).getDescription()))
			return (AbstractButton) c;
		// Searches depth first in component order; the first match wins, and null means there is
		// none under c.
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton found = button(child, icon);
				if (found != null)
					return found;
			}
		return null;
	}

	static Component right() {
		// The right side of the split pane shows the view of the selected tree node.
		return find(frame, JSplitPane.class).getRightComponent();
	}

	static JTable table(int rows) throws Exception {
		// Waits for a table with exactly that row count, because the listing may arrive after the
		// action returns.
		waitFor(() -> find(right(), JTable.class) != null && find(right(), JTable.class).getRowCount() == rows);
		return find(right(), JTable.class);
	}

	static List<String> rows(JTable table) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < table.getRowCount(); i++)
			names.add((String) table.getValueAt(i, 1));
		return names;
	}

	/** Selects the folder of the tree with that label, opening it. */
	static void select(String label) throws Exception {
		// Every row with the label is expanded and selected, not just the first.
		run(() -> {
			for (int i = 0; i < client.docTree.getRowCount(); i++)
				if (client.docTree.getPathForRow(i).getLastPathComponent().toString().equals(label)) {
					client.docTree.expandRow(i);
					client.docTree.setSelectionRow(i);
				}
		});
	}

	static void selectRow(JTable table, String name) throws Exception {
		run(() -> {
			// An unknown name gives -1, which setRowSelectionInterval rejects with
			// IllegalArgumentException.
			int i = rows(table).indexOf(name);
			table.setRowSelectionInterval(i, i);
		});
	}

	/** Types the key into the login dialog and presses OK, after the answer returns. */
	static void enter(JDialog login, String key) {
		find(login, JPasswordField.class).setText(key);
		// The click is posted with invokeLater so the answer returns and the timer tick ends
		// before the dialog closes; the first button found in the dialog is taken as OK.
		SwingUtilities.invokeLater(() -> find(login, AbstractButton.class).doClick());
	}

	static void login() throws Exception {
		// Earlier tests may leave the client logged in or logged out, so the login is skipped when
		// it is not needed.
		if (!client.connection.isLoggedIn())
			run(() -> ((AbstractButton) actionBar().getComponent(0)).doClick(), d -> enter(d, "k1"));
	}

	@Test
	@Order(1)
	void startShowsTheWindowLoggedOutWithOnlyTheLoginCommand() {
		// The title is the prefix used to find the frame, followed by the version.
		assertEquals("XDOC Client10.7.8", frame.getTitle());
		assertTrue(actionBar().getComponent(0).isVisible());
		for (int i = 1; i < actionBar().getComponentCount(); i++)
			assertFalse(actionBar().getComponent(i).isVisible());
		// The tree's only row carries the localized not-connected text.
		assertEquals(LocaleSettings.getString("doc.NotConnect"), client.docTree.getPathForRow(0).getLastPathComponent().toString());
	}

	@Test
	@Order(2)
	void aWrongKeyIsRefusedTheRightOneShowsTheFoldersThenLogout() throws Exception {
		AbstractButton login = (AbstractButton) actionBar().getComponent(0);
		JDialog[] dialog = new JDialog[1];
		String[] message = new String[1];
		// The login dialog gets the wrong key first; the message box that follows is read and
		// closed, and then the same login dialog, still shown, gets the right key. It is kept in
		// dialog[0] because run never hands out a dialog twice.
		run(() -> login.doClick(), d -> enter(dialog[0] = d, "bad"), d -> {
			message[0] = (String) find(d, JOptionPane.class).getMessage();
			option(JOptionPane.OK_OPTION).accept(d);
			enter(dialog[0], "k1");
		});
		assertEquals("Wrong key", message[0]);
		assertTrue(client.connection.isLoggedIn());
		assertTrue(actionBar().getComponent(3).isVisible());
		// Component 2 of the left side holds the status labels; the first one shows the user the
		// key maps to, after a leading space.
		Container status = (Container) ((Container) find(frame, JSplitPane.class).getLeftComponent()).getComponent(2);
		assertEquals(" ann@mail.example", ((JLabel) status.getComponent(0)).getText());
		// The root row is labelled with the server address, and the served folders follow it.
		assertEquals(Arrays.asList(base, "many", "reports"), Arrays.asList(
				client.docTree.getPathForRow(0).getLastPathComponent().toString(),
				client.docTree.getPathForRow(1).getLastPathComponent().toString(),
				client.docTree.getPathForRow(2).getLastPathComponent().toString()));
		// While logged in, the same button logs out without a dialog.
		run(() -> login.doClick());
		assertFalse(client.connection.isLoggedIn());
		assertFalse(actionBar().getComponent(3).isVisible());
		assertEquals(1, client.docTree.getRowCount());
	}

	@Test
	@Order(3)
	void browseAFolderPageByPageAndSearchByName() throws Exception {
		login();
		// The 30 files come 25 to a page, so the first page holds f01 to f25 and the next page f26
		// to f30.
		select("many");
		JTable table = table(25);
		assertEquals("f01.xdoc", table.getValueAt(0, 1));
		run(() -> button(right(), "next").doClick());
		table = table(5);
		assertEquals("f26.xdoc", table.getValueAt(0, 1));
		// The page's model is kept so that the wait below can tell when a new model arrives.
		javax.swing.table.TableModel page = table.getModel();
		// Pressing next on the last page still replaces the model but shows the same page, still
		// starting at f26.
		run(() -> button(right(), "next").doClick());
		JTable last = table;
		waitFor(() -> last.getModel() != page);
		assertEquals("f26.xdoc", table.getValueAt(0, 1));
		InputField search = find(right(), InputField.class);
		// Each search selects a match after the current row: F28 finds f28 whatever the case, then
		// f2 moves on to f29, then wraps past f30, which does not match, back to f26.
		for (String found : new String[] { "f28.xdoc", "f29.xdoc", "f26.xdoc" }) {
			run(() -> {
				search.setText(found.equals("f28.xdoc") ? "F28" : "f2");
				search.postActionEvent();
			});
			assertEquals(found, table.getValueAt(table.getSelectedRow(), 1));
		}
	}

	@Test
	@Order(4)
	void uploadDownloadDeleteFilesAndFoldersAndTheServerInfo() throws Exception {
		login();
		// With the root selected, add makes the new folder directly under the served folder.
		select(base);
		// Answers the name prompt; the colon in in:box becomes an underscore on disk.
		run(() -> button(actionBar(), "add").doClick(), d -> {
			JOptionPane pane = find(d, JOptionPane.class);
			pane.setInputValue("in:box");
			pane.setValue(JOptionPane.OK_OPTION);
		});
		assertTrue(Files.isDirectory(root.resolve("in_box")));
		select("in_box");
		Path a = tmp.resolve("a.xdoc"), b = tmp.resolve("b.png");
		Files.write(a, EditorJobsTest.SAMPLE.getBytes(StandardCharsets.UTF_8));
		Files.write(b, new byte[] { 1, 2, 3 });
		// Both files are approved in the chooser at once, so a single upload sends two files.
		run(() -> button(right(), "upload").doClick(), d -> {
			find(d, javax.swing.JFileChooser.class).setSelectedFiles(new java.io.File[] { a.toFile(), b.toFile() });
			find(d, javax.swing.JFileChooser.class).approveSelection();
		});
		JTable table = table(2);
		assertEquals(Arrays.asList("a.xdoc", "b.png"), rows(table));
		selectRow(table, "a.xdoc");
		Path copy = tmp.resolve("copy.xdoc");
		// The downloaded copy must hold the uploaded sample text unchanged.
		run(() -> button(right(), "download").doClick(), file(copy));
		assertEquals(EditorJobsTest.SAMPLE, new String(Files.readAllBytes(copy), StandardCharsets.UTF_8));
		selectRow(table, "b.png");
		// Deleting a file asks for confirmation; the list shrinks to one row and the file is gone
		// from disk.
		run(() -> button(right(), "delete").doClick(), option(JOptionPane.OK_OPTION));
		assertEquals(Arrays.asList("a.xdoc"), rows(table(1)));
		assertFalse(Files.exists(root.resolve("in_box/b.png")));
		// The action bar's delete removes the selected folder after confirmation, and the
		// selection moves back to the root row.
		run(() -> button(actionBar(), "delete").doClick(), option(JOptionPane.OK_OPTION));
		assertFalse(Files.exists(root.resolve("in_box")));
		assertEquals(base, client.docTree.getSelectionPath().getLastPathComponent().toString());
		String[] info = new String[1];
		// The server info text must name the logged-in user.
		run(() -> button(actionBar(), "server&about").doClick(), d -> {
			info[0] = find(d, JTextArea.class).getText();
			option(JOptionPane.OK_OPTION).accept(d);
		});
		assertTrue(info[0].contains("ann@mail.example"));
	}

	@Test
	@Order(5)
	void editAServerDocumentAndSaveItBack() throws Exception {
		login();
		select("reports");
		JTable table = table(2);
		selectRow(table, "sales.xdoc");
		// Opens the selected document in the client's editor window.
		run(() -> button(right(), "xdoc&edit").doClick());
		Document2 editor = client.editor;
		assertTrue(editor.frame.isShowing());
		// The editor names the document by its server path, relative and starting with ./.
		assertEquals("./reports/sales.xdoc", editor.getDragData().fileName);
		// Adds a paragraph, marks the pane changed and saves, all in one event-thread action, and
		// the saved text is then checked in the server's file.
		run(() -> {
			BlockElement block = new BlockElement(editor.getDragData());
			block.createText().setText("Edited");
			editor.getDragData().blocks.add(block);
			editor.getActivePane().changed();
			editor.saveDocument(false);
		});
		assertTrue(new String(Files.readAllBytes(root.resolve("reports/sales.xdoc")), StandardCharsets.UTF_8).contains("Edited"));
		assertFalse(editor.getActivePane().isModified());
		// Closing the editor window leaves no document open.
		run(() -> editor.frame.dispatchEvent(new WindowEvent(editor.frame, WindowEvent.WINDOW_CLOSING)));
		assertFalse(editor.frame.isShowing());
		assertEquals(0, editor.getDocCount());
	}

	@Test
	@Order(6)
	void runAReportOrAFormInTheBrowser() throws Exception {
		login();
		select("reports");
		JTable table = table(2);
		List<String> opened = new ArrayList<>();
		// The static logger is swapped for one that records only error messages, since the
		// assertion expects each URL the client tries to open to arrive there; finally restores
		// the old logger even on failure.
		LogAdapter logger = HgLogger.logger;
		HgLogger.logger = new LogAdapter() {
			public void debug(String msg) {
			}

			public void info(String msg) {
			}

			public void warn(String msg) {
			}

			public void error(String msg, Throwable t) {
				opened.add(msg);
			}
		};
		try {
			selectRow(table, "sales.xdoc");
			// Item 1 of the run menu and item 0 of the edit menu give the html report URL and the
			// flash form URL, each carrying the key as _key.
			run(() -> ((JMenuItem) ((BaseMenuItem) button(right(), "report&run")).popupMenu.getComponent(1)).doClick());
			run(() -> ((JMenuItem) ((BaseMenuItem) button(right(), "report&edit")).popupMenu.getComponent(0)).doClick());
			// Running a txt file shows a message, which is closed, and adds no URL.
			selectRow(table, "notes.txt");
			run(() -> ((JMenuItem) ((BaseMenuItem) button(right(), "report&run")).popupMenu.getComponent(0)).doClick(),
					option(JOptionPane.OK_OPTION));
		} finally {
			HgLogger.logger = logger;
		}
		// The .xdoc name becomes .pdoc for the report and .form for the form.
		assertEquals(Arrays.asList(base + "/reports/sales.pdoc?_format=html&_key=k1", base + "/reports/sales.form?_format=flash&_key=k1"), opened);
	}

	@Test
	@Order(7)
	void closingSavesTheOptions() throws Exception {
		Path options = tmp.resolve(".xdoc/options.properties");
		// The file is deleted first, so finding it afterwards shows that closing wrote it.
		Files.deleteIfExists(options);
		// Closing the main window ends the shared window, so this test runs last.
		run(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertTrue(Files.exists(options));
		assertFalse(client.isVisible());
	}
}
