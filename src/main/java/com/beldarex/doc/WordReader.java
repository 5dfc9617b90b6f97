package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads Word .doc (and wps, dot) documents.
 */
public class WordReader {
	public DragData read(InputStream in, Map options) throws HgException {
		// TODO #14: doc reading with Apache POI
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "doc"));
	}
}
