/*
 * Format that reads an input stream into document text.
 */
package com.hg.xdoc;

import java.io.InputStream;

public interface ReadableFormat extends NamableFormat {

	public String read(InputStream is) throws Exception;
}
