/*
 * Runs the designer and viewer applets inside the test AppletHost and checks what they do with
 * their parameters, then checks Document2's rules for opening a template with data. Helpers from
 * EditorJobsTest find components, answer dialogs and wait on the event thread. printed captures
 * System.out, where the host reports showDocument calls. The applets change state shared by the
 * whole process, such as the locale, look and feel, SysMgr properties and DocUtils.saas, and reset
 * restores these once all tests end.
 */
package com.beldarex.doc;

import static com.beldarex.doc.EditorJobsTest.find;
import static com.beldarex.doc.EditorJobsTest.option;
import static com.beldarex.doc.EditorJobsTest.run;
import static com.beldarex.doc.EditorJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.HgLogger;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RuntimeEnv;
import com.alvotec.util.SysMgr;
import com.hg.xdoc.XDocApplet;
import com.hg.xdoc.XDocViewApplet;
import com.report.swing.LabeledShape;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.DocServer;

/**
 * The designer and viewer applets in the stand-in applet host, on a display (CI has Xvfb), and the
 * rules of opening a document with data.
 */
class AppletJobsTest {
	@TempDir
	static Path tmp;
	/**
	 * Holds the look and feel from before the designer test switches to Nimbus, so reset can
	 * restore it.
	 */
	static LookAndFeel laf;

	/**
	 * "${who}" is filled from data and "{%2*3%}" yields 6; the second paragraph's link to
	 * next.html is what the viewer test clicks.
	 */
	static final String TEMPLATE = "<xdoc><body><para><text>Hello ${who}, {%2*3%}</text></para>"
			+ "<para><text fontSize=\"40\" href=\"next.html\">Next</text></para></body></xdoc>";

	@BeforeAll
	static void init() {
		EditorJobsTest.init(tmp);
		laf = UIManager.getLookAndFeel();
	}

	/** What the applets set for the whole program goes back to the other tests' defaults. */
	@AfterAll
	static void reset() throws Exception {
		// Setting these keys to null undoes what the applet parameters stored.
		for (String key : new String[] { "locale", "serverUrl", "serverKey", "userLookAndFeel", "doc.xFormat", "doc.dbEnable" })
			SysMgr.setProperty(key, null);
		LocaleSettings.setLocale("zh_CN");
		UIManager.setLookAndFeel(laf);
		// Restores antialiasing, log4j use, server mode and the saas flag to the values the other
		// tests expect.
		GraphicsUtil.antialias = true;
		HgLogger.TRY_LOG4J = true;
		RuntimeEnv.setServer(true);
		DocUtils.saas = false;
	}

