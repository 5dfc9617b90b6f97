package com.beldarex.doc;

import java.util.HashMap;

/**
 * Makes a chart's data (ChartElement.chartData: a line of series names, then a line a category)
 * from a range of cells of a table of the document shown: "A1:C4" of its first table, or
 * "name!A1:C4" of the table of that name. With the orientation "column" the series run down the
 * columns (the first row names them), with "row" along the rows. valid tells whether the range
 * named cells of a table.
 */
public class ChartBuilder {
	public boolean valid;
	private Document2 editor;
	private String data = "";
	private String type = "bar";

	public ChartBuilder(Document2 editor) {
		this.editor = editor;
	}

	public void init(String range, String orientation) {
		valid = false;
		DragData doc = editor.getDragData();
		if (doc == null || range == null || range.indexOf(':') < 0)
			return;
		String name = null;
		if (range.indexOf('!') >= 0) {
			name = range.substring(0, range.indexOf('!'));
			range = range.substring(range.indexOf('!') + 1);
		}
		ElementBuilder table = findTable(doc.figures, name);
		CellRef from = new CellRef(range.substring(0, range.indexOf(':')));
		CellRef to = new CellRef(range.substring(range.indexOf(':') + 1));
		if (table == null || from.row < 0 || to.row < from.row || to.column < from.column)
			return;
		HashMap cells = new HashMap();
		for (int i = 0; i < table.children.size(); i++) {
			Figure cell = (Figure) table.children.get(i);
			cells.put(new CellRef(cell.row, cell.col), cell.toString().trim());
		}
		boolean byRow = "row".equals(orientation);
		int lines = byRow ? to.column - from.column + 1 : to.row - from.row + 1;
		int items = byRow ? to.row - from.row + 1 : to.column - from.column + 1;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines; i++) {
			for (int j = 0; j < items; j++) {
				CellRef ref = byRow ? new CellRef(from.row + j, from.column + i) : new CellRef(from.row + i, from.column + j);
				Object v = cells.get(ref);
				sb.append(j > 0 ? "," : "").append(v == null ? "" : String.valueOf(v).replace(',', ' '));
			}
			sb.append(i < lines - 1 ? "\n" : "");
		}
		data = sb.toString();
		type = items - 1 > 2 || lines > 8 ? "line" : "bar";
		valid = lines > 1 && items > 1;
	}

	/** the table of the name (the first table for null), among the figures and inside them */
	private static ElementBuilder findTable(java.util.List figures, String name) {
		for (int i = 0; i < figures.size(); i++) {
			Object f = figures.get(i);
			if (f instanceof ElementBuilder && (name == null || name.equals(((ElementBuilder) f).name)))
				return (ElementBuilder) f;
			if (f instanceof Figure) {
				ElementBuilder t = findTable(((Figure) f).children, name);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	public String getData() {
		return data;
	}

	/**
	 * bar for one or two series of a few categories, line for more.
	 */
	public String getType() {
		return type;
	}
}
