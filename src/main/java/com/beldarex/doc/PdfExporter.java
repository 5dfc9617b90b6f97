package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes PDF through itext.
 */
public class PdfExporter {
	public static void write(DragData doc, OutputStream out, Map options) throws HgException {
		// TODO #14: pdf writing with itext
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "pdf"));
	}

	public static void writeAlt(DragData doc, OutputStream out, Map options) throws HgException {
		// TODO #14: pdf writing with itext
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "pdf"));
	}
}
