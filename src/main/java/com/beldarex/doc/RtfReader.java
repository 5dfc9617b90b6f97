package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads RTF documents.
 */
public class RtfReader {
	public static DragData read(InputStream in) throws HgException {
		// TODO #14: rtf reading
		throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", "rtf"));
	}
}
