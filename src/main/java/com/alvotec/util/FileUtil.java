package com.alvotec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and path helpers.
 */
public class FileUtil {
	/** Deletes a file, or a folder with all it holds. A missing path is no error. */
	public static void deleteRecursive(String path) {
		delete(new File(path));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) delete(children[i]);
		}
		f.delete();
	}

	/** The extension in lower case without the dot ("a/b.PDF" gives "pdf"); "" when there is none. */
	public static String getExtension(String path) {
		String name = fileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	/** The last part of a path, after the last '/' or '\'. */
	public static String fileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** A new file name with the extension in the program's temp folder (SysMgr.getTmpPath). */
	public static String getTempName(String ext) {
		return SysMgr.getTmpPath() + Base64Codec.compactUuid() + "." + ext;
	}

	/** Copies the file from to the file to, which is replaced. */
	public static void copyTo(String from, String to) throws HgException {
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					StreamUtil.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new HgException(e);
		}
	}
}
