package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.hg.doc.TableField;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * An editor with a table inserted, for the tests of table editing: cells are selected with the
 * mouse, the table's toolbar is clicked.
 */
abstract class TableFixture extends EditorFixture {
	TableField table;

	TableField insertTable() {
		table = (TableField) editor.insert("table");
		return table;
	}

	/** the middle of the cell, in the table's coordinates */
	Point at(int r, int c) {
		Rectangle b = table.cellBounds(r, c);
		return new Point(b.x + b.width / 2 + editor.margin(), b.y + b.height / 2 + editor.margin());
	}

	/** drags the mouse from cell to cell, which selects them */
	void select(int r0, int c0, int r1, int c1) {
		Point a = at(r0, c0), b = at(r1, c1);
		mouse(table, MouseEvent.MOUSE_MOVED, a.x, a.y);
		mouse(table, MouseEvent.MOUSE_PRESSED, a.x, a.y);
		mouse(table, MouseEvent.MOUSE_DRAGGED, b.x, b.y);
		mouse(table, MouseEvent.MOUSE_RELEASED, b.x, b.y);
	}

	void tool(String key) {
		((AbstractButton) find(editor, LocaleSettings.getString(key))).doClick();
	}

	String text(int r, int c) {
		return table.getCellText(r, c);
	}
}
