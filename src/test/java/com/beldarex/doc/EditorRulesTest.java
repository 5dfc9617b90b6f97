/*
 * Checks the rules under the editor's jobs, with the dialog helpers and the temporary home of
 * EditorJobsTest. It covers which answer to the close prompt saves, drops or keeps a changed
 * document, and how the recent list is ordered, capped and stored. It also covers how undo tracks
 * the saved state and how a view type given to openUrl replaces the document's own. changed builds
 * an editor whose documents are all marked modified, so each close of them prompts.
 */
package com.beldarex.doc;

import static com.beldarex.doc.EditorJobsTest.file;
import static com.beldarex.doc.EditorJobsTest.option;
import static com.beldarex.doc.EditorJobsTest.run;
import static com.beldarex.doc.EditorJobsTest.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the editor's jobs rest on: the close prompt, the recent files, undo, the view type. */
class EditorRulesTest {
	@TempDir
	static Path tmp;

	@BeforeAll
	static void init() {
		EditorJobsTest.init(tmp);
	}

	/** An editor with a changed document for each name. */
	static Document2 changed(String... names) throws Exception {
		// Each name gets a fresh sample file, which is opened, given the title changed and marked
		// as changed; with no names the editor starts empty.
		Document2 editor = new Document2();
		for (String name : names) {
			String path = sample(name).toString();
			run(() -> {
				editor.open(path, "");
				editor.getDragData().attributes.put("title", "changed");
				editor.getActivePane().changed();
			});
		}
		return editor;
	}

	@Test
	void closePromptSavesDropsOrKeeps() throws Exception {
		Document2 editor = changed("c1.xdoc", "c2.xdoc", "c3.xdoc");
		// Cancel keeps all three documents open.
		run(() -> editor.closeDocument(), option(JOptionPane.CANCEL_OPTION));
		assertEquals(3, editor.getDocCount());
		// Yes saves the active c3 with its changed title and then closes it.
		run(() -> editor.closeDocument(true), option(JOptionPane.YES_OPTION));
		assertEquals(2, editor.getDocCount());
		assertEquals("changed", DocExporter.readDocument(EditorJobsTest.home.resolve("c3.xdoc").toString()).getString("title"));
		// closeDocument(false) closes c2 without a prompt and without saving, so its file keeps
		// the title Sample.
		run(() -> editor.closeDocument(false));
		assertEquals(1, editor.getDocCount());
		assertEquals("Sample", DocExporter.readDocument(EditorJobsTest.home.resolve("c2.xdoc").toString()).getString("title"));
		run(() -> editor.newBlank());
		// Cancel on close-all keeps the blank document, and confirmClose gives false on Cancel and
		// true on No.
		run(() -> editor.closeAllDocuments(), option(JOptionPane.CANCEL_OPTION));
		assertEquals(1, editor.getDocCount());
		run(() -> assertFalse(editor.confirmClose()), option(JOptionPane.CANCEL_OPTION));
		run(() -> assertTrue(editor.confirmClose()), option(JOptionPane.NO_OPTION));
		// No drops every document without saving.
		run(() -> editor.closeAllDocuments(), option(JOptionPane.NO_OPTION));
		assertEquals(0, editor.getDocCount());
	}

	@Test
	void aNewDocumentIsSavedUnderTheNameChosenOrNotAtAll() throws Exception {
		Document2 editor = changed();
		run(() -> {
			editor.newBlank();
			editor.getActivePane().changed();
		});
		// Yes on a document that has never been saved opens a file chooser, and cancelling the
		// chooser keeps the document open.
		run(() -> editor.closeDocument(), option(JOptionPane.YES_OPTION), d -> ((javax.swing.JFileChooser) EditorJobsTest
				.find(d, javax.swing.JFileChooser.class)).cancelSelection());
		assertEquals(1, editor.getDocCount());
		// Saving under new.jdoc writes text that starts with {, and the document then closes.
		run(() -> editor.closeDocument(), option(JOptionPane.YES_OPTION), file(EditorJobsTest.home.resolve("new.jdoc")));
		assertEquals(0, editor.getDocCount());
		assertTrue(Files.readString(EditorJobsTest.home.resolve("new.jdoc")).startsWith("{"));
	}

