/*
 * Collects a document's table grid from the TableExporter callbacks into arrays and a list of
 * merges, then writeRows builds a one-sheet HSSFWorkbook from them and writes it to the stream.
 * allocate must run before the setters, since it creates their arrays.
 */
package com.beldarex.doc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Writes the table view of a document as an Excel 97 workbook: the document's table grid on one
 * sheet, with its row heights, column widths, merged ranges and cell styles.
 */
public class XlsTableExporter extends TableExporter {
	private OutputStream out;
	private int[] rowSizes, colSizes;
	private Figure[][] cells;
	private ArrayList ranges = new ArrayList();

	private XlsTableExporter(DragData doc, OutputStream out) throws Exception {
		super(doc);
		this.out = out;
	}

	public static void write(DragData doc, OutputStream out) throws Exception {
		new XlsTableExporter(doc, out).write();
	}

	protected void allocate(int rows, int cols) {
		rowSizes = new int[rows];
		colSizes = new int[cols];
		cells = new Figure[rows][cols];
	}

	protected void setRowSize(int row, int height) {
		rowSizes[row] = height;
	}

	protected void setColSize(int col, int width) {
		colSizes[col] = width;
	}

	protected void clearRange(int i1, int j1, int i2, int j2) {
		// CellRangeAddress takes first row, last row, first column, last column, so the parameters
		// are reordered.
		ranges.add(new CellRangeAddress(i1, i2, j1, j2));
	}

	protected void setCell(Figure figure, int i, int j) {
		cells[i][j] = figure;
	}

	/** Makes the sheet from the row given on and writes the workbook. */
	protected void writeRows(int rowIndex) {
		HSSFWorkbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet(XlsExporter.toSheetName(doc.getString("title")));
		HashMap styles = new HashMap();
		for (int j = 0; j < colSizes.length; j++)
			sheet.setColumnWidth(j, XlsExporter.toWidth(colSizes[j]));
		for (int i = rowIndex; i < rowSizes.length; i++) {
			// Rows before rowIndex are left out and the rest move up: with rowIndex 2, grid row 5
			// becomes sheet row 3.
			Row row = sheet.createRow(i - rowIndex);
			// Pixels to points at 3/4, the inverse of XlsReader: 20 px gives 15 pt.
			row.setHeightInPoints(rowSizes[i] * 0.75f);
			for (int j = 0; j < colSizes.length; j++)
				if (cells[i][j] != null)
					XlsExporter.setCell(book, row.createCell(j), TextExporter.toText(cells[i][j]), cells[i][j], styles);
		}
		for (int k = 0; k < ranges.size(); k++) {
			CellRangeAddress range = (CellRangeAddress) ranges.get(k);
			// A merge that starts above rowIndex is dropped, even if it reaches below it; the
			// others shift up like the rows.
			if (range.getFirstRow() >= rowIndex)
				sheet.addMergedRegion(new CellRangeAddress(range.getFirstRow() - rowIndex, range.getLastRow() - rowIndex,
						range.getFirstColumn(), range.getLastColumn()));
		}
		try {
			book.write(out);
			out.flush();
		} catch (IOException e) {
			// writeRows throws no checked exception, so the write error is wrapped.
			throw new UncheckedIOException(e);
		}
	}
}
