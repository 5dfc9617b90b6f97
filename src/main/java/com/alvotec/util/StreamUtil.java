package com.alvotec.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stream helpers: copying, reading text, and posting bytes over HTTP.
 */
public class StreamUtil {
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/** Reads the stream to its end as UTF-8 text. */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	public static String readAll(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	/** A reader in the charset that the stream's byte order mark names, else UTF-8; the mark is skipped. */
	public static Reader toReader(InputStream in) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(in);
		bin.mark(3);
		int b0 = bin.read(), b1 = bin.read(), b2 = bin.read();
		String charset = "UTF-8";
		int skip = 0;
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			skip = 3;
		} else if (b0 == 0xFE && b1 == 0xFF) {
			charset = "UTF-16BE";
			skip = 2;
		} else if (b0 == 0xFF && b1 == 0xFE) {
			charset = "UTF-16LE";
			skip = 2;
		}
		bin.reset();
		bin.skip(skip);
		return new InputStreamReader(bin, charset);
	}

	/** Posts the bytes as the body, with the name as the "name" query parameter; the caller reads the answer. */
	public static HttpURLConnection post(String url, String name, byte[] data) throws IOException {
		if (name != null) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + "name=" + URLEncoder.encode(name, "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(data);
		}
		return conn;
	}

	/** The text of the answer; an error status throws its text as an HgException. */
	public static String readReply(HttpURLConnection conn) throws IOException, HgException {
		try {
			if (conn.getResponseCode() >= 400) {
				InputStream err = conn.getErrorStream();
				throw new HgException(err == null ? conn.getResponseMessage() : readString(err));
			}
			return readString(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
