package com.beldarex.doc;

import com.hg.doc.TableField;

import java.util.ArrayList;

/**
 * The field of a grid of cells that edits its cells in a table of its own (setTable), with the
 * ranges of cells selected in it, the last one first.
 */
public class GridEditor extends FieldInstance {
	private CellRanges ranges = new CellRanges();

	public GridEditor(Document2 editor, ElementBuilder grid) {
		super(editor, grid);
	}

	public CellRanges getCellRanges() {
		return ranges;
	}

	/**
	 * Shows the table over the grid, in its place.
	 */
	public void setTable(TableField table) {
		removeAll();
		add(table);
		table.setBounds(HANDLE / 2, HANDLE / 2, Math.max(getWidth() - HANDLE, 0), Math.max(getHeight() - HANDLE, 0));
		revalidate();
	}

	/**
	 * Ranges of cells, the one inserted at 0 being the newest.
	 */
	public static class CellRanges extends ArrayList {
		public void insert(int index, CellRange range) {
			add(index, range);
		}
	}
}
