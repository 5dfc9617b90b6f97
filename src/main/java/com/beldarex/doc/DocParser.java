package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.Reader;

/**
 * Reads XHTML, such as the chapters of an EPUB, as a document.
 */
public class DocParser {
	/** Reads the XHTML file of the path. */
	public static DragData parse(String path) throws HgException {
		// TODO #13: xhtml reading
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "xhtml"));
	}

	public static DragData parse(Reader in) throws HgException {
		// TODO #13: xhtml reading
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "xhtml"));
	}
}
