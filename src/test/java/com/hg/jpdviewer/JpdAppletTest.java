package com.hg.jpdviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;

/**
 * JpdApplet in the stand-in applet host, on a display (CI has Xvfb): the sample .jpd in each view
 * type, its form filled from dataUrl.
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
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		AppletHost host = AppletHost.start(JpdApplet.class.getName(), params);
		SwingUtilities.invokeAndWait(() -> {
		});
		return host;
	}

	@Test
	void eachViewTypeAndTheFormFilledFromDataUrl() throws Exception {
		File xml = new File(dir, "form.xml");
		Files.write(xml.toPath(), "<data><name>Carol</name><age>42</age></data>".getBytes("UTF-8"));
		AppletHost host = start("url", sample.getPath(), "viewType", "doc", "dataUrl", xml.getPath());
		JpdViewer v = ((JpdApplet) host.applet).viewer;
		PageView2 p = ((ToolPanel) v.getCurrentView()).pageView;
		assertEquals("Carol", ((Item) p.document.getItems(2, true).get(0)).getValue2());
		assertEquals("42", ((Item) p.document.getItems(2, true).get(1)).getValue2());
		host.close();
		host = start("url", sample.getPath(), "viewType", "slide");
		ViewerBase slide = ((JpdApplet) host.applet).viewer.getCurrentView();
		assertTrue(slide instanceof DocumentPanel && slide.toolBar.isVisible(), "the viewType wins over the file's own");
		host.close();
		host = start("url", sample.getPath(), "viewType", "img");
		ViewerBase img = ((JpdApplet) host.applet).viewer.getCurrentView();
		assertTrue(img instanceof DocumentPanel);
		assertFalse(img.toolBar.isVisible());
		host.close();
	}
}
