/*
 * Holds an editable grid model of a table element: stored column widths and row heights, a map
 * from CellRef to the cell's Figure, and a map of merged spans keyed by each span's top-left
 * CellRef. The constructor unpacks the ElementBuilder's comma-separated sizes and child
 * RowElements into these structures, then empties the builder, so commitToData has to run before
 * the builder is read as a table again. The selection mode and its three selection holders decide
 * which cells property edits, deletion, merging, insertion and copying act on. Each of these
 * operations edits or rebuilds the shared maps and size arrays, then asks the editor to refresh.
 * Pixel geometry is derived on demand from the stored sizes through the editor's conversions.
 */
package com.beldarex.doc;

import com.alvotec.util.ColorUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;
import com.hg.doc.TableField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Grid state backing a table while it is edited; it owns the cell and span maps until commitToData
 * writes them back to the builder.
 */
public class TableGrid {
	private ElementBuilder data;
	private Document2 editor;
	private TableField tool;

	/**
	 * Stored column widths in document units, one entry per column index; columns past the end of
	 * the array fall back to defaultColWidth in colSize.
	 */
	public int[] colWidths = new int[0];
	public int[] rowHeights = new int[0];

	/**
	 * CellRef to Figure for each occupied cell. Cells covered by a span, other than the span's
	 * top-left cell, are kept out of this map.
	 */
	public Map cells = new HashMap();

	public static final int RANGE_MODE = 0;
	public static final int ROW_MODE = 1;
	public static final int COLUMN_MODE = 2;
	public static final int ALL_MODE = 3;

	/**
	 * Holds one of the mode constants above. It selects which of selection, rowSelection or
	 * columnSelection the selection queries read.
	 */
	public int selectionMode = 0;

	/**
	 * Rectangular selection used in RANGE_MODE, given as a top-left cell plus row and column
	 * counts.
	 */
	private CellRange selection = new CellRange(0, 0, 1, 1);

	/**
	 * Inclusive row interval for ROW_MODE: x is the first row and y the last. insertColumns also
	 * overwrites it to describe the rows it inserts.
	 */
	private Point rowSelection = new Point(0, 0);
	/**
	 * Inclusive column interval for COLUMN_MODE (x first, y last). insertRows also overwrites it
	 * to describe the columns it inserts.
	 */
	private Point columnSelection = new Point(0, 0);
	/**
	 * Static, so every grid shares these fallback sizes for rows and columns beyond the stored
	 * arrays.
	 */
	public static int defaultColWidth = 96;
	public static int defaultRowHeight = 24;

	/**
	 * Span top-left CellRef to the CellRange it covers. Every range's row and column are expected
	 * to equal its key.
	 */
	protected Map spans = new HashMap();

	/**
	 * Reads the builder's size lists and children into the grid, then detaches them from the
	 * builder.
	 */
	public TableGrid(Document2 editor, ElementBuilder data) {
		this.editor = editor;
		this.data = data;

		// Each entry is parsed with RowConverter.toInt, passing the default size as the second
		// argument; the array length equals the number of comma-separated entries.
		String[] rowHeightList = data.rowHeights.split(",");
		String[] colWidthList = data.colWidths.split(",");

		rowHeights = new int[rowHeightList.length];
		colWidths = new int[colWidthList.length];

		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = RowConverter.toInt(rowHeightList[i],
					defaultRowHeight);
		}
		for (int i = 0; i < colWidths.length; i++) {
			colWidths[i] = RowConverter.toInt(colWidthList[i],
					defaultColWidth);
		}

		// Only Figure children are read. Each one is stored under its own row and column, keyed to
		// its content rather than to the row element itself.
		for (int i = 0; i < data.children.size(); i++) {
			if (!(data.children.get(i) instanceof Figure))
				continue;
			RowElement rowElement = (RowElement) data.children.get(i);
			cells.put(new CellRef(rowElement.row, rowElement.col),
					rowElement.getContent());

			// A span is recorded only when it covers more than one cell; a 1x1 span never enters
			// the map.
			if (rowElement.rowSpan > 1 || rowElement.colSpan > 1) {
				spans.put(new CellRef(rowElement.row, rowElement.col),
						new CellRange(rowElement.row, rowElement.col,
								rowElement.rowSpan, rowElement.colSpan));
			}
		}

		// Covered cells are removed only after every child has been read, so a covered child is
		// dropped whether it came before or after its span's top-left child. Example: a 2x2 span
		// at (0,0) removes (0,1), (1,0) and (1,1) and keeps (0,0).
		Iterator ii = spans.keySet().iterator();
		while (ii.hasNext()) {
			CellRange range = (CellRange) spans.get(ii.next());
			for (int rr = 0; rr < range.rowCount; rr++) {
				for (int cc = 0; cc < range.colCount; cc++) {
					if (rr == 0 && cc == 0)
						continue;
					cells.remove(new CellRef(range.row + rr, range.column + cc));
				}
			}
		}
		// The builder is emptied and reset to one default row and column, so from here on the grid
		// alone holds the table's content.
		data.children.clear();

		data.rowHeights = "" + defaultRowHeight;
		data.colWidths = "" + defaultColWidth;

