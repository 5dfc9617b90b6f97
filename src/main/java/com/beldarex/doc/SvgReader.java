package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads an SVG picture as a document.
 */
public class SvgReader {
	public DragData read(InputStream in) throws HgException {
		// TODO #14: svg reading
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "svg"));
	}
}
