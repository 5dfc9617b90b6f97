/*
 * Hands out the bytes of an HgBlob one at a time, asking getBytes for the next block of up to 4096
 * bytes at a running position whenever the current block is used up.
 */
package com.hg.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads a blob from its first byte, a block at a time.
 */
public class BlobInputStream extends InputStream {
	private HgBlob blob;
	private long position = 0;
	private byte[] buffer = new byte[0];
	private int index = 0;

	public BlobInputStream(HgBlob b) {
		blob = b;
	}
	public int read() throws IOException {
		if (index >= buffer.length) {
			try {buffer = blob.getBytes(position, 4096);} catch (SQLException e) {throw new IOException(e.getMessage(), e);}
			index = 0;
			position += buffer.length;
			if (buffer.length == 0) return -1;
		}
		// Masking with 0xff turns a stored byte such as -1 into 255, so only the empty block above
		// ever yields the end-of-stream -1.
		return buffer[index++] & 0xff;
	}
}
