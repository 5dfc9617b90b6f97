package com.hg.vdb;

import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.Connection2;
import com.hg.sql.Database;
import com.hg.sql.Table;
import com.alvotec.util.FileUtil;
import com.alvotec.util.HgException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table kept in a UTF-8 file: fileName, in the folder of its FileDataSource, else as given.
 * The file is read when the rows are first needed; a change is written at once, or in a
 * transaction when it is committed.
 */
public abstract class FileDataSet extends Table {
	public String fileName;
	private boolean loaded = false;
	private boolean changed = false;

	public FileDataSet(String name, Database db) {
		this(name, db, new ArrayList());
	}

	public FileDataSet(String name, Database db, ArrayList fields) {
		this(name, db, name, fields);
	}

	/**
	 * @param where the file name
	 */
	public FileDataSet(String name, Database db, String where, ArrayList fields) {
		super(name, db, fields);
		this.fileName = where;
		if (db != null)
			db.tables.put(name, this);
	}

	protected abstract RowSet readData(Connection2 conn) throws HgException;

	protected abstract void writeData(Connection2 conn, RowSet rows) throws HgException;

	public File getFile() {
		File f = new File(fileName);
		if (schema instanceof FileDataSource && !f.isAbsolute())
			f = new File(((FileDataSource) schema).path, fileName);
		return f;
	}

	public Reader openReader(Connection2 conn) throws FileNotFoundException {
		return new InputStreamReader(new FileInputStream(getFile()), StandardCharsets.UTF_8);
	}

	public Writer openWriter(Connection2 conn) throws FileNotFoundException {
		return new OutputStreamWriter(new FileOutputStream(getFile()), StandardCharsets.UTF_8);
	}

	/** Copies the file, if there is one, to the same name with ".bak" added */
	public void backupFile() throws HgException {
		File f = getFile();
		if (f.exists())
			FileUtil.copyTo(f.getPath(), f.getPath() + ".bak");
	}

	private void load(Connection2 conn) throws HgException {
		if (!loaded) {
			rows = readData(conn);
			loaded = true;
		}
	}

	/** Writes the rows if they were changed since they were read or written */
	public void save(Connection2 conn) throws HgException {
		if (changed) {
			writeData(conn, rows);
			changed = false;
		}
	}

	private int changed(Connection2 conn, int count) throws HgException {
		changed = true;
		if (conn == null || conn.isAutoCommit())
			save(conn);
		return count;
	}

	public RowSet getRows(Connection2 conn) throws HgException {
		load(conn);
		return super.getRows(conn);
	}

	public int insert(Connection2 conn, RowSet newRows) throws HgException {
		load(conn);
		return changed(conn, super.insert(conn, newRows));
	}

	public int delete(Connection2 conn, Condition condition) throws HgException {
		load(conn);
		return changed(conn, super.delete(conn, condition));
	}

	public int update(Connection2 conn, HashMap assignments, Condition condition) throws HgException {
		load(conn);
		return changed(conn, super.update(conn, assignments, condition));
	}

	/** A rolled back transaction leaves nothing to write */
	public void unpost(Connection2 conn) {
		RowSet before = rows;
		super.unpost(conn);
		if (rows != before)
			changed = false;
	}
}
