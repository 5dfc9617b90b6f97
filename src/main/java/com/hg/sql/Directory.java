package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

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

	/** The directories, by path ("A/B") */
	public HashSet dirs = new HashSet();

	public void create(Connection2 conn, String path) throws HgException {
		Privileges.checkNamed(conn, Privileges.CREATE_DIRECTORY, path);
		checkParent(path);
		if (dirs.contains(path) || items.containsKey(path))
			throw new HgException(LocaleSettings.getString("obj.3", path));
		dirs.add(path);
	}

	/** A directory and what lies under it take the new path */
	public void renameDirectory(Connection2 conn, String path, String newPath) throws HgException {
		Privileges.checkNamed(conn, Privileges.ALTER_DIRECTORY, path);
		checkDir(path);
		checkParent(newPath);
		if (dirs.contains(newPath) || items.containsKey(newPath))
			throw new HgException(LocaleSettings.getString("obj.3", newPath));
		HashSet newDirs = new HashSet();
		for (Iterator it = dirs.iterator(); it.hasNext();)
			newDirs.add(moved((String) it.next(), path, newPath));
		HashMap newItems = new HashMap();
		for (Iterator it = items.keySet().iterator(); it.hasNext();) {
			String item = (String) it.next();
			newItems.put(moved(item, path, newPath), items.get(item));
		}
		dirs = newDirs;
		items = newItems;
	}

	/** An item "DIR/NAME" for the table "SCHEMA.TABLE" */
	public void addItem(Connection2 conn, String path, String target) throws HgException {
		Privileges.checkNamed(conn, Privileges.ALTER_DIRECTORY, path);
		checkParent(path);
		if (dirs.contains(path) || items.containsKey(path))
			throw new HgException(LocaleSettings.getString("obj.3", path));
		items.put(path, target);
	}

	public void dropItem(Connection2 conn, String path) throws HgException {
		Privileges.checkNamed(conn, Privileges.ALTER_DIRECTORY, path);
		if (items.remove(path) == null)
			throw new HgException(LocaleSettings.getString("obj.2", path));
	}

	/** Drops a directory with all that lies under it */
	public void drop(Connection2 conn, String path) throws HgException {
		Privileges.checkNamed(conn, Privileges.DROP_DIRECTORY, path);
		checkDir(path);
		for (Iterator it = dirs.iterator(); it.hasNext();) {
			if (moved((String) it.next(), path, null) == null)
				it.remove();
		}
		for (Iterator it = items.keySet().iterator(); it.hasNext();) {
			if (moved((String) it.next(), path, null) == null)
				it.remove();
		}
	}

	/** The path with the directory dir replaced by newDir; null for newDir null */
	private static String moved(String path, String dir, String newDir) {
		if (path.equals(dir) || path.startsWith(dir + "/"))
			return newDir == null ? null : newDir + path.substring(dir.length());
		return path;
	}

	private void checkDir(String path) throws HgException {
		if (!dirs.contains(path))
			throw new HgException(LocaleSettings.getString("obj.2", path));
	}

	private void checkParent(String path) throws HgException {
		if (path.lastIndexOf('/') > 0)
			checkDir(path.substring(0, path.lastIndexOf('/')));
	}
}
