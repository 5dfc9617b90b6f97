package com.beldarex.doc;

import com.hg.xdoc.WriteableFormat;

import java.io.OutputStream;

/** A plug-in format for doc.xFormat: "upper" writes the xdoc text in capitals. */
public class UpperCaseFormat implements WriteableFormat {
	public String getName() {
		return "upper";
	}

	public void write(OutputStream os, String data) throws Exception {
		os.write(data.toUpperCase().getBytes("UTF-8"));
	}
}
