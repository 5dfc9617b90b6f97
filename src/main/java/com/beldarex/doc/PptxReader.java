package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads PowerPoint .pptx presentations, one page a slide.
 */
public class PptxReader {
	public DragData read(InputStream in) throws HgException {
		// TODO #14: pptx reading with Apache POI
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "pptx"));
	}
}
