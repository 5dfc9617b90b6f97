package com.beldarex.doc;

import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

/**
 * The plug-in formats named in doc.xFormat, by format name.
 */
public class FormatRegistry {
	public static ReadableFormat getReadableFormat(String format) {
		// TODO #12: the plug-ins of doc.xFormat
		return null;
	}

	public static WriteableFormat getWriteableFormat(String format) {
		// TODO #12
		return null;
	}

	public static PaintableFormat getPaintableFormat(String format) {
		// TODO #12
		return null;
	}
}
