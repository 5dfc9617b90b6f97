/*
 * Drives the editor as a user would. Each job is posted to the event thread through run, which
 * answers the dialogs that the job opens from a queue of callbacks. user.home is pointed at a
 * temporary folder before SysMgr.init, so sample files, options and recent lists are written
 * there. Helpers find components by type, answer option, input and file dialogs, poll with
 * waitFor, and show an editor in a frame of its own so that its popups can appear. The tests cover
 * launch, new documents of each view type, opening, saving in several formats, undo of moves and
 * page changes, printing, page setup, preferences, and the host API of XDocBuilder and XDocEditor.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.SysMgr;
import com.hg.xdoc.XDoc;
import com.hg.xdoc.XDocBuilder;
import com.hg.xdoc.XDocEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's jobs, run on the event thread of a display (CI has Xvfb); the dialogs that they
 * open are answered as a user would.
 */
class EditorJobsTest {
	@TempDir
	static Path tmp;
	/** the user's home in the tests, where the files and the options go */
	static Path home;

	@BeforeAll
	static void init() {
		// All tests of this class share one home, which is set once.
		init(tmp);
	}

	/** The look and feel that launch and the preferences set is the user's, not the other tests'. */
	@AfterAll
	static void reset() {
		SysMgr.setProperty("userLookAndFeel", null);
	}

	static void init(Path dir) {
		home = dir;
		// Set before SysMgr.init runs, so that the init and every later options read see the
		// temporary folder as home.
		System.setProperty("user.home", dir.toString());
		SysMgr.init();
	}

	/**
	 * The two rects are the two figures that the tests count; box sits at 100,200 with a size of
	 * 200 by 100, which the undo test moves and resizes.
	 */
	static final String SAMPLE = "<xdoc><meta title=\"Sample\" desc=\"About it\"/><body><para><text>Hello</text></para>"
			+ "<rect x=\"100\" y=\"200\" width=\"200\" height=\"100\" name=\"box\"/><rect x=\"350\" y=\"400\" name=\"box2\"/></body></xdoc>";

	static Path sample(String name) throws Exception {
		Path file = home.resolve(name);
		// Overwrites any earlier file of the same name with the sample.
		Files.write(file, SAMPLE.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Runs the action on the event thread; each dialog that it opens gets the next answer.
	 */
	@SafeVarargs
	static void run(Runnable action, Consumer<JDialog>... answers) throws Exception {
		// The answers are used in the order given, one for each new dialog.
		ArrayDeque<Consumer<JDialog>> queue = new ArrayDeque<>(Arrays.asList(answers));
		// Windows that are open before the action starts count as seen, so only dialogs that the
		// action opens are answered.
		Set<Window> seen = new HashSet<>(Arrays.asList(Window.getWindows()));
		// The Swing Timer fires on the event thread every 50 ms and keeps firing while a modal
		// dialog shown by the action runs its own event loop. seen.add is false for a dialog
		// already handled, so each dialog gets at most one answer.
		Timer timer = new Timer(50, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && seen.add(w) && !queue.isEmpty())
					queue.poll().accept((JDialog) w);
		});
		timer.start();
		try {
			// Blocks until the action returns; an action that shows a modal dialog returns only
			// after that dialog is answered.
			SwingUtilities.invokeAndWait(action);
		} finally {
			// Stopped in finally, so a failing action leaves no timer answering the dialogs of
			// later tests.
			timer.stop();
		}
		// Fails when fewer dialogs opened than answers were given.
		assertTrue(queue.isEmpty(), queue.size() + " dialogs not shown");
	}

	/**
	 * Returns c itself if it has the type, otherwise the first match found depth-first among its
	 * descendants, or null.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Answers a message or confirm dialog with the option, an input dialog with the choice. */
	static Consumer<JDialog> option(int value) {
		return d -> {
			JOptionPane pane = find(d, JOptionPane.class);
			// An input dialog takes the choice at index value among getSelectionValues and is
			// confirmed with OK; any other dialog takes value as the option chosen, such as
			// JOptionPane.YES_OPTION.
			if (pane.getWantsInput()) {
				pane.setInputValue(pane.getSelectionValues()[value]);
				pane.setValue(JOptionPane.OK_OPTION);
			} else
				pane.setValue(value);
		};
	}

