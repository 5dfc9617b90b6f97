package com.beldarex.doc;

import java.awt.Cursor;

/**
 * Where a handle of a rectangle chosen on the screen lies, and so which sides a drag of it moves:
 * a side, a corner, the whole rectangle (MOVE), or none.
 */
public enum HandleDirection {
	NONE(Cursor.DEFAULT_CURSOR), LEFT(Cursor.W_RESIZE_CURSOR), RIGHT(Cursor.E_RESIZE_CURSOR), TOP(Cursor.N_RESIZE_CURSOR),
	BOTTOM(Cursor.S_RESIZE_CURSOR), TOP_LEFT(Cursor.NW_RESIZE_CURSOR), TOP_RIGHT(Cursor.NE_RESIZE_CURSOR),
	BOTTOM_LEFT(Cursor.SW_RESIZE_CURSOR), BOTTOM_RIGHT(Cursor.SE_RESIZE_CURSOR), MOVE(Cursor.MOVE_CURSOR);

	private final int cursorType;

	private HandleDirection(int cursorType) {
		this.cursorType = cursorType;
	}

	public Cursor cursor() {
		return Cursor.getPredefinedCursor(cursorType);
	}
}
