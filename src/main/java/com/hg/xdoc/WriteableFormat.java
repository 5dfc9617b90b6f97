/*
 * Format that writes document text to an output stream.
 */
package com.hg.xdoc;

import java.io.OutputStream;

public interface WriteableFormat extends NamableFormat {

	public void write(OutputStream os, String data) throws Exception;
}
