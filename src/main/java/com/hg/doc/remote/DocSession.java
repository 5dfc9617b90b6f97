package com.hg.doc.remote;

import com.beldarex.doc.DocClient;
import com.beldarex.doc.DocExporter;
import com.beldarex.doc.Document2;
import com.report.swing.ErrorLogger;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * A document that the document client makes ready on the document server: the template, a path
 * on the server or the URL of a document elsewhere. location is then that path, or ":" and the
 * URL.
 */
public class DocSession {
	public boolean ready;
	public String location = "";
	private DocClient client;
	private Document2 remote;
	private String template;

	/**
	 * remote is the editor that the client works for; null when there is none.
	 */
	public DocSession(DocClient client, Document2 remote, String template) {
		this.client = client;
		this.remote = remote;
		this.template = template;
	}

	/**
	 * A URL is ready as it is. A path is ready once the document that the remote editor shows,
	 * when there is one, is saved there; not ready when that fails.
	 */
	public void refresh() {
		ready = false;
		if (template.indexOf("://") > 0) {
			location = ":" + template;
			ready = true;
			return;
		}
		location = template.startsWith("./") ? template.substring(2) : template;
		try {
			if (remote != null && remote.getDragData() != null)
				client.connection.upload(new ByteArrayInputStream(DocExporter.renderToBytes(remote.getDragData(), "xdoc", new HashMap())), location);
			ready = true;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
