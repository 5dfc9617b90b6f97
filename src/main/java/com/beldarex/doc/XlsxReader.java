package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads Excel .xlsx workbooks, each sheet as a table.
 */
public class XlsxReader {
	public DragData read(InputStream in) throws HgException {
		// TODO #14: xlsx reading with Apache POI
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "xlsx"));
	}
}
