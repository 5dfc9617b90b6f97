package com.hg.jpdviewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 for the data: values of form items, and a plain stream copy.
 */
public class Base64Util {
	public static String encode(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/**
	 * Line breaks and other white space in the text are skipped.
	 */
	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
	}
}
