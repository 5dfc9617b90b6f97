package com.beldarex.doc;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Writes a document as an Excel 97 workbook of one sheet, top to bottom: a paragraph is a row with
 * its text in the first cell, a table is its grid of cells with their merges and sizes, an image a
 * picture over the rows it takes, and the floating figures follow. A page break is a row break.
 */
public class XlsExporter {
	private HSSFWorkbook book = new HSSFWorkbook();
	private Sheet sheet;
	private HashMap styles = new HashMap();
	private int rowIndex;

	public static void write(DragData doc, OutputStream out) throws Exception {
		XlsExporter exporter = new XlsExporter();
		exporter.sheet = exporter.book.createSheet(toSheetName(doc.getString("title")));
		for (int i = 0; i < doc.blocks.size(); i++)
			exporter.addBlock((BlockElement) doc.blocks.get(i));
		for (int i = 0; i < doc.figures.size(); i++)
			exporter.addFigure((Figure) doc.figures.get(i));
		exporter.book.write(out);
	}

	/** A sheet's name has at most 31 characters and none of []*?/\: */
	static String toSheetName(String title) {
		String name = title.replaceAll("[\\[\\]*?/\\\\:]", " ").trim();
		return name.length() == 0 ? "Sheet1" : name.length() > 31 ? name.substring(0, 31) : name;
	}

	private void addBlock(BlockElement block) throws Exception {
		BlockElement text = new BlockElement(block.context, block.getAttributes());
		for (int i = 0; i < block.children.size(); i++) {
			Object child = block.children.get(i);
			if (child instanceof TextAttributeCollector)
				text.children.add(child);
			else if (child instanceof Figure)
				addFigure((Figure) child);
		}
		if (text.children.size() > 0 || block.children.size() == 0) {
			Row row = sheet.createRow(rowIndex++);
			setCell(book, row.createCell(0), text, null, styles);
		}
		if (block.pageBreak)
			sheet.setRowBreak(rowIndex - 1);
	}

	/**
	 * A table as its grid, an image as a picture; a figure that holds paragraphs and figures gives
	 * those, and one that holds nothing is drawn as a picture.
	 */
	private void addFigure(Figure fig) throws Exception {
		if (fig instanceof ElementBuilder)
			addTable((ElementBuilder) fig);
		else if (fig instanceof ImageElement || fig.children.size() == 0)
			addImage(fig instanceof ImageElement ? ((ImageElement) fig).getImage() : Figure.toImage(fig), fig.width, fig.height);
		else {
			for (int i = 0; i < fig.children.size(); i++) {
				Object child = fig.children.get(i);
				if (child instanceof BlockElement)
					addBlock((BlockElement) child);
				else if (child instanceof Figure)
					addFigure((Figure) child);
			}
		}
	}

	private void addTable(ElementBuilder table) {
		table.prepare();
		int[] heights = ElementBuilder.toSizes(table.rowHeights, 24), widths = ElementBuilder.toSizes(table.colWidths, 96);
		for (int j = 0; j < widths.length; j++)
			sheet.setColumnWidth(j, Math.max(sheet.getColumnWidth(j), toWidth(widths[j])));
		for (int i = 0; i < heights.length; i++)
			sheet.createRow(rowIndex + i).setHeightInPoints(heights[i] * 0.75f);
		for (int k = 0; k < table.children.size(); k++) {
			Figure cell = (Figure) table.children.get(k);
			if (cell.row >= heights.length || cell.col >= widths.length)
				continue;
			int r = rowIndex + cell.row, rows = Math.max(cell.rowSpan, 1), cols = Math.max(cell.colSpan, 1);
			setCell(book, sheet.getRow(r).createCell(cell.col), TextExporter.toText(cell), cell, styles);
			if (rows > 1 || cols > 1)
				sheet.addMergedRegion(new CellRangeAddress(r, r + rows - 1, cell.col, cell.col + cols - 1));
		}
		rowIndex += heights.length;
	}