	static String write(String name, String text) throws Exception {
		Path file = tmp.resolve(name);
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	static Map<String, String> params(String... pairs) {
		Map<String, String> map = new HashMap<>();
		// The arguments alternate key and value, so the count has to be even.
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	/** What the work prints, such as the host's showDocument calls; its result goes in result[0]. */
	static String printed(Object[] result, Callable<Object> work) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush with UTF-8 makes the buffer hold everything printed by the time the work
		// returns.
		System.setOut(new PrintStream(b, true, "UTF-8"));
		try {
			result[0] = work.call();
		} finally {
			System.setOut(out);
		}
		return b.toString("UTF-8");
	}

	/** Runs the action, whose background work ends in a message, and answers the message. */
	static void failsWithAMessage(Runnable action) throws Exception {
		boolean[] seen = { false };
		// Windows already open are recorded so that only a dialog that appears later is answered,
		// and before.add makes each dialog count once.
		Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
		// The timer runs on the event thread every 50 ms, so it can press the dialog's first
		// option while the test thread waits.
		Timer timer = new Timer(50, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && before.add(w)) {
					option(0).accept((JDialog) w);
					seen[0] = true;
				}
		});
		timer.start();
		try {
			// invokeAndWait returns when the action itself returns, but the message comes later
			// from its background work, so waitFor blocks until the timer has answered it.
			SwingUtilities.invokeAndWait(action);
			waitFor(() -> seen[0]);
		} finally {
			timer.stop();
		}
	}

	@Test
	void designerOpensTheDocumentWithItsDataAndTakesItsParameters() throws Exception {
		String doc = write("letter.xdoc", TEMPLATE), data = write("ann.xml", "<xdata><who>Ann</who></xdata>");
		Object[] host = new Object[1];
		// Besides the document and data files, the parameters carry settings the applet stores
		// globally: look and feel, locale, an extra format class, the database switch, the saas
		// flag and the server key.
		String out = printed(host, () -> AppletHost.start(XDocApplet.class.getName(), params("xdoc", doc, "tdoc", data,
				"lookAndFeel", NimbusLookAndFeel.class.getName(), "locale", "en", "doc.xFormat", UpperCaseFormat.class.getName(),
				"doc.dbEnable", "false", "saas", "true", "serverKey", "k1")));
		XDocApplet applet = (XDocApplet) ((AppletHost) host[0]).applet;
		Document2 editor = find(applet, Document2.class);
		// The document opens in the background, so the test waits until the editor holds one
		// before reading its text.
		waitFor(() -> editor.getDocCount() == 1);
		assertTrue(DocTemplateTest.text(editor.getDragData()).startsWith("Hello Ann, 6"));
		assertTrue(out.contains("showDocument: javascript:onXDocBuilderOpen()"), out);
		assertTrue(UIManager.getLookAndFeel() instanceof NimbusLookAndFeel);
		assertEquals("en", LocaleSettings.currentLocaleName());
		assertNotNull(FormatRegistry.getWriteableFormat("upper"));
		assertEquals("false", SysMgr.getProperty("doc.dbEnable"));
		assertEquals("k1", SysMgr.getProperty("serverKey"));
		assertTrue(DocUtils.saas);
		// The options file is deleted first so that its existence after close proves the applet's
		// destroy wrote it.
		Files.deleteIfExists(tmp.resolve(".xdoc/options.properties"));
		((AppletHost) host[0]).close();
		assertTrue(Files.exists(tmp.resolve(".xdoc/options.properties")), "destroy saves the options");
	}

	@Test
	void licenceUploadWithTrailIsSentAndRefused() throws Exception {
		// Port 0 lets the server pick a free port, which is read back for the serverUrl parameter.
		DocServer server = DocServer.start(0, tmp.toFile());
		String jar = write("licence.jar", "PK");
		Object[] host = new Object[1];
		String[] message = new String[1];
		try {
			// The first lambda starts the designer with trail set, the file argument supplies the
			// jar, and the last lambda reads the message of the dialog it is given and presses the
			// first option.
			run(() -> {
				try {
					host[0] = AppletHost.start(XDocApplet.class.getName(), params("serverUrl", "http://127.0.0.1:" + server.getPort(), "trail", "true"));
				} catch (Exception e) {
					// Checked exceptions from AppletHost.start are wrapped because this lambda
					// cannot throw them.
					throw new IllegalStateException(e);
				}
			}, EditorJobsTest.file(Path.of(jar)), d -> {
				message[0] = String.valueOf(find(d, JOptionPane.class).getMessage());
				option(0).accept(d);
			});
		} finally {
			server.stop();
		}
		assertTrue(message[0].contains("This server takes no licence."), message[0]);
		((AppletHost) host[0]).close();
	}

	@Test
	void viewerShowsTheDocumentAndItsLinksGoToThePage() throws Exception {
		String doc = write("view.xdoc", TEMPLATE);
		Object[] host = new Object[1];
		String out = printed(host, () -> AppletHost.start(XDocViewApplet.class.getName(), params("url", doc, "format", "xdoc")));
		XDocViewApplet applet = (XDocViewApplet) ((AppletHost) host[0]).applet;
		assertTrue(out.contains("showDocument: javascript:try{onViewerOpen();}catch(err){}"), out);
		// The viewer applet contains no Document2 editor.
		assertEquals(null, find(applet, Document2.class), "no editor");
		JComponent pages = (JComponent) find(applet.viewer, JScrollPane.class).getViewport().getView();
		// where the link stands on the page, as the viewer paints it
		DocPreparer preparer = new DocPreparer(DocExporter.readDocument(doc));
		// The page is painted once so that preparer.links holds the link shapes read on the next
		// line.
		preparer.paintPage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), 0);
		Rectangle link = ((LabeledShape) preparer.links.get(0)).shape.getBounds();
		// The click point follows the viewer's layout: the page starts at least 16 pixels in and
		// is centred, and the click lands 5 pixels inside the link's corner. For example, a
		// 900-wide view and a 600-wide page put the page at x 150.
		int x = Math.max(16, (pages.getWidth() - preparer.doc.getPageSetup().getWidth()) / 2) + link.x + 5, y = 16 + link.y + 5;
		BufferedImage image = new BufferedImage(pages.getWidth(), pages.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> pages.paint(image.createGraphics()));
		out = printed(new Object[1], () -> {
			SwingUtilities.invokeAndWait(() -> pages.dispatchEvent(new MouseEvent(pages, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
			return null;
		});
		// The relative href resolves against the working directory as a file URL.
		assertTrue(out.contains("showDocument: " + new URL(new File("").getAbsoluteFile().toURI().toURL(), "next.html")), out);
		((AppletHost) host[0]).close();
	}

	@Test
	void openingWithDataTakesJsonXmlOrAFileAndShowsWhatFails() throws Exception {
		String doc = write("t.xdoc", TEMPLATE), xml = write("data.xml", "<xdata><who>Bob</who></xdata>");
		Document2 editor = EditorJobsTest.shown(new Document2());
		editor.store.source = tmp.toFile();
		run(() -> {
			// Four opens follow: the template alone, the template with empty JSON, relative paths
			// taken from store.source, and inline XML data.
			editor.openTemplate(doc, "", true);
			editor.openWithData(doc, "xdoc", "{}", true);
			editor.setRelative(true);
			editor.openWithData("./t.xdoc", "", "./data.xml", true);
			editor.openWithData(doc, "", "<xdata><who>Cy</who></xdata>", true);
		});
		waitFor(() -> editor.getDocCount() == 4);
		String[] texts = new String[4];
		for (int i = 0; i < 4; i++)
			texts[i] = DocTemplateTest.text(editor.getPane(i).getDocument());
		// The texts are sorted because the documents may finish opening in any order.
		Arrays.sort(texts);
		assertEquals("Hello ${who}, {%2*3%}|Next", texts[0], "a template opens as it is");
		// Empty JSON leaves ${who} blank while the expression still gives 6.
		assertEquals("Hello , 6|Next", texts[1]);
		assertEquals("Hello Bob, 6|Next", texts[2], "./ paths are the package's");
		assertEquals("Hello Cy, 6|Next", texts[3]);
		// A missing data file and a missing document each end in a message dialog, and neither
		// adds a document, as the count of 4 confirms.
		failsWithAMessage(() -> editor.openWithData(doc, "", "missing.json", false));
		failsWithAMessage(() -> editor.openWithData("missing.xdoc", "", "{}", false));
		assertEquals(4, editor.getDocCount(), "an error opens nothing");
		EditorJobsTest.dispose(editor);
	}
}
