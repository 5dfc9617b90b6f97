package com.beldarex.doc;

import java.util.ArrayList;

/**
 * The base of exporters that write a document's table grid, cell by cell. The grid is the
 * document's tables one below the other, in the order of the paragraphs and then the floating
 * figures. write() calls allocate with the grid's size, gives each row and column its size, clears
 * each merged range, sets each cell, then writeRows.
 */
public abstract class TableExporter {
	protected DragData doc;

	public TableExporter(DragData doc) throws Exception {
		this.doc = doc;
	}

	public void write() throws Exception {
		ArrayList tables = new ArrayList();
		for (int i = 0; i < doc.blocks.size(); i++)
			findTables((Element2) doc.blocks.get(i), tables);
		for (int i = 0; i < doc.figures.size(); i++)
			findTables((Element2) doc.figures.get(i), tables);
		int rows = 0, cols = 0;
		for (int t = 0; t < tables.size(); t++) {
			ElementBuilder table = (ElementBuilder) tables.get(t);
			table.prepare();
			rows += ElementBuilder.toSizes(table.rowHeights, 24).length;
			cols = Math.max(cols, ElementBuilder.toSizes(table.colWidths, 96).length);
		}
		allocate(rows, cols);
		int[] colSizes = new int[cols];
		int top = 0;
		for (int t = 0; t < tables.size(); t++) {
			ElementBuilder table = (ElementBuilder) tables.get(t);
			int[] heights = ElementBuilder.toSizes(table.rowHeights, 24);
			int[] widths = ElementBuilder.toSizes(table.colWidths, 96);
			for (int i = 0; i < heights.length; i++)
				setRowSize(top + i, heights[i]);
			for (int j = 0; j < widths.length; j++)
				colSizes[j] = Math.max(colSizes[j], widths[j]);
			for (int k = 0; k < table.children.size(); k++) {
				Figure cell = (Figure) table.children.get(k);
				if (cell.row < 0 || cell.col < 0 || cell.row >= heights.length || cell.col >= widths.length)
					continue;
				int i2 = Math.min(cell.row + Math.max(cell.rowSpan, 1), heights.length) - 1;
				int j2 = Math.min(cell.col + Math.max(cell.colSpan, 1), widths.length) - 1;
				if (i2 > cell.row || j2 > cell.col)
					clearRange(top + cell.row, cell.col, top + i2, j2);
			}
			for (int k = 0; k < table.children.size(); k++) {
				Figure cell = (Figure) table.children.get(k);
				if (cell.row >= 0 && cell.col >= 0 && cell.row < heights.length && cell.col < widths.length)
					setCell(cell instanceof RowElement ? ((RowElement) cell).getContent() : cell, top + cell.row, cell.col);
			}
			top += heights.length;
		}
		for (int j = 0; j < cols; j++)
			setColSize(j, colSizes[j]);
		writeRows(0);
	}

	/** The tables in the element and its children, outermost first; a table's cells are not searched. */
	private static void findTables(Element2 el, ArrayList tables) {
		if (el instanceof ElementBuilder) {
			tables.add(el);
			return;
		}
		for (int i = 0; i < el.children.size(); i++)
			findTables((Element2) el.children.get(i), tables);
	}

	protected abstract void allocate(int rows, int cols);

	protected abstract void setRowSize(int row, int height);

	protected abstract void setColSize(int col, int width);

	protected abstract void clearRange(int i1, int j1, int i2, int j2);

	protected abstract void setCell(Figure figure, int i, int j);

	protected abstract void writeRows(int rowIndex);
}