	private void addImage(Image img, int width, int height) throws Exception {
		if (img == null)
			return;
		BufferedImage buffered = new BufferedImage(Math.max(img.getWidth(null), 1), Math.max(img.getHeight(null), 1), BufferedImage.TYPE_INT_ARGB);
		buffered.createGraphics().drawImage(img, 0, 0, null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(buffered, "png", png);
		// the columns and rows that the picture's size takes from the top left, and what it takes
		// of the last ones, in 1024ths of a column and 256ths of a row
		int col = 0, row = rowIndex;
		float w = width, h = height;
		while (w > sheet.getColumnWidthInPixels(col))
			w -= sheet.getColumnWidthInPixels(col++);
		while (h > rowHeight(row))
			h -= rowHeight(row++);
		HSSFPatriarch patriarch = (HSSFPatriarch) sheet.createDrawingPatriarch();
		patriarch.createPicture(new HSSFClientAnchor(0, 0, Math.round(w * 1023 / sheet.getColumnWidthInPixels(col)), Math.round(h * 255 / rowHeight(row)),
				(short) 0, rowIndex, (short) col, row), book.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG));
		int rows = row - rowIndex + 1;
		rowIndex += rows;
	}

	/** a row's height in pixels */
	private float rowHeight(int row) {
		Row r = sheet.getRow(row);
		return (r != null ? r.getHeightInPoints() : sheet.getDefaultRowHeightInPoints()) * 4 / 3;
	}

	/** pixels to the column width unit, a 256th of a character of 7 pixels */
	static int toWidth(int pixels) {
		return Math.min(pixels * 256 / 7, 255 * 256);
	}

	/**
	 * A cell's value and style. The text of a table cell is the figure's text, the style comes
	 * from its first paragraph and run and from the figure's fill, border and vertical alignment.
	 * Text that is a plain number is written as a number.
	 */
	static void setCell(HSSFWorkbook book, Cell cell, Object content, Figure box, HashMap styles) {
		String text = content instanceof BlockElement ? content.toString() : (String) content;
		if (text.endsWith(System.lineSeparator()))
			text = text.substring(0, text.length() - System.lineSeparator().length());
		if (text.matches("-?\\d{1,15}(\\.\\d+)?"))
			cell.setCellValue(Double.parseDouble(text));
		else
			cell.setCellValue(text);
		BlockElement para = content instanceof BlockElement ? (BlockElement) content
				: box.getParagraphs().size() > 0 ? (BlockElement) box.getParagraphs().get(0) : null;
		TextAttributeCollector run = para == null ? null : para.getTextElement();
		String key = (run == null ? "" : run.fontName + run.fontSize + run.bold + run.italic + run.underline + run.strike + run.fontColor)
				+ (para == null ? "" : para.align) + (box == null ? "" : box.fillColor + box.vAlign + (box.strokeColor != null && box.lineWidth > 0)) + (text.indexOf('\n') >= 0);
		CellStyle style = (CellStyle) styles.get(key);
		if (style == null) {
			style = book.createCellStyle();
			if (run != null) {
				Font font = book.createFont();
				font.setFontName(XFont.toWinName(run.fontName));
				font.setFontHeightInPoints((short) Math.max(1, Math.round(run.fontSize * 0.75f)));
				font.setBold(run.bold);
				font.setItalic(run.italic);
				font.setUnderline(run.underline > 0 ? Font.U_SINGLE : Font.U_NONE);
				font.setStrikeout(run.strike);
				if (run.fontColor != null && !run.fontColor.equals(Color.BLACK))
					font.setColor(toIndex(book, run.fontColor));
				style.setFont(font);
			}
			if (para != null)
				style.setAlignment(para.align.equals("center") ? HorizontalAlignment.CENTER : para.align.equals("right") ? HorizontalAlignment.RIGHT
						: HorizontalAlignment.GENERAL);
			if (box != null) {
				style.setVerticalAlignment(box.vAlign.equals("center") ? VerticalAlignment.CENTER : box.vAlign.equals("bottom") ? VerticalAlignment.BOTTOM
						: VerticalAlignment.TOP);
				if (box.fillColor != null) {
					style.setFillForegroundColor(toIndex(book, box.fillColor));
					style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				}
				if (box.strokeColor != null && box.lineWidth > 0) {
					style.setBorderTop(BorderStyle.THIN);
					style.setBorderRight(BorderStyle.THIN);
					style.setBorderBottom(BorderStyle.THIN);
					style.setBorderLeft(BorderStyle.THIN);
				}
			}
			style.setWrapText(text.indexOf('\n') >= 0);
			styles.put(key, style);
		}
		cell.setCellStyle(style);
	}

	/** The palette's nearest colour. */
	private static short toIndex(HSSFWorkbook book, Color c) {
		return book.getCustomPalette().findSimilarColor(c.getRed(), c.getGreen(), c.getBlue()).getIndex();
	}
}
