/*
 * Starts JpdApplet through AppletHost with parameter pairs and checks what its viewer shows. A
 * .jpd is opened in the doc, slide and img views, with form fields filled from an XML file. Inputs
 * in other formats are converted over HTTP by a local DocServer, and conversion errors are shown
 * in a dialog. The shared sample is written once into the temporary folder. The look and feel is
 * saved first and restored after all tests, so a change made while the applet runs does not carry
 * into later test classes.
 */
package com.hg.jpdviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.DocServer;

/**
 * JpdApplet in the stand-in applet host, on a display (CI has Xvfb): the sample .jpd in each view
 * type, its form filled from dataUrl, and other formats through the document server stand-in.
 */
class JpdAppletTest {
	@TempDir
	static File dir;
	static File sample;
	static LookAndFeel laf;

	@BeforeAll
	static void writeSample() throws Exception {
		sample = Sample.write(new File(dir, "sample.jpd"), false);
		laf = UIManager.getLookAndFeel();
	}

	@AfterAll
	static void reset() throws Exception {
		UIManager.setLookAndFeel(laf);
	}

	/** The applet started with the parameters, once it has opened its file. */
	static AppletHost start(String... pairs) throws Exception {
		Map<String, String> params = new HashMap<>();
		// Arguments come as key, value, key, value; an odd count makes pairs[i + 1] run past the
		// end on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		AppletHost host = AppletHost.start(JpdApplet.class.getName(), params);
		// An empty task run and awaited on the event thread, so everything the applet queued while
		// starting has been handled before the host is returned.
		SwingUtilities.invokeAndWait(() -> {
		});
		return host;
	}

	@Test
	void eachViewTypeAndTheFormFilledFromDataUrl() throws Exception {
		File xml = new File(dir, "form.xml");
		Files.write(xml.toPath(), "<data><name>Carol</name><age>42</age></data>".getBytes("UTF-8"));
		// The form is on page index 2 of the sample, and getItems lists its two fields in the
		// order they were added: name, then age.
		AppletHost host = start("url", sample.getPath(), "viewType", "doc", "dataUrl", xml.getPath());
		JpdViewer v = ((JpdApplet) host.applet).viewer;
		PageView2 p = ((ToolPanel) v.getCurrentView()).pageView;
		assertEquals("Carol", ((Item) p.document.getItems(2, true).get(0)).getValue2());
		assertEquals("42", ((Item) p.document.getItems(2, true).get(1)).getValue2());
		host.close();
		host = start("url", sample.getPath(), "viewType", "slide");
		ViewerBase slide = ((JpdApplet) host.applet).viewer.getCurrentView();
		// Opening the sample with viewType doc gives a ToolPanel, so a DocumentPanel here shows
		// the parameter chose the slide view; the slide view keeps its toolbar, while img below
		// hides it.
		assertTrue(slide instanceof DocumentPanel && slide.toolBar.isVisible(), "the viewType wins over the file's own");
		host.close();
		host = start("url", sample.getPath(), "viewType", "img");
		ViewerBase img = ((JpdApplet) host.applet).viewer.getCurrentView();
		assertTrue(img instanceof DocumentPanel);
		assertFalse(img.toolBar.isVisible());
		host.close();
	}

	@Test
	void otherFormatsGoThroughTheDocumentServerAndItsErrorsAreShown() throws Exception {
		// Port 0 is passed, and the port actually used is read back with getPort to build the
		// xdocServer URL.
		DocServer server = DocServer.start(0, dir);
		try {
			File xdoc = new File(dir, "a.xdoc"), bad = new File(dir, "bad.docx"), pdf = new File(dir, "a.pdf");
			Files.write(xdoc.toPath(), "<xdoc><body><para><text>Converted</text></para></body></xdoc>".getBytes("UTF-8"));
			Files.write(bad.toPath(), "not a docx".getBytes("UTF-8"));
			String url = "http://127.0.0.1:" + server.getPort();
			AppletHost host = start("url", xdoc.getPath(), "xdocServer", url, "key", "k1");
			JpdViewer v = ((JpdApplet) host.applet).viewer;
			// The xdoc has a single paragraph, so the converted document has one page.
			assertEquals(1, ((ToolPanel) v.getCurrentView()).pageView.document.pageCount);
			v.save(pdf.getPath());
			// ISO-8859-1 maps each of the first four bytes to one char, and a PDF file starts with
			// %PDF.
			assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"), "saved as pdf by the server");
			host.close();
			String[] message = new String[1];
			// Runs every 50 ms on the event thread, records the JOptionPane message of any showing
			// dialog and disposes of it, so the error dialog cannot block the test.
			Timer answer = new Timer(50, e -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						message[0] = String.valueOf(JpdViewerTest.find((JDialog) w, JOptionPane.class).getMessage());
						w.dispose();
					}
				}
			});
			answer.start();
			host = start("url", bad.getPath(), "xdocServer", url, "key", "k1");
			// Waits at most 100 × 50 ms, five seconds, for the timer to catch the dialog.
			for (int i = 0; i < 100 && message[0] == null; i++) {
				Thread.sleep(50);
			}
			answer.stop();
			assertTrue(message[0].startsWith(Resource.getString("jpd.OpenError", bad.getPath())), message[0]);
			// The text in bad.docx is not a real docx, and the error message must carry the
			// server's status 500.
			assertTrue(message[0].contains("500"), "the server's answer: " + message[0]);
			assertFalse(((JpdApplet) host.applet).viewer.isSaveEnable(), "nothing opened");
			host.close();
		} finally {
			server.stop();
		}
	}
}
