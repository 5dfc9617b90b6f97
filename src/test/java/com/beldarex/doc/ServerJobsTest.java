/*
 * Runs the editor's server jobs against a DocServer started once on a free local port: publishing,
 * server-side PDF conversion, attaching and embedding into a package folder, reloading database
 * connections from settings, fetching a library, and refused or failed requests. start prepares
 * the server folder with a key file and points both serverUrl and doc.server at the server. stop
 * restores them. UI actions go through run from EditorJobsTest, and their results are polled with
 * waitFor, since several jobs finish asynchronously.
 */
package com.beldarex.doc;

import static com.beldarex.doc.EditorJobsTest.find;
import static com.beldarex.doc.EditorJobsTest.run;
import static com.beldarex.doc.EditorJobsTest.shown;
import static com.beldarex.doc.EditorJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.ClsUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.SysMgr;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DocServer;

/**
 * The editor's jobs that use the document server, against the stand-in on this machine.
 */
class ServerJobsTest {
	/**
	 * Static, so one folder lives for the whole class. It holds the server's files, which tests
	 * inspect directly.
	 */
	@TempDir
	static Path tmp;
	static DocServer server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		EditorJobsTest.init(tmp);
		// The server's root is tmp/server. Its _lib subfolder serves libraries, and
		// keys.properties beside _lib holds the key k1 that publishing with a key needs.
		Path root = Files.createDirectories(tmp.resolve("server/_lib"));
		Files.write(root.resolveSibling("keys.properties"), "k1=ann@mail.example\n".getBytes(StandardCharsets.UTF_8));
		// With port 0 the server chooses its port, and base is built from the port it got.
		server = DocServer.start(0, root.getParent().toFile());
		base = "http://127.0.0.1:" + server.getPort();
		SysMgr.setProperty("serverUrl", base);
		SysMgr.setProperty("doc.server", base);
	}

	@AfterAll
	static void stop() {
		server.stop();
		// Cleared so that later test classes do not reach a stopped server.
		SysMgr.setProperty("serverUrl", null);
		SysMgr.setProperty("doc.server", null);
	}

	static Document2 editorWithSample() throws Exception {
		Document2 editor = shown(new Document2());
		String sample = EditorJobsTest.sample("sample.xdoc").toString();
		run(() -> editor.open(sample, ""));
		return editor;
	}

	static String read(String url) throws IOException {
		// Reads the whole body as UTF-8 and closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void publishUploadsTheDocumentAndShowsItsLink() throws Exception {
		Document2 editor = editorWithSample();
		// The published name is "_a_", then the source file name padded to 10 with "0", then the
		// meta id padded to 14, then ".xdoc".
		String name = "_a_" + Base64Codec.padRight(editor.store.source.getName(), 10, "0")
				+ Base64Codec.padRight(editor.getDragData().getMeta().getId(), 14, "0") + ".xdoc";
		// Publishes twice. Afterwards the server must hold a single file starting with "_a_", so
		// the second publish replaces the first.
		for (int i = 0; i < 2; i++) {
			run(() -> editor.publish());
			JDialog[] dialog = new JDialog[1];
			// The dialog is the first JDialog that is showing. The one-element array lets the
			// lambda store it.
			waitFor(() -> (dialog[0] = (JDialog) Arrays.stream(Window.getWindows())
					.filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null)) != null);
			assertTrue(find(dialog[0], JEditorPane.class).getText().contains(base + "/" + name + ".d"));
			JOptionPane pane = find(dialog[0], JOptionPane.class);
			// Picking the first option closes the dialog, and the loop waits for that so the
			// second round cannot find the old dialog.
			run(() -> pane.setValue(pane.getOptions()[0]));
			waitFor(() -> !dialog[0].isShowing());
		}
		// Publish leaves the link on the clipboard, and fetching that link returns the document
		// text.
		String link = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertEquals(base + "/" + name + ".d", link);
		assertTrue(read(link).contains("Hello"));
		assertEquals(1, tmp.resolve("server").toFile().list((d, n) -> n.startsWith("_a_")).length);
		EditorJobsTest.dispose(editor);
	}

	@Test
	void serverConversionWritesThePdfAndLinksIt() throws Exception {
		Document2 editor = editorWithSample();
		File pdf = tmp.resolve("converted.pdf").toFile();
		// Attaching to a .pdf path converts through the server. The new block 1 links to the
		// written file.
		run(() -> editor.attach(editor.getDragData(), pdf.getPath()));
		waitFor(() -> editor.getDragData().blocks.size() == 2);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertEquals(pdf.getPath(), ((TextAttributeCollector) ((Element2) editor.getDragData().blocks.get(1)).children.get(0)).href);
		EditorJobsTest.dispose(editor);
	}

	@Test
	void attachAndEmbedIntoThePackageStore() throws Exception {
		Document2 editor = editorWithSample();
		// Once store.source is a folder, relative targets such as ./parts/x.xdoc are written
		// inside it, and absolute paths are written where they point.
		editor.store.source = Files.createDirectories(tmp.resolve("package")).toFile();
		DragData sub = new DragData();
		Path plain = tmp.resolve("plain.xdoc");
		run(() -> editor.attach(sub, "./parts/x.xdoc"));
		waitFor(() -> editor.modified);
		run(() -> editor.attach(sub, plain.toString()));
		waitFor(() -> editor.getDragData().blocks.size() == 3);
		run(() -> editor.embed(sub, "./e.xdoc", true, "html"));
		waitFor(() -> editor.getDragData().blocks.size() == 4);
		run(() -> { });
		assertTrue(new File(editor.store.source, "parts/x.xdoc").isFile());
		assertTrue(new File(editor.store.source, "e.xdoc").isFile());
		assertTrue(Files.isRegularFile(plain));
		String[] links = new String[3];
		for (int i = 0; i < 3; i++)
			links[i] = ((TextAttributeCollector) ((Element2) editor.getDragData().blocks.get(i + 1)).children.get(0)).href;
		// Traced links: the relative attach keeps its path, the absolute one keeps the full path,
		// and the html embed becomes ./e.form?_format=html.
		assertEquals(Arrays.asList("./parts/x.xdoc", plain.toString(), "./e.form?_format=html"), Arrays.asList(links));
		assertTrue(editor.getActivePane().isModified());
		EditorJobsTest.dispose(editor);
	}

	@Test
	void reloadOpensTheConnectionsOfTheSettings() throws Exception {
		Path conf = Files.createDirectories(tmp.resolve("home/WEB-INF/conf")).resolve("xdoc.conf");
		// doc.dbConns lists h2, an empty name and mem. The result holds only h2 and mem, so the
		// empty entry is skipped.
		Files.write(conf, ("doc.dbConns=h2,,mem\nh2.driver=org.h2.Driver\nh2.url=jdbc:h2:mem:conns\nh2.user=sa\n"
				+ "mem.url=jdbc:hg:loc:$ram\nmem.user=hg\nmem.password=hg\n").getBytes(StandardCharsets.UTF_8));
		String home = SysMgr.homePath;
		SysMgr.homePath = tmp.resolve("home") + File.separator;
		try {
			// The stale entry "old" must be gone after reload, which shows that reload replaces
			// the connections instead of adding to them.
			DbRegistry.getConnections().put("old", null);
			new DocEditor$54(null).execute();
			// TreeSet sorts the names, so the check does not depend on map order.
			assertEquals(Arrays.asList("h2", "mem").toString(), new java.util.TreeSet(DbRegistry.getConnections().keySet()).toString());
			assertEquals(1, ((DocDatabase) DbRegistry.getConnections().get("h2")).executeQuery("select 1 as one").size());
			assertEquals(2, ((DocDatabase) DbRegistry.getConnections().get("mem")).executeQuery("select 1 as a union all select 2").size());
			// A URL that no driver takes makes the reload fail with HgException.
			Files.write(conf, "doc.dbConns=bad\nbad.url=jdbc:nothing:here\n".getBytes(StandardCharsets.UTF_8));
			assertThrows(HgException.class, () -> new DocEditor$54(null).execute());
		} finally {
			SysMgr.homePath = home;
		}
	}

	/** ClsUtil reads serverUrl once, when first used, which another test may have done already. */
	@Test
	void aLibraryOffTheClassPathIsFetchedAndUsed() throws Exception {
		Files.copy(Paths.get("target/lib/rsyntax.jar"), tmp.resolve("server/_lib/rsyntax.jar"));
		Field url = ClsUtil.class.getDeclaredField("serverUrl");
		url.setAccessible(true);
		// The jar copied into _lib is served at base/_lib/rsyntax.jar.
		url.set(null, base + "/_lib/");
		// The class is off the class path, yet hasLib fetches the jar and callStatic then runs a
		// method from it: the leading whitespace of "  abc" is two spaces.
		assertFalse(ClsUtil.hasCls("org.fife.ui.rsyntaxtextarea.RSyntaxTextArea"));
		assertTrue(ClsUtil.hasLib("rsyntax"));
		assertEquals("  ", ClsUtil.callStatic("org.fife.ui.rsyntaxtextarea.RSyntaxUtilities", "getLeadingWhitespace", new Class[] { String.class },
				new Object[] { "  abc" }));
		// A library with no jar in _lib reports false.
		assertFalse(ClsUtil.hasLib("filters"));
	}

	@Test
	void serverDownRefusalsAndBadReplies() throws Exception {
		DragData doc = DocExporter.readDocument(EditorJobsTest.sample("errors.xdoc").toString());
		File pdf = tmp.resolve("never.pdf").toFile();
		// Port 1 has no listener, so the conversion fails with IOException. A path the server does
		// not serve fails the same way, and neither case leaves a PDF behind.
		SysMgr.setProperty("serverUrl", "http://127.0.0.1:1");
		try {
			assertThrows(IOException.class, () -> new DocEditor$3(null, null, doc, pdf.getPath(), "pdf").execute());
			SysMgr.setProperty("serverUrl", base + "/elsewhere");
			assertThrows(IOException.class, () -> new DocEditor$3(null, null, doc, pdf.getPath(), "pdf").execute());
			assertFalse(pdf.exists());
		} finally {
			SysMgr.setProperty("serverUrl", base);
		}
		assertEquals("This server takes no licence.",
				assertThrows(HgException.class, () -> new LicenseUploader().upload(base, "data:application/zip;base64,UEsFBg==")).getMessage());
		DocumentPublisher publisher = new DocumentPublisher();
		// Before the key k1 is given the upload is refused with "Wrong key". A name that is a
		// folder on the server is refused as well.
		publisher.setServer(base, "");
		assertEquals("Wrong key", assertThrows(HgException.class, () -> publisher.upload(stream(), "notes.xdoc", "p")).getMessage());
		Files.createDirectories(tmp.resolve("server/_dir"));
		assertThrows(HgException.class, () -> publisher.upload(stream(), "_dir", "p"));
		// With k1 the upload returns the file's URL. The trailing slash on the server address does
		// not end up doubled in it.
		publisher.setServer(base + "/", "k1");
		assertEquals(base + "/notes.xdoc", publisher.upload(stream(), "notes.xdoc", "p"));
		publisher.setServer("http://127.0.0.1:1", "");
		assertThrows(IOException.class, () -> publisher.upload(stream(), "_x.xdoc", "p"));
	}

	/**
	 * A new stream on each call, since every upload reads its stream to the end.
	 */
	static InputStream stream() {
		return new ByteArrayInputStream("<xdoc/>".getBytes(StandardCharsets.UTF_8));
	}
}
