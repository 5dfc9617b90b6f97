package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads Excel .xls workbooks, each sheet as a table.
 */
public class XlsReader {
	public DragData read(InputStream in) throws HgException {
		// TODO #14: xls reading with Apache POI
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "xls"));
	}
}
