package com.alvotec.util;

import com.hg.data.RowSet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A store of files named by paths with a prefix of its own, such as "ali://bucket/dir/name".
 * Directories are paths ending in "/".
 */
public interface FileStore {
	/** Whether the path belongs to this store, by its prefix. */
	public boolean accepts(String path);

	public InputStream openInputStream(String path) throws Exception;

	/** The data is stored when the stream is closed. */
	public OutputStream openOutputStream(String path);

	public boolean exists(String path);

	/** 0 when the file is missing. */
	public long length(String path);

	/** 0 when the file is missing. */
	public long lastModified(String path);

	/**
	 * Rows NAME (and SIZE, DATE unless dirsOnly) of the directory's entries; files start to
	 * start+count-1, all of them when start is negative.
	 */
	public RowSet list(boolean dirsOnly, String dir, int start, int count) throws Exception;

	public void mkdir(String path) throws Exception;

	/** A directory is deleted with all it holds. */
	public void delete(String path) throws Exception;
}
