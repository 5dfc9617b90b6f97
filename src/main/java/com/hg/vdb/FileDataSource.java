package com.hg.vdb;

import com.hg.sql.Connection2;
import com.hg.sql.Database;
import com.alvotec.util.HgException;

import java.util.Iterator;

/**
 * A database whose tables are files of one folder (serverKey). The files a transaction changed
 * are written when it is committed.
 */
public class FileDataSource extends Database {
	public String fileType = "";
	/** The folder of the files */
	public String path;
	public TableListener listener;

	public FileDataSource(String serverType, String serverKey, TableListener listener) {
		this.type = serverType;
		this.path = serverKey;
		this.listener = listener;
	}

	public void commit2(Connection2 conn) throws HgException {
		for (Iterator it = tables.values().iterator(); it.hasNext();) {
			Object t = it.next();
			if (t instanceof FileDataSet)
				((FileDataSet) t).save(conn);
		}
		super.commit2(conn);
	}
}
