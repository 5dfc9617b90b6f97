package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads the editor's jar and jpd files.
 */
public class JarReader {
	public static DragData read(InputStream in) throws HgException {
		// TODO #13: jpd reading
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "jpd"));
	}
}
