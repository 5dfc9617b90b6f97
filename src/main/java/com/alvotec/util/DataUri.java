package com.alvotec.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a "data:" URI (RFC 2397), e.g. "data:text/plain;base64,SGk=" or
 * "data:,a%20b". Any other address is opened by ResourceLocator (a path, URL or class://).
 */
public class DataUri {
	private String uri;

	public DataUri(String uri) {
		this.uri = uri;
	}

	public InputStream stream() throws IOException {
		if (uri.startsWith("data:")) {
			int comma = uri.indexOf(',');
			if (comma < 0) throw new IOException("data URI without ',': " + uri);
			String data = uri.substring(comma + 1);
			byte[] bytes = uri.substring(5, comma).endsWith(";base64") ? Base64Codec.decodeBase64(data)
					: Base64Codec.urlDecode(data).getBytes("UTF-8");
			return new ByteArrayInputStream(bytes);
		}
		return new ResourceLocator(uri).getInputStream();
	}
}
