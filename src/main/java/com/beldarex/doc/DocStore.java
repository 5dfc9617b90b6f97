package com.beldarex.doc;

import com.alvotec.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The package that the editor's documents belong to: the folder source, against which "./name"
 * paths resolve, holding the package's resources as files. It starts as the working folder.
 */
public class DocStore {
	public File source = new File(System.getProperty("user.dir"));

	/** Writes the stream as the resource name, a path inside the folder. */
	public void addResource(InputStream in, String name) throws IOException {
		File file = new File(source, name);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			StreamUtil.copy(in, out);
		} finally {
			out.close();
		}
	}
}
