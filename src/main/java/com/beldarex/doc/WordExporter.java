package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes Word .doc (and rtf, wps, dot) through itext.
 */
public class WordExporter {
	public static void write(DragData doc, OutputStream out) throws HgException {
		// TODO #14: doc writing with itext
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "doc"));
	}
}
