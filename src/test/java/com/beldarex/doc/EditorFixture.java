/*
 * Base class for the canvas tests. Before each test it builds a Document2 in a visible 1200 by 800
 * JFrame on the event thread and opens a blank document; after each test it disposes the frame.
 * Subclasses reach the data through doc(), send mouse events with mouse, and look up controls by
 * their tooltip with find.
 */
package com.beldarex.doc;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * An editor in a window, for the tests of editing on the canvas; the work runs on the event
 * thread (CI has Xvfb).
 */
abstract class EditorFixture {
	@TempDir
	Path tmp;
	JFrame win;
	Document2 editor;

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs the job on the event thread and rethrows its exception or error on the calling thread,
	 * so a failed assertion fails the test directly instead of arriving wrapped by invokeAndWait.
	 */
	static void onEdt(final Job job) throws Exception {
		final Exception[] failure = new Exception[1];
		final Error[] error = new Error[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Exception e) {
					failure[0] = e;
				} catch (Error e) {
					error[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
		if (error[0] != null)
			throw error[0];
	}

	@BeforeEach
	void open() throws Exception {
		onEdt(() -> {
			win = new JFrame();
			editor = new Document2();
			editor.frame = win;
			win.getContentPane().add(editor);
			win.setBounds(0, 0, 1200, 800);
			win.setVisible(true);
			editor.newBlank();
		});
	}

	@AfterEach
	void close() throws Exception {
		onEdt(() -> win.dispose());
	}

	DragData doc() {
		return editor.getDragData();
	}

	static void mouse(Component c, int id, int x, int y) {
		// Every event carries the button-1 down mask and a click count of 1, release events
		// included.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1));
	}

	/**
	 * A depth-first search that returns the first JComponent whose tooltip equals tip, or null;
	 * tip must not be null.
	 */
	static JComponent find(Container c, String tip) {
		for (Component x : c.getComponents()) {
			if (x instanceof JComponent && tip.equals(((JComponent) x).getToolTipText()))
				return (JComponent) x;
			if (x instanceof Container) {
				JComponent f = find((Container) x, tip);
				if (f != null)
					return f;
			}
		}
		return null;
	}
}
