package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads PowerPoint .ppt presentations, one page a slide.
 */
public class PptReader {
	public DragData read(InputStream in, Map options) throws HgException {
		// TODO #14: ppt reading with Apache POI
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "ppt"));
	}
}
