/*
 * Checks Connection against a local document server on a temporary folder: a refused key, names
 * with a space and a plus, logout, and an unreachable server. Also checks how DocNode expands and
 * reloads a Folder item, whose children come from a list of labels that the test edits between
 * calls.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.HgException;
import com.alvotec.util.SysMgr;
import com.hg.doc.explorer.DocItem;
import com.hg.doc.explorer.DocNode;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DocServer;

/**
 * The rules under the client's jobs: the connection's answers to refused keys, a server that is
 * down and names that need encoding; the tree's nodes across reloads.
 */
class ClientRulesTest {
	@TempDir
	Path tmp;

	@Test
	void refusedKeysServersDownAndEncodedNames() throws Exception {
		Files.write(tmp.resolve("keys.properties"), "k1=ann@mail.example\n".getBytes(StandardCharsets.UTF_8));
		DocServer server = DocServer.start(0, tmp.toFile());
		// The address ends in a slash here, and the requests that follow must still work.
		SysMgr.setProperty("serverUrl", "http://127.0.0.1:" + server.getPort() + "/");
		try {
			Connection conn = new Connection();
			// A wrong key raises HgException with the refusal message but leaves the connection
			// connected and not logged in.
			assertEquals("Wrong key", assertThrows(HgException.class, () -> conn.login("bad")).getMessage());
			assertTrue(conn.isConnected());
			assertFalse(conn.isLoggedIn());
			conn.login("k1");
			// The space and the plus must reach the server as written; the file lands at a
			// b/c+d.txt on disk.
			conn.createFolder("a b");
			conn.upload(new java.io.ByteArrayInputStream("x".getBytes()), "a b/c+d.txt");
			assertTrue(Files.exists(tmp.resolve("a b/c+d.txt")));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			conn.download(out, "a b/c+d.txt");
			assertEquals("x", out.toString());
			// Each entry of listPage is a map, and ICON holds the file's extension.
			assertEquals("txt", ((java.util.Map) conn.listPage("a b/", 0, 25).get(0)).get("ICON"));
			conn.logout();
			assertThrows(HgException.class, () -> conn.listFiles(""));
			// Port 1 is expected to refuse the connection; the failure comes as IOException and
			// clears the connected state.
			SysMgr.setProperty("serverUrl", "http://127.0.0.1:1");
			assertThrows(IOException.class, () -> conn.login("k1"));
			assertFalse(conn.isConnected());
		} finally {
			server.stop();
			SysMgr.setProperty("serverUrl", null);
		}
	}

	/** A folder of the labels that its list holds. */
	static class Folder extends DocItem {
		List<String> names;

		Folder(String label, String... names) {
			this.label = label;
			this.names = new ArrayList<>(Arrays.asList(names));
		}

		/**
		 * Fresh nodes are built on each call from the current names, so edits to names show up on
		 * the next load.
		 */
		public ArrayList loadChildren() {
			ArrayList nodes = new ArrayList();
			for (String name : names)
				nodes.add(new DocNode(new Folder(name)));
			return nodes;
		}

		public Component createComponent() {
			return null;
		}
	}

	@Test
	void reloadKeepsTheNodesOfTheFoldersThatStay() throws Exception {
		Folder top = new Folder("top", "a", "b");
		DocNode node = new DocNode(top);
		assertFalse(node.isLeaf());
		node.expand();
		Object a = node.getChildAt(0);
		top.names = Arrays.asList("a", "c");
		// A second expand keeps the loaded children, so b is still there after names changed.
		node.expand();
		assertEquals("b", node.getChildAt(1).toString());
		// reload keeps the node of the label that stays, the same object for a, and replaces the
		// rest; with no labels left, the node becomes a leaf.
		node.reload();
		assertSame(a, node.getChildAt(0));
		assertEquals("c", node.getChildAt(1).toString());
		top.names = Arrays.asList();
		node.reload();
		assertTrue(node.isLeaf());
	}
}