	@Test
	void recentFilesLastFirstOnceAndAtMostTen() throws Exception {
		Document2 editor = new Document2();
		// After f0 to f11 the list keeps ten entries, f11 down to f2; adding f5 again moves it to
		// the front instead of listing it twice, so f0 and f1 are gone.
		for (int i = 0; i < 12; i++)
			editor.addRecent("f" + i);
		editor.addRecent("f5");
		assertEquals(10, editor.getRecentFiles().size());
		assertEquals(Arrays.asList("f5", "f11", "f10", "f9"), editor.getRecentFiles().subList(0, 4));
		assertFalse(editor.getRecentFiles().contains("f1"));
		Document2 shown = EditorJobsTest.shown(editor);
		run(() -> shown.openRecent());
		// Item 1 of the popup is f11, the entry after f5, and its CloseButton removes it from the
		// list.
		run(() -> ((CloseButton) EditorJobsTest.find(EditorJobsTest.popup().getComponent(1), CloseButton.class)).doClick());
		assertEquals(Arrays.asList("f5", "f10", "f9"), editor.getRecentFiles().subList(0, 3));
		// saveOptions stores the list, so a new Document2 reads the same list back.
		run(() -> editor.saveOptions());
		assertEquals(editor.getRecentFiles(), new Document2().getRecentFiles());
		EditorJobsTest.dispose(editor);
	}

	@Test
	void undoGoesBackOneChangeAtATimeAndKnowsTheSavedState() throws Exception {
		Document2 editor = changed("r1.xdoc");
		DocPane pane = editor.getActivePane();
		// Saving marks the current state as the saved one.
		run(() -> editor.saveDocument(false));
		assertFalse(pane.isModified());
		run(() -> {
			pane.getDocument().attributes.put("title", "second");
			pane.changed();
		});
		assertTrue(pane.isModified());
		// Undoing back to the saved title clears the modified flag.
		run(() -> editor.undo());
		assertFalse(pane.isModified());
		assertEquals("changed", editor.getDragData().getString("title"));
		// One more undo goes back before the save, to Sample, which sets the flag again.
		run(() -> editor.undo());
		assertEquals("Sample", editor.getDragData().getString("title"));
		assertTrue(pane.isModified());
		// A third undo has nothing left to undo: the title stays Sample and canUndo is false.
		run(() -> editor.undo());
		assertEquals("Sample", editor.getDragData().getString("title"));
		assertFalse(pane.canUndo());
		// changed() records a step at the unsaved Sample state, and undoing it lands there again
		// rather than on the saved state, so the pane stays modified.
		run(() -> pane.changed());
		run(() -> editor.undo());
		assertTrue(pane.isModified());
	}

	@Test
	void viewTypeOfOpenReplacesTheDocumentsOwnAndWebRunsThePagesOn() throws Exception {
		String path = sample("v.xdoc").toString();
		Document2 editor = new Document2();
		run(() -> {
			try {
				// An empty view keeps the document's own view, page for this sample, while web
				// replaces it.
				editor.openUrl(path, "");
				editor.openUrl(path, "web");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("page", editor.getPane(0).getDocument().getView());
		assertEquals("web", editor.getPane(1).getDocument().getView());
		// A page view is one page plus GAP above and below; the web view has the same preferred
		// height, and its page 1 origin sits one GAP higher.
		int pageHeight = editor.getPane(0).getPageHeight();
		assertEquals(pageHeight + 2 * DocPane.GAP, editor.getPane(0).getPreferredSize().height);
		assertEquals(editor.getPane(0).getPreferredSize().height, editor.getPane(1).getPreferredSize().height);
		assertEquals(editor.getPane(0).getPageOrigin(1).y - DocPane.GAP, editor.getPane(1).getPageOrigin(1).y);
		// A missing file throws and adds no document, so the count stays at 2.
		assertThrows(Exception.class, () -> editor.openUrl(path + ".missing", "web"));
		assertEquals(2, editor.getDocCount());
	}
}
