package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * A table. Its children are the cells (RowElement); the grid is given by rowHeights and colWidths,
 * comma-separated pixel sizes such as "24,24,24".
 */
public class ElementBuilder extends Figure {
	public String rowHeights, colWidths;
	public int headerRows;
	/** comma-separated flags, such as "header" to repeat the header rows on each page */
	public String options;
	public boolean asField;
	/** the columns that a table made to edit one cell (ShowPanelAction) is laid out for */
	public int columns;
	/** the query whose rows the table shows (query) */
	public String source;

	public ElementBuilder(DragData dragData) {
		super(dragData);
	}

	public ElementBuilder(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "table";
		rowHeights = "";
		colWidths = "";
		options = "";
		source = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new ElementBuilder(dragData, getAttributes());
	}

	public Object clone() {
		return new ElementBuilder(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		rowHeights = MapUtil.getString(map, "rowHeights", rowHeights);
		colWidths = MapUtil.getString(map, "colWidths", colWidths);
		headerRows = MapUtil.getInt(map, "headerRows", headerRows);
		options = MapUtil.getString(map, "options", options);
		asField = MapUtil.getBoolean(map, "asField", asField);
		source = MapUtil.getString(map, "source", source);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("rowHeights", rowHeights);
		map.put("colWidths", colWidths);
		map.put("headerRows", String.valueOf(headerRows));
		map.put("options", options);
		map.put("asField", String.valueOf(asField));
		map.put("source", source);
		map.putAll(attributes);
		return map;
	}

	static int[] toSizes(String list, int def) {
		if (list.length() == 0)
			return new int[0];
		String[] s = list.split(",");
		int[] sizes = new int[s.length];
		for (int i = 0; i < s.length; i++)
			sizes[i] = RowConverter.toInt((Object) s[i].trim(), def);
		return sizes;
	}

	static String toList(int[] sizes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sizes.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(sizes[i]);
		}
		return sb.toString();
	}

	/**
	 * The box of the cell at (row, col): its spans, cut at the grid's edge, over the row heights and
	 * column widths. A cell covered by a merge counts as one row and one column.
	 */
	public Rectangle getCellBounds(int[] heights, int[] widths, RowElement[][] cells, int row, int col) {
		RowElement cell = cells[row][col];
		int rowSpan = 1, colSpan = 1;
		if (cell != null && cell.mergedInto == null) {
			rowSpan = Math.max(cell.rowSpan, 1);
			colSpan = Math.max(cell.colSpan, 1);
		}
		Rectangle r = new Rectangle();
		for (int i = 0; i < row; i++)
			r.y += heights[i];
		for (int j = 0; j < col; j++)
			r.x += widths[j];
		for (int i = row; i < row + rowSpan && i < heights.length; i++)
			r.height += heights[i];
		for (int j = col; j < col + colSpan && j < widths.length; j++)
			r.width += widths[j];
		return r;
	}

	/**
	 * Grows the grid to hold every cell, rows of 24 and columns of 96, and places each cell on it.
	 */
	public void prepare() {
		int[] h = toSizes(rowHeights, 24), w = toSizes(colWidths, 96);
		int rows = h.length, cols = w.length;
		for (int i = 0; i < children.size(); i++) {
			Figure cell = (Figure) children.get(i);
			rows = Math.max(rows, cell.row + Math.max(cell.rowSpan, 1));
			cols = Math.max(cols, cell.col + Math.max(cell.colSpan, 1));
		}
		int[] h2 = new int[rows], w2 = new int[cols];
		for (int i = 0; i < rows; i++)
			h2[i] = i < h.length ? h[i] : 24;
		for (int j = 0; j < cols; j++)
			w2[j] = j < w.length ? w[j] : 96;
		rowHeights = toList(h2);
		colWidths = toList(w2);
		RowElement[][] cells = getCells(rows, cols);
		markCovered(cells);
		for (int i = 0; i < children.size(); i++) {
			Figure cell = (Figure) children.get(i);
			if (cell.row >= 0 && cell.col >= 0 && cell.row < rows && cell.col < cols)
				cell.setBounds(getCellBounds(h2, w2, cells, cell.row, cell.col));
		}
		width = sum(w2);
		height = sum(h2);
	}

