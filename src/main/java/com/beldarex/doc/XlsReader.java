/*
 * Turns an Excel workbook into document blocks: for each sheet, in order, a heading block and,
 * unless the sheet is empty, a block holding one table ElementBuilder with a RowElement per shown
 * cell. One DataFormatter and FormulaEvaluator serve all sheets, applyStyle copies each cell's
 * style onto its cell, paragraph and run, and the toColor methods map POI colours to AWT ones.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Reads an Excel 97 workbook: each sheet becomes a heading with the sheet's name and a table of its
 * used cells, with their shown text, font, alignment, fill, merges and sizes. Each sheet starts a
 * page.
 */
public class XlsReader {
	public DragData read(InputStream in) throws Exception {
		return read(new HSSFWorkbook(in));
	}

	protected DragData read(Workbook book) throws Exception {
		DragData doc = new DragData();
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
		for (int s = 0; s < book.getNumberOfSheets(); s++) {
			Sheet sheet = book.getSheetAt(s);
			BlockElement title = new BlockElement(doc);
			title.createText().setText(sheet.getSheetName());
			DocUtils.setHeading(title, 2);
			// each sheet after the first starts a page: the block before it breaks
			if (s > 0)
				((BlockElement) doc.blocks.get(doc.blocks.size() - 1)).pageBreak = true;
			doc.blocks.add(title);
			// The grid runs from row 0 to the last row and is as wide as the widest row;
			// getLastCellNum is one past a row's last cell index, so cells in A to C give 3.
			int rows = sheet.getLastRowNum() + 1, cols = 0;
			for (int i = sheet.getFirstRowNum(); i < rows; i++)
				if (sheet.getRow(i) != null)
					cols = Math.max(cols, sheet.getRow(i).getLastCellNum());
			// A sheet with no rows or cells keeps only its heading.
			if (sheet.getPhysicalNumberOfRows() == 0 || cols <= 0)
				continue;
			BlockElement block = new BlockElement(doc);
			doc.blocks.add(block);
			ElementBuilder table = new ElementBuilder(doc);
			block.children.add(table);
			// the cells that a merge covers, by the merge's first cell
			HashMap merges = new HashMap();
			boolean[][] covered = new boolean[rows][cols];
			for (int k = 0; k < sheet.getNumMergedRegions(); k++) {
				CellRangeAddress range = sheet.getMergedRegion(k);
				// Keyed by "row,col" of the merge's top-left cell: a merge B2:C3 is found under
				// "1,1".
				merges.put(range.getFirstRow() + "," + range.getFirstColumn(), range);
				// The loops stop at the grid's bounds, so a merge reaching past the used cells
				// marks only the part inside.
				for (int i = range.getFirstRow(); i <= range.getLastRow() && i < rows; i++)
					for (int j = range.getFirstColumn(); j <= range.getLastColumn() && j < cols; j++)
						covered[i][j] = true;
			}
			StringBuffer heights = new StringBuffer(), widths = new StringBuffer();
			for (int j = 0; j < cols; j++)
				widths.append(j > 0 ? "," : "").append(Math.round(sheet.getColumnWidthInPixels(j)));
			for (int i = 0; i < rows; i++) {
				Row row = sheet.getRow(i);
				float points = row != null ? row.getHeightInPoints() : sheet.getDefaultRowHeightInPoints();
				// Points become pixels at 4/3 (96 per inch): a 15 pt row gives 20; a missing row
				// takes the sheet's default height.
				heights.append(i > 0 ? "," : "").append(Math.round(points * 4 / 3));
				for (int j = 0; j < cols; j++) {
					CellRangeAddress range = (CellRangeAddress) merges.get(i + "," + j);
					// Cells inside a merge are skipped except the top-left one, which covers the
					// range through its spans.
					if (covered[i][j] && range == null)
						continue;
					// A missing row or cell still gets a RowElement with an empty run, so every
					// uncovered slot has one.
					Cell c = row == null ? null : row.getCell(j);
					RowElement cell = new RowElement(doc);
					cell.row = i;
					cell.col = j;
					if (range != null) {
						// A merge of rows 1 to 3 and columns 2 to 3 gives rowSpan 3 and colSpan 2.
						cell.rowSpan = range.getLastRow() - range.getFirstRow() + 1;
						cell.colSpan = range.getLastColumn() - range.getFirstColumn() + 1;
					}
					BlockElement para = new BlockElement(doc);
					cell.children.add(para);
					TextAttributeCollector run = para.createText();
					if (c != null) {
						// The cell's number format applies, and formulas are evaluated, giving the
						// text Excel shows.
						run.setText(formatter.formatCellValue(c, evaluator));
						applyStyle(book, c.getCellStyle(), cell, para, run);
					}
					table.children.add(cell);
				}
			}
			table.rowHeights = heights.toString();
			table.colWidths = widths.toString();
			table.initCells();
		}
		return doc;
	}

	private void applyStyle(Workbook book, CellStyle style, RowElement cell, BlockElement para, TextAttributeCollector run) {
		Font font = book.getFontAt(style.getFontIndex());
		run.fontName = XFont.toInnerName(font.getFontName());
		// Points to pixels as for rows: 11 pt gives 14.67, rounded to 15.
		run.fontSize = Math.round(font.getFontHeightInPoints() * 4f / 3);
		run.bold = font.getBold();
		run.italic = font.getItalic();
		run.strike = font.getStrikeout();
		// Any underline style becomes 1.
		run.underline = font.getUnderline() != Font.U_NONE ? 1 : 0;
		Color color = toColor(book, font);
		if (color != null)
			run.fontColor = color;
		HorizontalAlignment align = style.getAlignment();
		// Centre-across-selection counts as centre; left, general, justify and others leave the
		// paragraph's alignment as it was.
		if (align == HorizontalAlignment.CENTER || align == HorizontalAlignment.CENTER_SELECTION)
			para.align = "center";
		else if (align == HorizontalAlignment.RIGHT)
			para.align = "right";
		VerticalAlignment vAlign = style.getVerticalAlignment();
		// Any vertical alignment but centre and bottom becomes top.
		cell.vAlign = vAlign == VerticalAlignment.CENTER ? "center" : vAlign == VerticalAlignment.BOTTOM ? "bottom" : "top";
		// Only a solid fill is copied; a patterned fill or none leaves fillColor unset.
		if (style.getFillPattern() == FillPatternType.SOLID_FOREGROUND)
			cell.fillColor = toColor(style.getFillForegroundColorColor());
	}

	/** The font's colour: a palette index in xls, an RGB colour in xlsx. */
	protected Color toColor(Workbook book, Font font) {
		short index = font.getColor();
		// The automatic colour gives null, as does a non-HSSF workbook, which XlsxReader handles
		// by overriding this method.
		if (index == Font.COLOR_NORMAL || !(book instanceof HSSFWorkbook))
			return null;
		return toColor(((HSSFWorkbook) book).getCustomPalette().getColor(index));
	}

	protected static Color toColor(org.apache.poi.ss.usermodel.Color color) {
		if (color instanceof org.apache.poi.hssf.util.HSSFColor) {
			short[] rgb = ((org.apache.poi.hssf.util.HSSFColor) color).getTriplet();
			return new Color(rgb[0], rgb[1], rgb[2]);
		}
		if (color instanceof org.apache.poi.xssf.usermodel.XSSFColor) {
			byte[] rgb = ((org.apache.poi.xssf.usermodel.XSSFColor) color).getRGB();
			// Java bytes are signed, so each is masked: byte -1 gives 255.
			return rgb == null ? null : new Color(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
		}
		return null;
	}
}