	/**
	 * Sets the file and approves it, as a click on the approve button would.
	 */
	static Consumer<JDialog> file(Path path) {
		return d -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFile(path.toFile());
			chooser.approveSelection();
		};
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Polls up to 100 times, 50 ms apart, which is about five seconds; each round flushes the
		// event queue with an empty invokeAndWait so that posted work has run before the next
		// check.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
			});
		}
		// One last check, so that a timeout fails the test.
		assertTrue(done.getAsBoolean());
	}

	@Test
	void startOpensTheWindowWithTheFile() throws Exception {
		Path file = sample("start.xdoc");
		Document2.launch(new String[] { file.toString() });
		Frame[] frame = new Frame[1];
		// Assigns inside the condition, so the frame that matched is kept; its title must end with
		// the file name.
		waitFor(() -> (frame[0] = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && f.getTitle().endsWith("start.xdoc"))
				.findFirst().orElse(null)) != null);
		Document2 editor = find(frame[0], Document2.class);
		assertNotNull(editor.toolbar);
		assertEquals(1, editor.getDocCount());
		assertEquals(2, editor.getActivePane().getComponentCount());
		// The launched file is at the head of the recent list.
		assertEquals(file.toString(), editor.getRecentFiles().get(0));
		frame[0].dispose();
	}

	@Test
	void newDocumentsOfEachViewType() throws Exception {
		XDocBuilder builder = new XDocBuilder();
		Document2 editor = find(builder, Document2.class);
		// No answers are queued, so none of these creations may open a modal dialog.
		run(() -> {
			for (String type : Document2.VIEW_TYPES)
				builder.create(type);
			builder.create();
		});
		// newDocument(true) asks for the type, and option(3) picks the selection value at index 3,
		// which the last assertion shows is web.
		run(() -> editor.newDocument(true), option(3));
		// Six documents, four typed, one from create() and one from newDocument, so VIEW_TYPES
		// holds four types.
		assertEquals(6, builder.getXDocCount());
		for (int i = 0; i < 4; i++)
			assertEquals(Document2.VIEW_TYPES[i], editor.getPane(i).getDocument().getView());
		// create() with no type gives a page view.
		assertEquals("page", editor.getPane(4).getDocument().getView());
		assertEquals("web", editor.getPane(5).getDocument().getView());
	}

	/** The editor in a window of its own, so that its popups can show. */
	static Document2 shown(Component editor) throws Exception {
		// The frame is made visible so that popups and mouse events have a showing parent.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.getContentPane().add(editor);
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
		// find returns the editor itself when it is a Document2, otherwise the Document2 inside
		// it, as for an XDocBuilder.
		return find(editor, Document2.class);
	}

	static void dispose(Component editor) {
		SwingUtilities.getWindowAncestor(editor).dispose();
	}

	static JPopupMenu popup() {
		// The first element of the selected menu path is the popup that is open, so this works
		// only while a popup is showing.
		return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
	}

	@Test
	void openByChooserPathUrlAndRecentList() throws Exception {
		Path a = sample("a.xdoc"), b = sample("b.xdoc");
		Document2 editor = shown(new Document2());
		// showOpen(false) is answered through a file chooser, and showOpen(true) through an input
		// dialog that takes a URL.
		run(() -> editor.showOpen(false), file(a));
		waitFor(() -> editor.getDocCount() == 1);
		run(() -> editor.showOpen(true), d -> {
			JOptionPane pane = find(d, JOptionPane.class);
			pane.setInputValue(b.toUri().toString());
			pane.setValue(JOptionPane.OK_OPTION);
		});
		assertEquals(b.toUri().toString(), editor.getDragData().fileName);
		run(() -> editor.openRecent());
		// The recent items follow the list, newest first, so item 1 is a; clicking it opens a as a
		// third document, which becomes active.
		run(() -> ((JMenuItem) popup().getComponent(1)).doClick());
		assertEquals(3, editor.getDocCount());
		assertEquals(a.toString(), editor.getDragData().fileName);
		assertEquals(2, editor.getDragData().figures.size());
		// activate(1) goes back to the document that was opened by URL.
		run(() -> editor.activate(1));
		assertEquals(b.toUri().toString(), editor.getDragData().fileName);
		dispose(editor);
	}

	@Test
	void saveAndSaveAsByExtensionThenOpenAgain() throws Exception {
		XDocBuilder builder = new XDocBuilder();
		Document2 editor = shown(builder);
		String path = sample("s.xdoc").toString();
		run(() -> editor.open(path, ""));
		// Each save-as format must read back with the meta title and both figures, and the
		// document takes the new file name.
		for (String format : new String[] { "xdoc", "jdoc", "docx" }) {
			Path to = home.resolve("saved." + format);
			run(() -> editor.saveDocument(true), file(to));
			assertEquals(to.toString(), editor.getDragData().fileName);
			DragData again = DocExporter.readDocument(to.toString());
			assertEquals("Sample", again.getString("title"));
			assertEquals(2, again.figures.size());
		}
		// pdf and png are checked only by their first four bytes, the file signature of each
		// format.
		for (String format : new String[] { "pdf", "png" }) {
			Path to = home.resolve("saved." + format);
			run(() -> editor.saveDocument(true), file(to));
			String head = new String(Files.readAllBytes(to), 0, 4, StandardCharsets.ISO_8859_1);
			assertEquals(format.equals("pdf") ? "%PDF" : "\u0089PNG", head);
		}
		run(() -> builder.create());
		Path untitled = home.resolve("untitled");
		// The chosen name has no extension, and the save adds .xdoc.
		run(() -> builder.save(), file(untitled));
		assertTrue(new File(untitled + ".xdoc").exists());
		dispose(editor);
	}

	@Test
	void undoOfAMoveAndOfAPageChange() throws Exception {
		Document2 editor = shown(new Document2());
		String path = sample("u.xdoc").toString();
		run(() -> editor.open(path, ""));
		DocPane pane = editor.getActivePane();
		FieldInstance field = (FieldInstance) pane.getComponent(0);
		// Dragging from 20,20 to 50,30 inside the first figure's view moves it by 30,10, so box
		// goes from 100,200 to 130,210.
		run(() -> {
			mouse(field, MouseEvent.MOUSE_PRESSED, 20, 20);
			mouse(field, MouseEvent.MOUSE_DRAGGED, 50, 30);
			mouse(field, MouseEvent.MOUSE_RELEASED, 50, 30);
		});
		Figure box = (Figure) editor.getDragData().figures.get(0);
		assertEquals(130, box.x);
		assertEquals(210, box.y);
		// Pressing two pixels inside the lower right corner and dragging by 10 and 20 resizes box
		// from 200 by 100 to 210 by 120.
		run(() -> {
			FieldInstance moved = pane.getSelected();
			mouse(moved, MouseEvent.MOUSE_PRESSED, moved.getWidth() - 2, moved.getHeight() - 2);
			mouse(moved, MouseEvent.MOUSE_DRAGGED, moved.getWidth() + 8, moved.getHeight() + 18);
			mouse(moved, MouseEvent.MOUSE_RELEASED, moved.getWidth() + 8, moved.getHeight() + 18);
		});
		box = (Figure) editor.getDragData().figures.get(0);
		assertEquals(210, box.width);
		assertEquals(120, box.height);
		// Applies the page setup with width and height swapped, which is recorded as one change.
		run(() -> editor.getActivePane().apply(landscape(editor.getActivePane().getPageSetup())));
		// Undo takes the last change first: the page turns back to portrait, then the resize is
		// undone, then the move, after which the pane is no longer modified.
		run(() -> editor.undo());
		assertTrue(editor.getActivePane().getPageSetup().width < editor.getActivePane().getPageSetup().height);
		run(() -> editor.undo());
		box = (Figure) editor.getDragData().figures.get(0);
		assertEquals(200, box.width);
		assertEquals(130, box.x);
		run(() -> editor.undo());
		assertEquals(100, ((Figure) editor.getDragData().figures.get(0)).x);
		assertTrue(!editor.getActivePane().isModified());
		dispose(editor);
	}

	/**
	 * Swaps width and height in the given setup and returns that same object.
	 */
	static PageSetup landscape(PageSetup setup) {
		int w = setup.width;
		setup.width = setup.height;
		setup.height = w;
		return setup;
	}

	static void mouse(Component c, int id, int x, int y) {
		// Unlike EditorFixture.mouse, a release event here carries no button mask, as a real
		// release would.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0
				: java.awt.event.InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void printGoesToThePrinterChosen() throws Exception {
		Path folder = home.resolve("printed");
		// The folder named by printer.dir is expected to receive one file per page from the
		// printer that is chosen.
		System.setProperty("printer.dir", folder.toString());
		Document2 editor = shown(new Document2());
		String path = sample("p.xdoc").toString();
		run(() -> editor.open(path, ""));
		run(() -> editor.printDocument(), d -> {
			JOptionPane pane = find(d, JOptionPane.class);
			// Picks the selection value equal to PngPrinter.NAME; get fails the test if no such
			// printer is offered.
			pane.setInputValue(Arrays.stream(pane.getSelectionValues()).filter(stubs.PngPrinter.NAME::equals).findFirst().get());
			pane.setValue(JOptionPane.OK_OPTION);
		});
		assertEquals(editor.getActivePane().getPageCount(), folder.toFile().list().length);
		System.clearProperty("printer.dir");
		dispose(editor);
	}

	@Test
	void pageSetupDialogAndQuickMenuChangeThePage() throws Exception {
		Document2 editor = shown(new Document2());
		run(() -> editor.newBlank());
		DocPane pane = editor.getActivePane();
		int height = pane.getPreferredSize().height;
		PageSetupMenu quick = find(editor.toolbar, PageSetupMenu.class);
		run(() -> {
			// Menu 1 of the quick popup holds the orientation items and menu 2 the margins; the
			// assertions show that item 1 turns the page to landscape and margin item 2 sets a
			// left margin of 48.
			JMenu orientation = (JMenu) quick.popupMenu.getComponent(1);
			((JMenuItem) orientation.getMenuComponent(1)).doClick();
			JMenu margins = (JMenu) quick.popupMenu.getComponent(2);
			((JMenuItem) margins.getMenuComponent(2)).doClick();
		});
		assertTrue(pane.getPageSetup().width > pane.getPageSetup().height);
		assertEquals(48, pane.getPageSetup().getLeftMargin());
		// The landscape page is shorter, so the pane's preferred height drops.
		assertTrue(pane.getPreferredSize().height < height);
		// The first radio button in the dialog brings back portrait, and accept applies it, so the
		// height returns to its starting value.
		run(() -> editor.showPageSetup(), d -> {
			find(d, JRadioButton.class).doClick();
			((PageSetupDialog) d).accept();
		});
		assertTrue(pane.getPageSetup().width < pane.getPageSetup().height);
		assertEquals(height, pane.getPreferredSize().height);
		dispose(editor);
	}

	@Test
	void preferencesKeepTheLookAndFeelAndAboutShowsTheVersion() throws Exception {
		Document2 editor = shown(new Document2());
		String[] about = new String[1];
		run(() -> editor.showAbout(), d -> {
			// The first JLabel in the about dialog holds the text that is checked for the version.
			about[0] = find(d, javax.swing.JLabel.class).getText();
			find(d, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
		});
		assertTrue(about[0].contains(com.hg.xdoc.Version.VERSION));
		run(() -> editor.showPreferences(), d -> {
			find(d, JComboBox.class).setSelectedItem("system");
			((PreferencesDialog) d).accept();
		});
		assertEquals("system", UserOptions.get("lookAndFeel"));
		// The choice is written to .xdoc/options.properties under home.
		assertTrue(new String(Files.readAllBytes(home.resolve(".xdoc/options.properties")), StandardCharsets.UTF_8)
				.contains("lookAndFeel=system"));
		// Removed again so that the option does not carry over into later tests.
		UserOptions.put("lookAndFeel", null);
		dispose(editor);
	}

	@Test
	void hostApiOfBuilderAndEditor() throws Exception {
		XDocBuilder builder = new XDocBuilder();
		// Two XDocs are built from sample files and one from XML text.
		XDoc doc = new XDoc(sample("api.xdoc").toString()), doc2 = new XDoc(sample("api2.xdoc").toString());
		XDoc set = new XDoc("<xdoc><meta title=\"Set\"/></xdoc>");
		run(() -> {
			builder.open(doc);
			builder.create(doc2);
			builder.activeXDoc(0);
		});
		assertEquals(2, builder.getXDocCount());
		assertEquals(0, builder.activeIndex());
		// getXDoc(1) makes document 1 active, as the next assertion shows, and its XML holds the
		// sample's title.
		assertTrue(builder.getXDoc(1).toXml().contains("Sample"));
		assertEquals(1, builder.activeIndex());
		// A document created from an XDoc has an empty file name.
		assertEquals("", find(builder, Document2.class).getDragData().fileName);
		run(() -> builder.setXDoc(set));
		assertTrue(builder.getXDoc().toXml().contains("Set"));
		// close drops the active document, and closeAll drops the rest.
		run(() -> builder.close());
		assertEquals(1, builder.getXDocCount());
		run(() -> builder.closeAll());
		assertEquals(0, builder.getXDocCount());
		XDocEditor one = new XDocEditor();
		run(() -> one.setXDoc(doc));
		// The sample has no view attribute, yet the single-document editor writes view="web".
		assertTrue(one.getXDoc().toXml().contains("view=\"web\""));
		assertEquals(1, find(one, Document2.class).getDocCount());
	}
}
