/*
 * Reads an HTTP response body into a DragData, using the encoding ResponseUtil derives from the
 * connection and the URL path as a hint; getDocument returns it afterwards, or null before any
 * response.
 */
package com.beldarex.doc;

import com.alvotec.util.ResponseCallback;
import com.alvotec.util.ResponseUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class DocResponseHandler implements ResponseCallback {
	private DragData document;

	public DragData getDocument() {
		return document;
	}

	public void handleResponse(HttpURLConnection req) throws Exception {
		InputStream inputStream = req.getInputStream();
		try {
			ResponseUtil responseUtil = new ResponseUtil(req);
			document = DocExporter.readDocumentFromStreamWithHint(inputStream, responseUtil.getEncoding(), req.getURL()
			        .getPath());
		} finally {
			inputStream.close();
		}
	}
}
