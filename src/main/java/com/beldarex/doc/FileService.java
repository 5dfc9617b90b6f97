package com.beldarex.doc;

/**
 * Where an editor of documents on a document server chooses its files: the client that connects
 * it hands the editor one (Document2.fileService).
 */
public interface FileService {
	/**
	 * A file of one of the kinds (extensions) chosen on the server, starting at path; null when
	 * cancelled.
	 */
	String chooseFile(String[] exts, String path);
}
