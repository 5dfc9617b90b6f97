package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.HgException;
import com.alvotec.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Publishes documents on the document server: a file is posted to its path under the server's
 * address, with the name of the package it comes from and the user's key when there is one.
 */
public class DocumentPublisher {
	private String server = "", key = "";

	/** The server's address, ending in "/", and the key ("" for none). */
	public void setServer(String url, String key) {
		this.server = url.endsWith("/") ? url : url + "/";
		this.key = key;
	}

	/** Sends the stream as fileName; the server's refusal is thrown with its text. */
	public String upload(InputStream in, String fileName, String name) throws IOException, HgException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		StreamUtil.copy(in, data);
		String url = server + Base64Codec.urlEncode(fileName) + (key.length() > 0 ? "?_key=" + Base64Codec.urlEncode(key) : "");
		return StreamUtil.readReply(StreamUtil.post(url, name, data.toByteArray()));
	}
}
