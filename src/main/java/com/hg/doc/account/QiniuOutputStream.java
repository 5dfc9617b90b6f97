/*
 * Collects written bytes in memory and uploads them as one object through QiniuStore.upload when
 * closed.
 */
package com.hg.doc.account;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QiniuOutputStream extends ByteArrayOutputStream {
	private QiniuStore store;
	private String path;
	private boolean closed = false;

	public QiniuOutputStream(QiniuStore store, String file) {
		this.store = store;
		this.path = file;
	}

	public void close() throws IOException {
		if (!this.closed) {
			store.upload(this.path, toByteArray());
		}
		// closed is set only after upload returns, so after a failed upload a later close tries
		// again.
		this.closed = true;
	}
}
