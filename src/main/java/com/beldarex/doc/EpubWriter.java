package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes EPUB books.
 */
public class EpubWriter {
	public void write(DragData doc, OutputStream out, Map options) throws HgException {
		// TODO #13: epub writing
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "epub"));
	}
}
