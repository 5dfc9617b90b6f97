package com.beldarex.doc;

import java.io.InputStream;
import java.util.Map;

import org.apache.poi.xslf.usermodel.XMLSlideShow;

/**
 * Reads a PowerPoint 2007 presentation the way PptReader reads a PowerPoint 97 one.
 */
public class PptxReader extends PptReader {
	public DragData read(InputStream in, Map options) throws Exception {
		return read(new XMLSlideShow(in), DocUtils.isFirstPageOnly(options));
	}
}
