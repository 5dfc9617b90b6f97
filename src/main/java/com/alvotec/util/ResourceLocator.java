package com.alvotec.util;

import com.hg.doc.account.OssStore;
import com.hg.doc.account.QiniuStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource named by a file path, a URL ("http://", "file:", ...) or a class-path address
 * "class://pkg.Class/name", which is the resource "name" in the package of pkg.Class, or a cloud
 * store path "ali://bucket/name" or "qiniu://bucket/name", read and written through the
 * bucket's FileStore.
 */
public class ResourceLocator {
	private static final Map<String, FileStore> stores = new HashMap<String, FileStore>();
	private String path;
	private String charset = "";

	public ResourceLocator(String path) {
		this.path = path;
	}

	/** The path with a trailing separator, ready to have a file name appended. */
	public static String withSeparator(String path) {
		if (path.length() == 0 || path.endsWith("/") || path.endsWith(File.separator))
			return path;
		return path + File.separator;
	}

	public InputStream getInputStream() throws IOException {
		FileStore store = store();
		if (store != null) {
			try {
				return store.openInputStream(path);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		if (path.startsWith("class://")) {
			int slash = path.indexOf('/', 8);
			String cls = path.substring(8, slash);
			String name = cls.substring(0, cls.lastIndexOf('.') + 1).replace('.', '/') + path.substring(slash + 1);
			InputStream in = ResourceLocator.class.getClassLoader().getResourceAsStream(name);
			if (in == null)
				throw new FileNotFoundException(path);
			return in;
		}
		if (isUrl()) {
			URLConnection conn = new URL(path).openConnection();
			InputStream in = conn.getInputStream();
			String type = conn.getContentType();
			if (type != null && type.toLowerCase().indexOf("charset=") >= 0)
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();
			return in;
		}
		return new FileInputStream(path);
	}

	/** Writes to the file of a path or a "file:" URL, or to a cloud store path. */
	public OutputStream getOutputStream() throws HgException {
		try {
			FileStore store = store();
			if (store != null)
				return store.openOutputStream(path);
			if (path.startsWith("file:"))
				return new FileOutputStream(new URL(path).getPath());
			return new FileOutputStream(path);
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	/** The name's extension in lower case ("docx"), or "" when it has none. */
	public String getFormat() {
		String name = path;
		if (name.indexOf('?') >= 0)
			name = name.substring(0, name.indexOf('?'));
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
	}

	/** The charset a URL's answer declared, once the stream is open; "" otherwise. */
	public String getCharset() {
		return charset;
	}

	/** The store of a cloud path's bucket, made on first use; null for other paths. */
	private FileStore store() throws IOException {
		if (!path.startsWith(OssStore.PREFIX) && !path.startsWith(QiniuStore.PREFIX))
			return null;
		String root = path.substring(0, path.indexOf('/', path.indexOf("://") + 3) + 1);
		synchronized (stores) {
			FileStore store = stores.get(root);
			try {
				if (store == null)
					store = path.startsWith(OssStore.PREFIX) ? new OssStore(root) : new QiniuStore(root);
			} catch (Exception e) {
				throw new IOException(e);
			}
			stores.put(root, store);
			return store;
		}
	}

	private boolean isUrl() {
		return path.indexOf("://") > 1 || path.startsWith("file:");
	}
}
