package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The band that a drag over a field draws, in the field's coordinates: the line where a border
 * being moved will go (RESIZING), or the box whose fields are selected when the mouse is released
 * (SELECTING, only in a field that selects its fields); nothing while IDLE.
 */
public class SelectionHandles extends Rectangle {
	public static final int IDLE = 0;
	public static final int RESIZING = 1;
	public static final int SELECTING = 2;

	private final FieldInstance owner;
	private final boolean selects;
	private int mode = IDLE;

	public SelectionHandles(FieldInstance owner, boolean selects) {
		this.owner = owner;
		this.selects = selects;
	}

	public void setMode(int mode) {
		this.mode = mode;
		owner.repaint();
	}

	public int getMode() {
		return mode;
	}

	/** True while the band selects the fields it holds. */
	public boolean isSelecting() {
		return selects && mode == SELECTING;
	}

	public void paint(Graphics2D g) {
		if (mode == IDLE)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.BLUE);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2, 2 }, 0));
		g2.drawRect(x, y, width, height);
		g2.dispose();
	}
}
