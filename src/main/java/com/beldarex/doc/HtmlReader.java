package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.Reader;

/**
 * Reads HTML as a document.
 */
public class HtmlReader {
	public static DragData parse(Reader in) throws HgException {
		// TODO #14: html reading
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "html"));
	}

	public static DragData read(Reader in, String hint) throws HgException {
		// TODO #14: html reading
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "html"));
	}
}
