package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes a document as an Excel workbook.
 */
public class XlsExporter {
	public static void write(DragData doc, OutputStream out) throws HgException {
		// TODO #14: xls writing with Apache POI
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "xls"));
	}
}
