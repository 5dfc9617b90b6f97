package com.beldarex.doc;

/**
 * The base of exporters that write a document's table grid, cell by cell. write() calls allocate
 * with the grid's size, gives each row and column its size, clears each merged range, sets each
 * cell, then writeRows.
 */
public abstract class TableExporter {
	protected DragData doc;

	public TableExporter(DragData doc) throws Exception {
		this.doc = doc;
	}

	public void write() throws Exception {
		// TODO #12: lay out the document's tables into one grid and feed it to the methods below
		throw new UnsupportedOperationException("table export: TODO #12");
	}

	protected abstract void allocate(int rows, int cols);

	protected abstract void setRowSize(int row, int height);

	protected abstract void setColSize(int col, int width);

	protected abstract void clearRange(int i1, int j1, int i2, int j2);

	protected abstract void setCell(Figure figure, int i, int j);

	protected abstract void writeRows(int rowIndex);
}