		// The TableField is built after the reset, so it sees the emptied builder rather than the
		// original cells.
		tool = new TableField(editor, data);

	}

	/**
	 * Stored row size converted through the editor's toPixels; rowSize supplies the default for
	 * rows beyond the array.
	 */
	public int rowHeightPx(int row) {
		return this.editor.toPixels(rowSize(row));
	}

	public int colWidthPx(int column) {
		return this.editor.toPixels(colSize(column));
	}

	/**
	 * A row beyond the stored array gets defaultRowHeight, so callers may ask for any non-negative
	 * row. A negative index throws ArrayIndexOutOfBoundsException.
	 */
	public int rowSize(int row) {
		if (row < this.rowHeights.length)
			return rowHeights[row];
		return defaultRowHeight;
	}

	public int colSize(int column) {
		if (column < this.colWidths.length)
			return colWidths[column];
		return defaultColWidth;
	}

	public ElementBuilder getData() {
		return this.data;
	}

	/**
	 * Rebuilds the builder's children and size lists from the grid. Cells that are not RowElements
	 * are wrapped in a new one. The table's extent comes from the furthest cell or span edge.
	 */
	public ElementBuilder commitToData() {
		data.children.clear();
		int rowMax = 0;
		int colMax = 0;

		Iterator i = cells.keySet().iterator();

		while (i.hasNext()) {
			CellRef cell = (CellRef) i.next();
			Figure cellFigure = (Figure) cells.get(cell);
			RowElement rowElement = null;
			if (cellFigure instanceof RowElement) {
				rowElement = (RowElement) cellFigure;
			} else {
				rowElement = new RowElement(data.context);
				rowElement.setContent(cellFigure);
			}
			rowElement.row = cell.row;
			rowElement.col = cell.column;

			// rowMax and colMax track the last occupied index. With an empty map both stay 0, so
			// one row and one column are still written.
			if (rowElement.row > rowMax)
				rowMax = rowElement.row;
			if (rowElement.col > colMax)
				colMax = rowElement.col;

			if (spans.containsKey(cell)) {
				CellRange range = (CellRange) spans.get(cell);
				if (range != null) {
					rowElement.rowSpan = range.rowCount;
					rowElement.colSpan = range.colCount;
					// A span extends the extent to its last covered index. Example: a cell at
					// (2,1) with a 3x2 span makes rowMax at least 4 and colMax at least 2.
					if (rowElement.row + rowElement.rowSpan - 1 > rowMax)
						rowMax = rowElement.row + rowElement.rowSpan - 1;
					if (rowElement.col + rowElement.colSpan - 1 > colMax)
						colMax = rowElement.col + rowElement.colSpan - 1;
				}
			}
			rowElement.setContent(rowElement.getContent());
			data.children.add(rowElement);
		}

		StringBuffer rowBuffer = new StringBuffer();
		data.height = 0;
		// Writes sizes for rows 0 through rowMax and sums them into data.height. Trailing stored
		// rows beyond rowMax are not written.
		for (int row = 0; row <= rowMax; row++) {
			if (row > 0)
				rowBuffer.append(",");
			data.height += rowSize(row);
			rowBuffer.append(rowSize(row));
		}
		data.rowHeights = rowBuffer.toString();

		StringBuffer colBuffer = new StringBuffer();
		data.width = 0;
		for (int col = 0; col <= colMax; col++) {
			if (col > 0)
				colBuffer.append(",");
			data.width += colSize(col);
			colBuffer.append(colSize(col));
		}
		// The cached rendering is dropped so the builder is redrawn from the new children and
		// sizes.
		data.cache = null;
		data.colWidths = colBuffer.toString();

		return data;
	}

	/**
	 * Stores the selection for the given mode and repaints. In RANGE_MODE the given CellRange
	 * object becomes the selection and is widened in place, so the caller's object changes too.
	 */
	public void setSelection(int mode, Object range) {
		selectionMode = mode;
		if (mode == RANGE_MODE) {
			selection = (CellRange) range;
			int maxColSpan = 1;
			// Widens the selection by the widest span whose top-left lies in its last column.
			// Example: selection (0,0) 2x2 with a span at (1,1) three columns wide gives colCount
			// 2 + 3 - 1 = 4.
			for (int row = 0; row < selection.rowCount; row++) {
				CellRef cell = new CellRef(selection.row + row,
						selection.column + selection.colCount - 1);

				if (spans.containsKey(cell)) {
					CellRange range2 = (CellRange) spans.get(cell);
					if (range2.colCount > maxColSpan) {
						maxColSpan = range2.colCount;
					}
				}
			}
			selection.colCount += maxColSpan - 1;

			int maxRowSpan = 1;
			// Runs after the column widening so it scans the new last-row cells, extending
			// rowCount by the tallest span starting on the last row.
			for (int col = 0; col < selection.colCount; col++) {
				CellRef cell = new CellRef(selection.row + selection.rowCount
						- 1, selection.column + col);

				if (spans.containsKey(cell)) {
					CellRange range2 = (CellRange) spans.get(cell);
					if (range2.rowCount > maxRowSpan) {
						maxRowSpan = range2.rowCount;
					}
				}
			}
			selection.rowCount += maxRowSpan - 1;

			// The top-left cell's figure is passed to editor.deselect, provided it exists.
			Figure nw = getCell(selection.row, selection.column);
			if (nw != null) {
				editor.deselect(nw);
			}
		} else if (mode == ROW_MODE) {
			rowSelection = (Point) range;
		} else if (mode == COLUMN_MODE) {
			columnSelection = (Point) range;
		}
		editor.getActivePane().repaint();
	}

	/**
	 * Maps a pixel point to a cell by accumulating pixel widths and heights until one passes the
	 * point. Example: columns 96 px wide and x = 150 stop at column 1, since 96 <= 150 < 192.
	 */
	public CellRef cellAt(Point point) {
		CellRef address = new CellRef();
		int wX = 0;
		// Columns past the stored array keep contributing the default width, so the scan continues
		// beyond the stored columns.
		for (int col = 0;; col++) {
			wX += colWidthPx(col);
			if (wX > point.x) {
				address.column = col;
				break;
			}
		}
		int wY = 0;
		for (int row = 0;; row++) {
			wY += rowHeightPx(row);
			if (wY > point.y) {
				address.row = row;
				break;
			}
		}

		// A cell inside a merged span resolves to the span's top-left cell, so clicks anywhere in
		// a merge address the cell that holds its content.
		Iterator i = spans.keySet().iterator();
		while (i.hasNext()) {
			CellRange range = (CellRange) spans.get(i.next());
			if (range.contains(address.row, address.column)) {
				address.row = range.row;
				address.column = range.column;
			}
		}

		return address;
	}

	/**
	 * True for every row in ALL_MODE, and in ROW_MODE for rows within the inclusive interval;
	 * false in the other modes.
	 */
	public boolean isRowSelected(int row) {
		if (selectionMode == ALL_MODE
				|| (selectionMode == ROW_MODE && row >= rowSelection.x && row <= rowSelection.y))
			return true;
		return false;
	}

	public boolean isColumnSelected(int column) {
		if (selectionMode == ALL_MODE
				|| (selectionMode == COLUMN_MODE && column >= columnSelection.x && column <= columnSelection.y))
			return true;
		return false;
	}

	/**
	 * Combines every mode. ALL_MODE matches any cell, ROW_MODE and COLUMN_MODE match whole rows or
	 * columns, and RANGE_MODE uses the rectangle.
	 */
	public boolean isCellSelected(int row, int column) {
		if (selectionMode == ALL_MODE
				|| (selectionMode == ROW_MODE && row >= rowSelection.x && row <= rowSelection.y)
				|| (selectionMode == COLUMN_MODE && column >= columnSelection.x && column <= columnSelection.y)
				|| (selectionMode == RANGE_MODE && selection.contains(row,
						column)))
			return true;
		return false;
	}

	public Figure getCell(int row, int column) {
		return getOrCreateCell(row, column, false);
	}

	/**
	 * Looks up the cell; with create true, a missing cell is made as an empty RowElement
	 * positioned at row and column and stored in the map. Otherwise it may return null.
	 */
	public Figure getOrCreateCell(int row, int column, boolean create) {
		CellRef cell = new CellRef(row, column);
		Figure mixin = (Figure) this.cells.get(cell);
		if (create && mixin == null) {
			mixin = new RowElement(data.context);
			mixin.row = row;
			mixin.col = column;
			this.cells.put(cell, mixin);
		}
		return mixin;
	}

	/**
	 * A null cell clears the position. Otherwise the figure's own row and column are overwritten
	 * to match its key, keeping the two in step.
	 */
	public void setCell(int row, int column, Figure cell) {
		if (cell == null) {
			cells.remove(new CellRef(row, column));
		} else {
			cell.row = row;
			cell.col = column;
			cells.put(new CellRef(row, column), cell);
		}
		this.editor.refresh();
	}

	/**
	 * Origin is the pixel sum of all preceding columns and rows. Size is one cell, or the whole
	 * span if (row, column) is a span's top-left. Example: 96 px columns and column 2 give x =
	 * 192.
	 */
	public Rectangle getCellBounds(int row, int column) {
		Point origin = new Point();
		Point size = new Point();
		int xCol = 0;
		int wCol = 0;
		for (wCol = 0; wCol < column; wCol++) {
			xCol += colWidthPx(wCol);
		}
		origin.x = xCol;
		size.x = colWidthPx(wCol);

		int yRow = 0;
		int wRow = 0;
		for (wRow = 0; wRow < row; wRow++) {
			yRow += rowHeightPx(wRow);
		}
		origin.y = yRow;
		size.y = rowHeightPx(wRow);

		// Only a span's top-left cell gets the merged size; a covered cell asked for directly
		// returns its own single-cell bounds.
		if (this.spans.containsKey(new CellRef(row, column))) {
			CellRange range = (CellRange) this.spans.get(new CellRef(row,
					column));
			size = new Point(0, 0);
			for (int r = 0; r < range.rowCount; r++)
				size.y += rowHeightPx(r + row);
			for (int c = 0; c < range.colCount; c++)
				size.x += colWidthPx(c + column);
		}

		return new Rectangle(origin.x, origin.y, size.x, size.y);
	}

	/**
	 * Checks the position against every span's range by a linear scan of the span map.
	 */
	public boolean isInSpan(int row, int column) {
		Iterator i = this.spans.keySet().iterator();
		while (i.hasNext()) {
			CellRange range = (CellRange) this.spans.get(i.next());
			if (range.contains(row, column))
				return true;
		}
		return false;
	}

	/**
	 * Picks the cell that single-cell actions target. ROW_MODE uses column 0 of the first selected
	 * row, COLUMN_MODE uses row 0 of the first selected column, and ALL_MODE gives (0,0).
	 */
	public CellRef getActiveCellKey() {
		CellRef cell = new CellRef();
		if (selectionMode == ROW_MODE) {
			cell.row = rowSelection.x;
		} else if (selectionMode == COLUMN_MODE) {
			cell.column = columnSelection.x;
		} else if (selectionMode == RANGE_MODE) {
			cell.row = selection.row;
			cell.column = selection.column;
		}
		return cell;
	}

	/**
	 * Returns the active cell without creating it, so the result may be null.
	 */
	public Figure getActiveCell() {
		CellRef cell = getActiveCellKey();
		return getOrCreateCell(cell.row, cell.column, false);
	}

	public Figure getActiveCellOrCreate(boolean create) {
		CellRef cell = getActiveCellKey();
		return getOrCreateCell(cell.row, cell.column, create);
	}

	/**
	 * Uses rowSelection regardless of the current mode; each row goes through setRowHeight, which
	 * refreshes once per row.
	 */
	public void setSelectedRowsHeight(int height) {
		for (int row = rowSelection.x; row <= rowSelection.y; row++) {
			setRowHeight(row, height);
		}
	}

	public void setSelectedColumnsWidth(int width) {
		for (int col = columnSelection.x; col <= columnSelection.y; col++) {
			setColumnWidth(col, width);
		}
	}

	/**
	 * Takes a pixel height, clamps negatives to 0, and stores the value converted back with the
	 * editor's fromPixels.
	 */
	public void setRowHeight(int row, int height) {
		if (height < 0)
			height = 0;
		int storedHeight = this.editor.fromPixels(height);
		// Grows the array so the row exists, filling the gap with defaults. Example: length 2 and
		// row 4 give length 5, with indexes 2 and 3 set to defaultRowHeight.
		if (row >= rowHeights.length) {
			int[] newRowHeights = new int[row + 1];
			System.arraycopy(rowHeights, 0, newRowHeights, 0, rowHeights.length);
			for (int r = rowHeights.length; r < row; r++) {
				newRowHeights[r] = defaultRowHeight;
			}
			rowHeights = newRowHeights;
		}
		rowHeights[row] = storedHeight;
		// Cells on that row are relaid out so their content fits the new height.
		Iterator i = cells.keySet().iterator();
		while (i.hasNext()) {
			CellRef cell = (CellRef) i.next();
			if (cell.row == row) {
				((Figure) cells.get(cell)).relayout();
			}
		}
		this.editor.refresh();
	}

	/**
	 * Column counterpart of setRowHeight: clamps negatives to 0, converts from pixels, grows the
	 * array with default widths, and relays out cells in that column.
	 */
	public void setColumnWidth(int column, int width) {
		if (width < 0)
			width = 0;
		int storedWidth = this.editor.fromPixels(width);
		if (column >= colWidths.length) {
			int[] newColWidths = new int[column + 1];
			System.arraycopy(colWidths, 0, newColWidths, 0, colWidths.length);
			for (int c = colWidths.length; c < column; c++) {
				newColWidths[c] = defaultColWidth;
			}
			colWidths = newColWidths;
		}
		colWidths[column] = storedWidth;
		Iterator i = cells.keySet().iterator();
		while (i.hasNext()) {
			CellRef cell = (CellRef) i.next();
			if (cell.column == column) {
				((Figure) cells.get(cell)).relayout();
			}
		}
		this.editor.refresh();
	}

	/**
	 * In RANGE_MODE every free position in the rectangle gets an empty RowElement, which is added
	 * to the map. Positions covered by a span are skipped. Other modes return only cells that
	 * already exist.
	 */
	public java.util.List getSelectedCells() {
		ArrayList result = new ArrayList();
		if (this.selectionMode == RANGE_MODE) {
			for (int rr = 0; rr < this.selection.rowCount; rr++) {
				for (int cc = 0; cc < this.selection.colCount; cc++) {
					Figure selectedCell = getCell(this.selection.row + rr,
							this.selection.column + cc);
					if (selectedCell != null) {
						result.add(selectedCell);
					} else if (!isInSpan(this.selection.row + rr,
							this.selection.column + cc)) {
						selectedCell = new RowElement(data.context);
						selectedCell.row = this.selection.row + rr;
						selectedCell.col = this.selection.column + cc;
						cells.put(new CellRef(this.selection.row + rr,
								this.selection.column + cc), selectedCell);
						result.add(selectedCell);
					}
				}
			}
			return result;
		}
		Iterator i = this.cells.keySet().iterator();
		while (i.hasNext()) {
			CellRef cell = (CellRef) i.next();
			if (isCellSelected(cell.row, cell.column)) {
				result.add(this.cells.get(cell));
			}
		}
		return result;
	}

	/**
	 * Writes one string property onto every selected cell, so in RANGE_MODE this also creates
	 * cells for empty positions.
	 */
	public void setCellProperty(String propName, Object value) {
		java.util.List selectedCells = getSelectedCells();
		// The name "lineWeight" maps to "weight" and a leading colon is stripped. Example:
		// ":border" becomes "border".
		if (propName.equals("lineWeight")) {
			propName = "weight";
		} else if (propName.startsWith(":")) {
			propName = propName.substring(1);
		}
		String stringValue = "";
		// Null becomes an empty string and a Color becomes hex through ColorUtil.toHex; any other
		// value uses toString.
		if (value == null) {
			stringValue = "";
		} else if (value instanceof Color) {
			stringValue = ColorUtil.toHex((Color) value, false);
		} else {
			stringValue = value.toString();
		}
		for (int i = 0; i < selectedCells.size(); i++) {
			Figure selectedCell = (Figure) selectedCells.get(i);

			selectedCell.setProperty(propName, stringValue);
			// Only "align" triggers a relayout of the cell.
			if (propName.equals("align"))
				selectedCell.relayout();
		}
		this.editor.refresh();
	}

	/**
	 * Wraps each selected cell in a FieldInstance, applies the property and puts the rebuilt model
	 * back in place of the old figure.
	 */
	public void applyFormatProperty(String name, Object value) {
		java.util.List selectedCells = getSelectedCells();

		for (int i = 0; i < selectedCells.size(); i++) {
			Figure selectedCell = (Figure) selectedCells.get(i);
			// Row and column are read before the update so setCell can place the resulting figure
			// at the same position.
			int row = selectedCell.row;
			int column = selectedCell.col;
			FieldInstance instance = FieldInstance.create(editor,
					selectedCell);
			// FieldSizes instances receive the value through setSelectedProperty; all others
			// through setProperty.
			if (instance instanceof FieldSizes) {
				instance.setSelectedProperty(name, value);
			} else {
				instance.setProperty(name, value);
			}
			Figure result = (Figure) instance.updateModel();
			result.cache = null;
			setCell(row, column, result);
		}

		this.editor.refresh();
	}

	/**
	 * Same flow as applyFormatProperty, except FieldSizes instances receive the value through
	 * setSelectedStyle.
	 */
	public void applyContentProperty(String name, Object value) {
		java.util.List selectedCells = getSelectedCells();
		for (int i = 0; i < selectedCells.size(); i++) {
			Figure selectedCell = (Figure) selectedCells.get(i);
			int row = selectedCell.row;
			int column = selectedCell.col;
			FieldInstance instance = FieldInstance.create(editor,
					selectedCell);
			if (instance instanceof FieldSizes) {
				instance.setSelectedStyle(name, value);
			} else {
				instance.setProperty(name, value);
			}
			Figure result = (Figure) instance.updateModel();
			result.cache = null;
			setCell(row, column, result);
		}
		this.editor.refresh();
	}

	/**
	 * Removes the selected content, then trims spans that now overlap cells and drops spans
	 * reduced to one cell.
	 */
	public void deleteSelection() {
		if (selectionMode == RANGE_MODE) {
			// RANGE_MODE clears cells and span entries whose key is inside the rectangle; sizes
			// and other cells stay where they are.
			for (int rr = 0; rr < selection.rowCount; rr++) {
				for (int cc = 0; cc < selection.colCount; cc++) {
					CellRef key = new CellRef(selection.row + rr,
							selection.column + cc);
					cells.remove(key);
					spans.remove(key);
				}
			}
		} else if (this.selectionMode == ROW_MODE) {
			// ROW_MODE drops the stored heights of the selected rows. Example: length 5 and rows
			// 1..2 give length 3, keeping index 0 and former indexes 3 and 4. An interval that
			// starts inside the array but runs past it truncates the array at x.
			if (rowHeights.length > rowSelection.y) {
				int[] newRowHeights = new int[rowHeights.length
						- (rowSelection.y - rowSelection.x + 1)];
				if (rowSelection.x > 0)
					System.arraycopy(rowHeights, 0, newRowHeights, 0,
							rowSelection.x);
				if (rowHeights.length - rowSelection.y - 1 > 0)
					System.arraycopy(rowHeights, rowSelection.y + 1,
							newRowHeights, rowSelection.x, rowHeights.length
									- rowSelection.y - 1);
				rowHeights = newRowHeights;
			} else if (rowHeights.length > rowSelection.x) {
				if (rowSelection.x > 0) {
					int[] newRowHeights = new int[rowSelection.x];
					System.arraycopy(rowHeights, 0, newRowHeights, 0,
							rowSelection.x);
					rowHeights = newRowHeights;
				} else {
					rowHeights = new int[0];
				}
			}
			// Cells above the interval keep their keys. Cells below move up by the interval size,
			// and cells inside the interval are dropped.
			HashMap newCells = new HashMap();
			Iterator i = cells.keySet().iterator();
			while (i.hasNext()) {
				CellRef cell = (CellRef) i.next();
				if (cell.row < rowSelection.x) {
					newCells.put(cell, cells.get(cell));
				} else if (cell.row > rowSelection.y) {
					newCells.put(new CellRef(cell.row
							- (rowSelection.y - rowSelection.x + 1),
							cell.column), cells.get(cell));
				}
			}
			cells = newCells;
			// Spans below the deleted rows move up by the same amount; their ranges are updated in
			// place to match the new key.
			HashMap newSpans = new HashMap();
			Iterator is = spans.keySet().iterator();
			while (is.hasNext()) {
				CellRef cell = (CellRef) is.next();
				if (cell.row < rowSelection.x) {
					newSpans.put(cell, spans.get(cell));
				} else if (cell.row > rowSelection.y) {
					CellRef newCell = new CellRef(cell.row
							- (rowSelection.y - rowSelection.x + 1),
							cell.column);
					CellRange range = (CellRange) spans.get(cell);
					range.row = newCell.row;
					range.column = newCell.column;
					newSpans.put(newCell, range);
					newSpans.put(new CellRef(cell.row
							- (rowSelection.y - rowSelection.x + 1),
							cell.column), spans.get(cell));
				}
			}
			spans = newSpans;
		} else if (this.selectionMode == COLUMN_MODE) {
			// COLUMN_MODE mirrors the row case: widths are cut out of the array and cells and
			// spans right of the interval shift left.
			if (colWidths.length > columnSelection.y) {
				int[] newColWidths = new int[colWidths.length
						- (columnSelection.y - columnSelection.x + 1)];
				if (columnSelection.x > 0)
					System.arraycopy(colWidths, 0, newColWidths, 0,
							columnSelection.x);
				if (colWidths.length - columnSelection.y - 1 > 0)
					System.arraycopy(colWidths, columnSelection.y + 1,
							newColWidths, columnSelection.x, colWidths.length
									- columnSelection.y - 1);
				colWidths = newColWidths;
			} else if (colWidths.length > columnSelection.x) {
				if (columnSelection.x > 0) {
					int[] newColWidths = new int[columnSelection.x];
					System.arraycopy(colWidths, 0, newColWidths, 0,
							columnSelection.x);
					colWidths = newColWidths;
				} else {
					colWidths = new int[0];
				}
			}
			HashMap newCells = new HashMap();
			Iterator i = cells.keySet().iterator();
			while (i.hasNext()) {
				CellRef cell = (CellRef) i.next();
				if (cell.column < columnSelection.x) {
					newCells.put(cell, cells.get(cell));
				} else if (cell.column > columnSelection.y) {
					newCells.put(
							new CellRef(cell.row, cell.column
									- (columnSelection.y - columnSelection.x + 1)),
							cells.get(cell));
				}
			}
			cells = newCells;
			HashMap newSpans = new HashMap();
			Iterator is = spans.keySet().iterator();
			while (is.hasNext()) {
				CellRef cell = (CellRef) is.next();
				if (cell.column < columnSelection.x) {
					newSpans.put(cell, spans.get(cell));
				} else if (cell.column > columnSelection.y) {
					CellRef newCell = new CellRef(cell.row, cell.column
							- (columnSelection.y - columnSelection.x + 1));
					CellRange range = (CellRange) spans.get(cell);
					range.row = newCell.row;
					range.column = newCell.column;
					newSpans.put(newCell, range);
				}
			}
			spans = newSpans;

		} else if (this.selectionMode == ALL_MODE) {
			cells.clear();
			spans.clear();
			colWidths = new int[0];
			rowHeights = new int[0];
		}

		// shrink spans that now run into existing cells
		Iterator iter = spans.keySet().iterator();
		// A span's row count is cut at the first existing cell below its top-left in the first
		// column. Its column count is cut at the first cell to the right in the top row. Example:
		// a 3x1 span at (0,0) with a cell at (2,0) becomes 2x1.
		while (iter.hasNext()) {
			CellRef cell = (CellRef) iter.next();
			CellRange range = (CellRange) spans.get(cell);
			for (int r = 1; r < range.rowCount; r++) {
				if (cells.containsKey(new CellRef(cell.row + r, cell.column))) {
					range.rowCount = r;
					break;
				}
			}
			for (int c = 1; c < range.colCount; c++) {
				if (cells.containsKey(new CellRef(cell.row, cell.column + c))) {
					range.colCount = c;
					break;
				}
			}
		}
		// Spans reduced to 1x1 are collected first and removed afterwards, so the key iterator is
		// not invalidated while the map changes.
		java.util.List toRemove = new ArrayList();
		iter = spans.keySet().iterator();
		while (iter.hasNext()) {
			CellRef cell = (CellRef) iter.next();
			CellRange range = (CellRange) spans.get(cell);
			if (range.rowCount == 1 && range.colCount == 1) {
				toRemove.add(cell);
			}
		}
		for (int i = 0; i < toRemove.size(); i++) {
			spans.remove(toRemove.get(i));
		}

		this.editor.refresh();
	}

	/**
	 * Merges a multi-cell range. Spans whose top-left lies inside it are removed and their cells
	 * relaid out, then one span covering the selection is added.
	 */
	public void mergeSelection() {
		if (selectionMode == RANGE_MODE
				&& (selection.rowCount > 1 || selection.colCount > 1)) {
			for (int rr = 0; rr < selection.rowCount; rr++) {
				for (int cc = 0; cc < selection.colCount; cc++) {
					CellRef cell = new CellRef(selection.row + rr,
							selection.column + cc);
					if (spans.containsKey(cell)) {
						spans.remove(cell);
						if (cells.containsKey(cell)) {
							Figure cellFigure = (Figure) cells.get(cell);
							cellFigure.relayout();
						}
					}
				}
			}
			// A clone is stored so later changes to the selection object do not alter the span.
			spans.put(new CellRef(selection.row, selection.column), selection
					.clone());

			// Every covered cell except the top-left is removed, discarding its content. The
			// top-left is created when absent so the merge always has a cell to show.
			for (int rr = 0; rr < selection.rowCount; rr++) {
				for (int cc = 0; cc < selection.colCount; cc++) {
					if (rr != 0 || cc != 0) {
						cells.remove(new CellRef(selection.row + rr,
								selection.column + cc));
					} else {
						Figure cellFigure = getOrCreateCell(selection.row + rr,
								selection.column + cc, true);
						cellFigure.relayout();
					}
				}
			}
			editor.refresh();
		}
	}

	/**
	 * For a multi-cell range this toggles. If any span starts inside the range, those spans are
	 * removed and their cells reset to 1x1. Otherwise the range is merged like mergeSelection.
	 */
	public void unmergeSelection() {
		if (this.selectionMode == RANGE_MODE) {
			if (selection.rowCount > 1 || this.selection.colCount > 1) {
				boolean mixed = false;
				for (int row = 0; row < selection.rowCount; row++) {
					for (int col = 0; col < selection.colCount; col++) {
						CellRef c = new CellRef(selection.row + row,
								selection.column + col);
						if (spans.containsKey(c)) {
							mixed = true;
							break;
						}
					}
					if (mixed)
						break;
				}
				if (mixed) {
					for (int row = 0; row < selection.rowCount; row++) {
						for (int col = 0; col < selection.colCount; col++) {
							CellRef cell = new CellRef(selection.row + row,
									selection.column + col);
							if (spans.containsKey(cell)) {
								spans.remove(cell);
								if (cells.containsKey(cell)) {
									Figure figure = (Figure) cells.get(cell);
									figure.rowSpan = 1;
									figure.colSpan = 1;
									figure.relayout();
								}
							}
						}
					}
				} else {
					this.spans.put(new CellRef(this.selection.row,
							this.selection.column), this.selection.clone());

					for (int row = 0; row < selection.rowCount; row++) {
						for (int col = 0; col < selection.colCount; col++) {
							if (row != 0 || col != 0) {
								cells.remove(new CellRef(this.selection.row
										+ row, this.selection.column + col));
							} else {
								Figure cellFigure = getOrCreateCell(
										this.selection.row + row,
										this.selection.column + col, true);
								cellFigure.relayout();
							}
						}
					}
				}
			} else {
				// A single-cell selection only drops a span keyed at that cell; the figure's own
				// span counts are left as they are.
				if (this.spans.containsKey(new CellRef(this.selection.row,
						this.selection.column))) {
					this.spans.remove(new CellRef(this.selection.row,
							this.selection.column));
				}
			}
			this.editor.refresh();
		}
	}

	/**
	 * Sums only the stored heights in document units; rows beyond the array are not counted.
	 */
	public int totalRowHeight() {
		int totalHeight = 0;
		for (int i = 0; i < rowHeights.length; i++) {
			totalHeight += rowHeights[i];
		}
		return totalHeight;
	}

	public int totalColWidth() {
		int totalWidth = 0;
		for (int i = 0; i < colWidths.length; i++) {
			totalWidth += colWidths[i];
		}
		return totalWidth;
	}

	/**
	 * Takes the largest row and the largest column independently, so the corner cell used need not
	 * exist. An empty map gives cell (0,0). The result is in pixels.
	 */
	public Dimension getPreferredSize() {
		CellRef address = new CellRef();
		Iterator iterator = cells.keySet().iterator();
		while (iterator.hasNext()) {
			CellRef next = (CellRef) iterator.next();
			if (next.row > address.row)
				address.row = next.row;
			if (next.column > address.column)
				address.column = next.column;
		}
		Rectangle bounds = getCellBounds(address.row, address.column);
		return new Dimension(bounds.x + bounds.width, bounds.y + bounds.height);
	}

	/**
	 * Inserts blank rows. In RANGE_MODE the count and position come from the selection's rows.
	 * COLUMN_MODE and ALL_MODE insert one row at 0, and ROW_MODE uses the current rowSelection.
	 */
	public void insertColumns() {
		if ((this.selectionMode != COLUMN_MODE && this.selectionMode != ALL_MODE)) {
			if (selectionMode == RANGE_MODE) {
				this.rowSelection.x = selection.row;
				this.rowSelection.y = selection.row + selection.rowCount - 1;
			}
		} else {
			this.rowSelection.x = 0;
			this.rowSelection.y = 0;
		}

		// Heights are inserted only when the insert point lies inside the stored array. Example:
		// rows 1..2 into [a,b,c] give [a,24,24,b,c] with the default of 24.
		if (rowHeights.length > this.rowSelection.x) {
			int[] newRowHeights = new int[rowHeights.length + rowSelection.y
					- rowSelection.x + 1];
			if (rowSelection.x > 0)
				System.arraycopy(rowHeights, 0, newRowHeights, 0,
						rowSelection.x);
			for (int row = rowSelection.x; row <= rowSelection.y; row++) {
				newRowHeights[row] = defaultRowHeight;
			}
			System.arraycopy(rowHeights, rowSelection.x, newRowHeights,
					rowSelection.y + 1, rowHeights.length - rowSelection.x);
			rowHeights = newRowHeights;
		}
		// Cells at or below the insert point move down by the inserted count, and each figure's
		// own row is updated to its new key.
		Iterator i = cells.keySet().iterator();
		HashMap newCells = new HashMap();
		while (i.hasNext()) {
			CellRef cell = (CellRef) i.next();
			if (cell.row < rowSelection.x) {
				newCells.put(cell, cells.get(cell));
			} else {
				Figure figure = (Figure) cells.get(cell);
				figure.row = figure.row + rowSelection.y - rowSelection.x + 1;
				newCells.put(new CellRef(figure.row, figure.col), figure);
			}
		}
		cells = newCells;
		HashMap newSpans = new HashMap();
		Iterator is = spans.keySet().iterator();
		while (is.hasNext()) {
			CellRef cell = (CellRef) is.next();
			CellRange range = (CellRange) spans.get(cell);
			// A span starting above the insert point that reaches it grows by one row, whatever
			// the inserted count. Spans at or below the insert point are moved down with their
			// ranges updated.
			if (cell.row < rowSelection.x) {
				if (range.row + range.rowCount > rowSelection.x) {
					range.rowCount++;
				}
				newSpans.put(cell, spans.get(cell));
			} else {
				CellRef newCell = new CellRef(range.row
						+ rowSelection.y - rowSelection.x + 1, range.column);
				range.row = newCell.row;
				range.column = newCell.column;
				newSpans.put(newCell, range);
			}
		}
		spans = newSpans;
		this.editor.refresh();
	}

	/**
	 * Inserts blank columns, mirroring insertColumns. RANGE_MODE uses the selection's columns,
	 * ROW_MODE and ALL_MODE insert one column at 0, and COLUMN_MODE uses columnSelection.
	 */
	public void insertRows() {
		if (this.selectionMode != ROW_MODE && selectionMode != ALL_MODE) {
			if (selectionMode == RANGE_MODE) {
				this.columnSelection.x = selection.column;
				this.columnSelection.y = selection.column + selection.colCount
						- 1;
			}
		} else {
			this.columnSelection.x = 0;
			this.columnSelection.y = 0;
		}

		if (this.colWidths.length > this.columnSelection.x) {
			int[] newColWidths = new int[colWidths.length + columnSelection.y
					- columnSelection.x + 1];
			if (columnSelection.x > 0)
				System.arraycopy(colWidths, 0, newColWidths, 0,
						columnSelection.x);
			for (int col = columnSelection.x; col <= columnSelection.y; col++) {
				newColWidths[col] = defaultColWidth;
			}
			System.arraycopy(colWidths, columnSelection.x, newColWidths,
					columnSelection.y + 1, colWidths.length - columnSelection.x);
			colWidths = newColWidths;
		}
		Iterator i = cells.keySet().iterator();
		HashMap newCells = new HashMap();
		while (i.hasNext()) {
			CellRef cell = (CellRef) i.next();
			if (cell.column < columnSelection.x) {
				newCells.put(cell, cells.get(cell));
			} else {
				Figure figure = (Figure) cells.get(cell);
				figure.col = figure.col + columnSelection.y
						- columnSelection.x + 1;
				newCells.put(new CellRef(figure.row, figure.col), figure);
			}
		}
		cells = newCells;
		HashMap newSpans = new HashMap();
		Iterator is = spans.keySet().iterator();
		while (is.hasNext()) {
			CellRef cell = (CellRef) is.next();
			CellRange range = (CellRange) spans.get(cell);
			if (cell.column < columnSelection.x) {
				if (range.column + range.colCount > columnSelection.x) {
					range.colCount++;
				}
				newSpans.put(cell, spans.get(cell));
			} else {
				CellRef newCell = new CellRef(range.row, range.column
						+ columnSelection.y - columnSelection.x + 1);
				range.row = newCell.row;
				range.column = newCell.column;
				newSpans.put(newCell, range);
			}
		}
		spans = newSpans;
		this.editor.refresh();
	}

	public DragData getDocument() {
		return data.context;
	}

	public void copySelectionToClipboard() {
		ClipboardTransfer.copyToClipboard(copySelection());
	}

	/**
	 * Builds a standalone table of the selected cells, wrapped as Figure, then BlockElement, then
	 * ElementBuilder, with the figure sized to the copied table.
	 */
	public Figure copySelection() {
		// In ALL_MODE, COLUMN_MODE and ROW_MODE the selection field is overwritten with a bounding
		// range of occupied cells, so the range selection changes as a side effect. ALL_MODE spans
		// from (0,0) to the furthest occupied row and column.
		if (selectionMode == ALL_MODE) {
			Iterator it = cells.keySet().iterator();
			CellRange range = new CellRange(0, 0, 1, 1);
			while (it.hasNext()) {
				CellRef ref = (CellRef) it.next();
				if (ref.row + 1 > range.rowCount) {
					range.rowCount = ref.row + 1;
				}
				if (ref.column + 1 > range.colCount) {
					range.colCount = ref.column + 1;
				}
			}
			selection = range;
		} else if (selectionMode == COLUMN_MODE) {
			Iterator it = cells.keySet().iterator();
			CellRange range = new CellRange(0, columnSelection.x, 1,
					columnSelection.y - columnSelection.x + 1);
			while (it.hasNext()) {
				CellRef ref = (CellRef) it.next();
				if (ref.column >= columnSelection.x
						&& ref.column <= columnSelection.y
						&& ref.row + 1 > range.rowCount) {
					range.rowCount = ref.row + 1;
				}
			}
			selection = range;
		} else if (selectionMode == ROW_MODE) {
			Iterator it = cells.keySet().iterator();
			CellRange range = new CellRange(rowSelection.x, 0, rowSelection.y
					- rowSelection.x + 1, 1);
			while (it.hasNext()) {
				CellRef ref = (CellRef) it.next();
				if (ref.row >= rowSelection.x && ref.row <= rowSelection.y
						&& ref.column + 1 > range.colCount) {
					range.colCount = ref.column + 1;
				}
			}
			selection = range;
		}

		ElementBuilder doc = new ElementBuilder(this.data.context);

		Iterator it = cells.keySet().iterator();

		while (it.hasNext()) {
			CellRef ref = (CellRef) it.next();
			// Each cell inside the range is deep-copied with Element2.copyTree and repositioned
			// relative to the range. Example: range top-left (2,1) puts cell (3,4) at (1,3). A
			// cell whose copy throws HgException is left out.
			if (selection.contains(ref)) {
				try {
					Figure fig2 = (Figure) Element2.copyTree(
							this.data.context, (Figure) cells
									.get(ref));
					RowElement mixin = null;
					if (fig2 instanceof RowElement) {
						mixin = (RowElement) fig2;
					} else {
						mixin = new RowElement(data.context);
						mixin.setContent(fig2);
					}
					mixin.row = ref.row - selection.row;
					mixin.col = ref.column - selection.column;

					if (spans.containsKey(ref)) {
						CellRange range = (CellRange) spans.get(ref);
						mixin.rowSpan = range.rowCount;
						mixin.colSpan = range.colCount;
					}
					doc.children.add(mixin);
				} catch (HgException e) {

				}
			}
		}

		// Sizes are written only for the rows and columns of the range, so the copy's dimensions
		// match the selection rather than the whole table.
		StringBuffer buffer = new StringBuffer();
		doc.height = 0;
		for (int i = 0; i < selection.rowCount; i++) {
			if (i > 0) {
				buffer.append(",");
			}
			doc.height += rowSize(i + selection.row);
			buffer.append(rowSize(i + selection.row));
		}
		doc.rowHeights = buffer.toString();
		buffer.setLength(0);
		doc.width = 0;
		for (int i = 0; i < selection.colCount; i++) {
			if (i > 0) {
				buffer.append(",");
			}
			doc.width += colSize(i + selection.column);
			buffer.append(colSize(i + selection.column));
		}
		doc.colWidths = buffer.toString();

		doc.cache = null;
		Figure fig = new Figure(doc.context);
		fig.width = doc.width;
		fig.height = doc.height;
		BlockElement block = new BlockElement(doc.context);
		block.children.add(doc);
		fig.children.add(block);
		return fig;
	}

	/**
	 * Records a span at (row, column) and removes the cells it covers, keeping the top-left.
	 * Existing spans are not checked.
	 */
	public void setSpan(int row, int column, int rowCount, int colCount) {
		CellRange range = new CellRange(row, column, rowCount, colCount);
		this.spans.put(new CellRef(row, column), new CellRange(row, column,
				rowCount, colCount));
		for (int rr = 0; rr < range.rowCount; rr++) {
			for (int cc = 0; cc < range.colCount; cc++) {
				if (rr == 0 && cc == 0)
					continue;
				this.cells.remove(new CellRef(range.row + rr,
						range.column + cc));
			}
		}
		this.editor.refresh();
	}

	public CellRange getSelection() {
		return this.selection;
	}

	/**
	 * Bounds stretch from the top-left cell's origin to the far edge of the bottom-right cell. A
	 * bottom-right cell that starts a span extends the result by the whole span.
	 */
	public Rectangle getSelectionBounds() {
		Rectangle bounds1 = getCellBounds(selection.row, selection.column);
		Rectangle bounds2 = getCellBounds(selection.row + selection.rowCount
				- 1, selection.column + selection.colCount - 1);
		return new Rectangle(bounds1.x, bounds1.y, bounds2.x + bounds2.width
				- bounds1.x, bounds2.y + bounds2.height - bounds1.y);
	}

	/**
	 * The point resolves to a span's top-left when it falls inside a merge, so the returned bounds
	 * cover the whole merged area.
	 */
	public Rectangle getCellBoundsAt(Point point) {
		CellRef cell = this.cellAt(point);
		return getCellBounds(cell.row, cell.column);
	}

	public TableField getTool() {
		return tool;
	}

}
