package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * An element of the document on the page canvas (DocPane): a clear component over the element's
 * area. A click selects it and shows its eight handles; dragging it moves it, dragging a handle
 * resizes it, and the new place is written to the element when the mouse is released. The kinds
 * of fields extend it.
 */
public class FieldInstance extends JComponent {
	/** the size of a selection handle, in pixels */
	public static final int HANDLE = 6;
	/** the cursors of the handles, clockwise from the top left corner */
	private static final int[] CURSORS = { Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
			Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR,
			Cursor.W_RESIZE_CURSOR };

	public Document2 document;
	public Element2 model;
	private boolean selected;
	/** while the mouse is down: the handle dragged, or -1 to move; where it started */
	private int dragHandle;
	private Point dragStart;
	private Rectangle startBounds;

	public FieldInstance(Document2 document, Element2 model) {
		this.document = document;
		this.model = model;
		setOpaque(false);
		MouseInputAdapter mouse = new MouseInputAdapter() {
			public void mousePressed(MouseEvent e) {
				startDrag(e);
			}

			public void mouseDragged(MouseEvent e) {
				drag(e);
			}

			public void mouseReleased(MouseEvent e) {
				endDrag();
			}

			public void mouseMoved(MouseEvent e) {
				int handle = handleAt(e.getPoint());
				setCursor(Cursor.getPredefinedCursor(handle >= 0 ? CURSORS[handle] : Cursor.MOVE_CURSOR));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	/**
	 * The handles of the selection, clockwise from the top left corner, in this component's
	 * coordinates.
	 */
	public Rectangle[] getHandles() {
		int w = getWidth() - HANDLE, h = getHeight() - HANDLE;
		int[][] at = { { 0, 0 }, { w / 2, 0 }, { w, 0 }, { w, h / 2 }, { w, h }, { w / 2, h }, { 0, h }, { 0, h / 2 } };
		Rectangle[] handles = new Rectangle[at.length];
		for (int i = 0; i < at.length; i++)
			handles[i] = new Rectangle(at[i][0], at[i][1], HANDLE, HANDLE);
		return handles;
	}

	/**
	 * The index of the handle under p, or -1 when p is on none or the field is not selected.
	 */
	public int handleAt(Point p) {
		if (selected) {
			Rectangle[] handles = getHandles();
			for (int i = 0; i < handles.length; i++)
				if (handles[i].contains(p))
					return i;
		}
		return -1;
	}

	protected void paintComponent(Graphics g) {
		if (!selected)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.BLUE);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0));
		g2.drawRect(HANDLE / 2, HANDLE / 2, getWidth() - HANDLE, getHeight() - HANDLE);
		Rectangle[] handles = getHandles();
		for (int i = 0; i < handles.length; i++) {
			g2.setColor(Color.WHITE);
			g2.fill(handles[i]);
			g2.setColor(Color.BLUE);
			g2.drawRect(handles[i].x, handles[i].y, HANDLE - 1, HANDLE - 1);
		}
		g2.dispose();
	}

	/**
	 * The bounds that a drag of the handle (or of the whole field, for -1) by dx, dy gives. A side
	 * is not dragged past the opposite one: the field keeps at least a handle's size.
	 */
	static Rectangle dragBounds(Rectangle r, int handle, int dx, int dy) {
		if (handle < 0)
			return new Rectangle(r.x + dx, r.y + dy, r.width, r.height);
		int left = r.x, top = r.y, right = r.x + r.width, bottom = r.y + r.height;
		if (handle == 0 || handle == 6 || handle == 7)
			left = Math.min(left + dx, right - HANDLE);
		if (handle >= 2 && handle <= 4)
			right = Math.max(right + dx, left + HANDLE);
		if (handle <= 2)
			top = Math.min(top + dy, bottom - HANDLE);
		if (handle >= 4 && handle <= 6)
			bottom = Math.max(bottom + dy, top + HANDLE);
		return new Rectangle(left, top, right - left, bottom - top);
	}

	private void startDrag(MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e))
			return;
		if (getParent() instanceof DocPane)
			((DocPane) getParent()).select(this);
		dragHandle = handleAt(e.getPoint());
		dragStart = SwingUtilities.convertPoint(this, e.getPoint(), getParent());
		startBounds = getBounds();
	}

	private void drag(MouseEvent e) {
		if (dragStart == null)
			return;
		Point p = SwingUtilities.convertPoint(this, e.getPoint(), getParent());
		setBounds(dragBounds(startBounds, dragHandle, p.x - dragStart.x, p.y - dragStart.y));
		getParent().repaint();
	}

	/**
	 * A field that was moved or resized hands its new place to the canvas, which writes it to the
	 * element.
	 */
	private void endDrag() {
		if (dragStart != null && !getBounds().equals(startBounds) && getParent() instanceof DocPane)
			((DocPane) getParent()).commitBounds(this);
		dragStart = null;
	}
}
