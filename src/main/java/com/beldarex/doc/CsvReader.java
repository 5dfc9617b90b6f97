package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.Reader;

/**
 * Reads comma-separated text as a table.
 */
public class CsvReader {
	public DragData read(Reader in) throws HgException {
		// TODO #14: csv reading
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "csv"));
	}
}
