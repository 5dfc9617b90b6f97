package com.alvotec.util;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes XML as indented UTF-8, keeping the text as it is. Closing it only flushes, so the stream,
 * such as a zip entry, stays open for what follows.
 */
public class DocXmlWriter extends XMLWriter {
	public DocXmlWriter(OutputStream out) throws IOException {
		super(out, format());
	}

	static OutputFormat format() {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		format.setTrimText(false);
		return format;
	}

	public void close() throws IOException {
		flush();
	}
}
