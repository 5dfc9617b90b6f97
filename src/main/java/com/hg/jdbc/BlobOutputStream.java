package com.hg.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes to the end of a blob. The bytes are sent a block at a time, and on flush and close.
 */
public class BlobOutputStream extends OutputStream {
	private HgBlob blob;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/** Where the next block goes; -1 until the first is sent */
	private long position = -1;

	public BlobOutputStream(HgBlob b) {
		blob = b;
	}
	public void write(int b) throws IOException {
		buffer.write(b);
		if (buffer.size() >= 1024) flush();
	}
	public void flush() throws IOException {
		if (buffer.size() == 0) return;
		try {
			if (position < 0) position = blob.length();
			position += blob.setBytes(position, buffer.toByteArray());
		} catch (SQLException e) {throw new IOException(e.getMessage(), e);}
		buffer.reset();
	}
	public void close() throws IOException {
		flush();
	}
}
