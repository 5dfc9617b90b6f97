package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.StreamUtil;

import java.io.IOException;

/**
 * Sends a licence, as a data URL, to the document server (serverUrl/xdoc?_func=license); the
 * server's answer is the text shown, and its refusal is thrown with its text.
 */
public class LicenseUploader {
	public String upload(String serverUrl, String dataUrl) throws IOException, HgException {
		return StreamUtil.readReply(StreamUtil.post(serverUrl + "/xdoc?_func=license", null, dataUrl.getBytes("UTF-8")));
	}
}
