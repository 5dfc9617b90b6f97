/*
 * Implements a JDBC Blob whose data lives on the server. Every read, write, size and clear call
 * becomes a text command, such as blob_read('id', ...), sent through executeCommand with the lob
 * id held by LobBase. Bytes travel as comma-separated decimal values, and positions are sent as
 * pos + 1.
 */
package com.hg.jdbc;

import com.alvotec.util.RowConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

public class HgBlob extends LobBase implements Blob {
	public HgBlob(Connection c, String id) {
		super(c, id);
	}
	/**
	 * The reply is a comma-separated list of signed byte values. For pos 0 and len 3 the command
	 * is blob_read('<id>', 1, 3), and a reply of "1,-2,3" gives {1, -2, 3}. An empty reply gives
	 * an empty array.
	 */
	public byte[] getBytes(long pos, int len) throws SQLException {
		String blob = (String)executeCommand(new StringBuffer("blob_read('").append(lobId).append("', ").append(pos + 1).append(", ").append(len).append(")").toString());
		if (blob.length() > 0) {
			String[] buf = blob.split(",");
			byte[] n = new byte[buf.length];
			for (int i = 0; i < buf.length; i++) n[i] = Byte.parseByte(buf[i]);
			return n;
		} else return new byte[0];
	}
	public InputStream getBinaryStream() throws SQLException {
		return new BlobInputStream(this);
	}
	public long position(byte[] patten, long start) throws SQLException {
		throw new SQLException("方法未实现");
	}
	public long position(Blob patten, long start) throws SQLException {
		throw new SQLException("方法未实现");
	}
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		StringBuffer buf = new StringBuffer("blob_append('");
		buf.append(lobId).append("','");
		// Clamps len to the bytes left after offset. With 5 bytes, offset 3 and len 4, len becomes
		// 2, bytes[3] and bytes[4] are sent, and 2 is returned.
		if (offset + len > bytes.length) len = bytes.length - offset;
		for (int i = offset; i < (offset + len); i++) {
			if (i > offset) buf.append(",");
			buf.append(bytes[i]);
		}
		buf.append("',").append(pos + 1).append(")");
		this.executeCommand(buf.toString());
		return len;
	}
	public void truncate(long len) throws SQLException {
		executeCommand(new StringBuffer("blob_truncate('").append(lobId).append("', '").append(len).append("')").toString());
	}
	public long length() throws SQLException {
		return RowConverter.toLong(executeCommand(new StringBuffer("blob_length('").append(lobId).append("')").toString()));
	}
	public void clear() throws SQLException {
		executeCommand(new StringBuffer("lob_clear('").append(lobId).append("')").toString());
	}
	public void free() throws SQLException {}
	public OutputStream setBinaryStream(long pos) throws SQLException {
		return new BlobOutputStream(this);
	}
	@Override
	public InputStream getBinaryStream(long arg0, long arg1) throws SQLException {
		// Reads the whole range at once through getBytes, so the length is narrowed to int and the
		// stream serves bytes already in memory.
		return new ByteArrayInputStream(getBytes(arg0, (int)arg1));
	}
}
