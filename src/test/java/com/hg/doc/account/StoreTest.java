package com.hg.doc.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.FileStore;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.SysMgr;
import com.beldarex.doc.DocExporter;
import com.beldarex.doc.DragData;
import com.hg.data.RowSet;
import com.qiniu.api.config.Config;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.OssServer;
import stubs.QiniuServer;

/**
 * The cloud stores against the stand-ins of stubs/.
 */
public class StoreTest {
	@TempDir
	static File dir;
	static ServerSocket oss;
	static HttpServer qiniu;

	@BeforeAll
	static void start() throws IOException {
		oss = OssServer.start(0, new File(dir, "oss"));
		qiniu = QiniuServer.start(0, new File(dir, "qiniu"));
		String qiniuHost = "127.0.0.1:" + qiniu.getAddress().getPort();
		SysMgr.setProperty("doc.store.endPoint", "http://localhost:" + oss.getLocalPort());
		SysMgr.setProperty("doc.store.accessKey", "test-access");
		SysMgr.setProperty("doc.store.secretKey", "test-secret");
		// The limit of 1 is in KB; `exercise` finds 1025 bytes over it.
		SysMgr.setProperty("doc.store.maxSize", "1");
		SysMgr.setProperty("doc.store.domain", qiniuHost + "/xdoc");
		// All three Qiniu SDK host settings are pointed at the stub, so no call leaves the
		// machine.
		Config.UP_HOST = Config.RS_HOST = Config.RSF_HOST = "http://" + qiniuHost;
	}

	@AfterAll
	static void stop() throws IOException {
		oss.close();
		qiniu.stop(0);
	}

	@Test
	void ossStore() throws Exception {
		exercise(new OssStore("ali://xdoc/"), "ali://xdoc/");
	}

	@Test
	void qiniuStore() throws Exception {
		exercise(new QiniuStore("qiniu://xdoc/"), "qiniu://xdoc/");
	}

	/** A document saved to a cloud path through the stream opener opens again. */
	@Test
	void streamOpenerUsesStore() throws Exception {
		String xml = "<xdoc version=\"10.7.8\"><body><para>云</para></body></xdoc>";
		OutputStream out = new ResourceLocator("ali://bucket/a.xdoc").getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.close();
		assertTrue(new OssStore("ali://bucket/").exists("ali://bucket/a.xdoc"));
		assertEquals(xml, StreamUtil.readString(new ResourceLocator("ali://bucket/a.xdoc").getInputStream()));
		DragData doc = DocExporter.readDocumentFromStream(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), "xdoc");
		doc.attributes.put("title", "Cloud");
		DocExporter.exportToTarget(doc, "ali://bucket/b.xdoc");
		DragData again = DocExporter.readDocument("ali://bucket/b.xdoc");
		assertEquals("Cloud", again.getString("title"));
		assertEquals(doc.figures.size(), again.figures.size());
	}

	/** The jobs on one store, and its error paths. */
	private void exercise(FileStore store, String root) throws Exception {
		assertTrue(store.accepts(root + "docs/a.txt"));
		store.mkdir(root + "docs");
		store.mkdir(root + "docs/sub");
		assertTrue(store.exists(root + "docs/"));
		// Files are saved out of name order, so the sorted listing below is not just insertion
		// order.
		for (String name : new String[] { "c.txt", "a.txt", "b.txt", "sub/d.txt" })
			save(store, root + "docs/" + name, "hello " + name);
		long now = System.currentTimeMillis();
		assertEquals("hello a.txt", StreamUtil.readString(store.openInputStream(root + "docs/a.txt")));
		// "hello a.txt" is 11 ASCII characters, so its length is 11 bytes.
		assertEquals(11, store.length(root + "docs/a.txt"));
		assertTrue(Math.abs(now - store.lastModified(root + "docs/a.txt")) < 60000);

		// With names sorted as a, b, c, a page of 2 starting at index 1 gives b.txt and c.txt. The
		// folder `sub` is not listed as a file.
		RowSet page = store.list(false, root + "docs", 1, 2);
		assertEquals(2, page.size());
		assertEquals("b.txt", page.get(0).get("NAME"));
		assertEquals("c.txt", page.get(1).get("NAME"));
		assertEquals("11B", page.get(0).get("SIZE"));
		// With -1 and 0 all three files come back, and a trailing slash on the folder makes no
		// difference.
		assertEquals(3, store.list(false, root + "docs/", -1, 0).size());
		RowSet dirs = store.list(true, root + "docs", -1, 0);
		assertEquals(1, dirs.size());
		assertEquals("sub", dirs.get(0).get("NAME"));

		// over doc.store.maxSize (1 KB) the upload is refused and nothing is stored
		assertThrows(IOException.class, () -> save(store, root + "docs/big.bin", new String(new char[1025])));
		assertFalse(store.exists(root + "docs/big.bin"));
		// a missing object
		assertFalse(store.exists(root + "docs/none.txt"));
		// A missing object reports length 0 instead of throwing.
		assertEquals(0, store.length(root + "docs/none.txt"));
		assertThrows(Exception.class, () -> store.openInputStream(root + "docs/none.txt").read());

		store.delete(root + "docs/b.txt");
		assertFalse(store.exists(root + "docs/b.txt"));
		// Deleting the folder also removes its files and the nested `sub/d.txt`.
		store.delete(root + "docs");
		assertFalse(store.exists(root + "docs/a.txt"));
		assertFalse(store.exists(root + "docs/sub/d.txt"));
		assertFalse(store.exists(root + "docs/"));
	}

	private static void save(FileStore store, String path, String text) throws IOException {
		OutputStream out = store.openOutputStream(path);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