	/**
	 * Adds an empty cell at every grid place that no cell covers, then places the cells.
	 */
	public void initCells() {
		prepare();
		int rows = toSizes(rowHeights, 24).length, cols = toSizes(colWidths, 96).length;
		boolean[][] covered = new boolean[rows][cols];
		for (int i = 0; i < children.size(); i++) {
			Figure cell = (Figure) children.get(i);
			for (int r = cell.row; r < cell.row + Math.max(cell.rowSpan, 1) && r < rows; r++)
				for (int c = cell.col; c < cell.col + Math.max(cell.colSpan, 1) && c < cols; c++)
					if (r >= 0 && c >= 0)
						covered[r][c] = true;
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (!covered[r][c]) {
					RowElement cell = new RowElement(context);
					cell.row = r;
					cell.col = c;
					children.add(cell);
				}
			}
		}
		prepare();
	}

	/**
	 * In autoheight or autosize mode, each row takes the height of its tallest one-row cell's
	 * content; rows without such content keep their height.
	 */
	public void fitHeight() {
		if (!sizeMode.equals("autoheight") && !sizeMode.equals("autosize"))
			return;
		prepare();
		int[] h = toSizes(rowHeights, 24);
		int[] fit = new int[h.length];
		for (int i = 0; i < children.size(); i++) {
			Figure cell = (Figure) children.get(i);
			if (cell.rowSpan <= 1 && cell.row >= 0 && cell.row < h.length && cell.children.size() > 0)
				fit[cell.row] = Math.max(fit[cell.row], cell.getContentSize().y);
		}
		for (int i = 0; i < h.length; i++)
			if (fit[i] > 0)
				h[i] = fit[i];
		rowHeights = toList(h);
		prepare();
	}

	public void relayout() {
		super.relayout();
		fitHeight();
	}

	/** The cells by the place of their top left corner. */
	private RowElement[][] getCells(int rows, int cols) {
		RowElement[][] cells = new RowElement[rows][cols];
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof RowElement))
				continue;
			RowElement cell = (RowElement) children.get(i);
			if (cell.row >= 0 && cell.col >= 0 && cell.row < rows && cell.col < cols)
				cells[cell.row][cell.col] = cell;
		}
		return cells;
	}

	private static int sum(int[] a) {
		int s = 0;
		for (int i = 0; i < a.length; i++)
			s += a[i];
		return s;
	}

	/** The cells paint themselves; the table draws no box of its own. */
	protected void paintSelf(Graphics2D g) {
	}

	public void paint(Graphics2D g) {
		prepare();
		super.paint(g);
	}

	// the table as the table editor (TableField) takes it

	/**
	 * Makes every child a cell: a figure of another kind on the grid becomes the content of a cell
	 * in its place. The grid then grows to hold every cell.
	 */
	public void init() {
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof Figure && !(children.get(i) instanceof RowElement))
				children.set(i, new RowElement((Figure) children.get(i)));
		prepare();
	}

	/**
	 * Makes the table an empty grid of rows and columns that share its size.
	 */
	public void init(int rows, int cols) {
		int[] h = new int[rows], w = new int[cols];
		for (int i = 0; i < rows; i++)
			h[i] = Math.max(height / rows, 1);
		for (int j = 0; j < cols; j++)
			w[j] = Math.max(width / cols, 1);
		rowHeights = toList(h);
		colWidths = toList(w);
		children.clear();
		initCells();
	}

	/**
	 * The rows of the table's query (source), run through the connection's document session.
	 */
	public RowSet query(Connection2 conn) throws HgException {
		return DocTemplate.queryRows(conn, source);
	}

	/**
	 * Marks each cell that another cell's span covers: a table written with its covered cells (as
	 * the table editor writes it) paints only the cells that show.
	 */
	private void markCovered(RowElement[][] cells) {
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof RowElement)
				((RowElement) children.get(i)).mergedInto = null;
		for (int r = 0; r < cells.length; r++)
			for (int c = 0; c < cells[r].length; c++) {
				RowElement cell = cells[r][c];
				if (cell == null || cell.mergedInto != null)
					continue;
				for (int i = r; i < r + cell.rowSpan && i < cells.length; i++)
					for (int j = c; j < c + cell.colSpan && j < cells[i].length; j++)
						if (cells[i][j] != null && cells[i][j] != cell)
							cells[i][j].mergedInto = cell;
			}
	}

	protected void paintChildren(Graphics2D g) {
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof Figure
					&& !(children.get(i) instanceof RowElement && ((RowElement) children.get(i)).mergedInto != null))
				((Figure) children.get(i)).paint(g);
	}
}
