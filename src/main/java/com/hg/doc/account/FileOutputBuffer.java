/*
 * Collects written bytes in memory and, on the first close only, saves the whole buffer to the
 * store under the given file name; later closes do nothing.
 */
package com.hg.doc.account;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FileOutputBuffer extends ByteArrayOutputStream {
	private boolean closed = false;
	private OssStore store = null;
	private String fileName = null;

	public FileOutputBuffer(OssStore store, String fn) {
		this.store = store;
		fileName = fn;
	}

	public void close() throws IOException {
		if (!closed)
			store.save(fileName, toByteArray());
		closed = true;
	}
}
