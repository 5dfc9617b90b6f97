package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the editor's jar and jpd files.
 */
public class JarExporter {
	public static void write(DragData doc, OutputStream out, Map options) throws HgException {
		// TODO #13: jpd writing
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "jpd"));
	}
}
