package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.OutputStream;

/**
 * Writes a document as a PowerPoint presentation, one slide a page.
 */
public class PptExporter {
	private DragData doc;

	public PptExporter(DragData doc) {
		this.doc = doc;
	}

	public void write(OutputStream out) throws HgException {
		// TODO #14: ppt writing with Apache POI
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "ppt"));
	}
}
