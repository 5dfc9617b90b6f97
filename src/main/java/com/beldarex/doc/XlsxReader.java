package com.beldarex.doc;

import java.awt.Color;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads an Excel 2007 workbook the way XlsReader reads an Excel 97 one.
 */
public class XlsxReader extends XlsReader {
	public DragData read(InputStream in) throws Exception {
		return read(new XSSFWorkbook(in));
	}

	protected Color toColor(Workbook book, Font font) {
		return toColor(((XSSFFont) font).getXSSFColor());
	}
}
