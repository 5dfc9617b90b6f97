package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.util.HashMap;

/**
 * Remote directory items: "//dir/item" stands for the table "SCHEMA.TABLE" it was added for.
 */
public class Directory {
	/** Item path (without "//") to the table it stands for */
	public HashMap items = new HashMap();

	public String resolve(Connection2 conn, String path) throws HgException {
		String uri = (String) items.get(path.startsWith("//") ? path.substring(2) : path);
		if (uri == null)
			throw new HgException(LocaleSettings.getString("exp.2", path));
		return uri;
	}
	public void renameDirectory(Connection2 conn, String name, String newName) throws HgException {
		throw new HgException("directories: TODO #6");
	}

	public void addItem(Connection2 conn, String path, String target) throws HgException {
		throw new HgException("directories: TODO #6");
	}

	public void dropItem(Connection2 conn, String path) throws HgException {
		throw new HgException("directories: TODO #6");
	}

	public void drop(Connection2 conn, String name) throws HgException {
		throw new HgException("directories: TODO #6");
	}
}
