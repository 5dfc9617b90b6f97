/*
 * Keeps an editable grid of cells inside a document view: pixel row heights and column widths, a
 * row-major array of cell elements, and a rectangular cell selection. The sizes are read from the
 * builder model and written back to it by updateModel. Merged regions are stored twice: as row and
 * column spans on the top-left anchor cell, and as a mergedInto link on every cell the anchor
 * covers. Mouse, key and drop handlers move the selection, resize rows and columns, open one
 * inline editor at a time and paste grids, text or elements into cells. After every structural
 * change the cells' indexes and bounds are recomputed from the size arrays.
 */
package com.hg.doc;

import com.beldarex.doc.DragData;
import com.beldarex.doc.Element2;
import com.beldarex.doc.InputElement;
import com.beldarex.doc.BarcodeElement;
import com.beldarex.doc.BaseShape;
import com.beldarex.doc.BlockElement;
import com.beldarex.doc.ChartElement;
import com.beldarex.doc.ClipboardTransfer;
import com.beldarex.doc.DocUtils;
import com.beldarex.doc.Document2;
import com.beldarex.doc.ElementBuilder;
import com.beldarex.doc.EntityData;
import com.beldarex.doc.ExcelImporter;
import com.beldarex.doc.FieldGroup;
import com.beldarex.doc.FieldInstance;
import com.beldarex.doc.FieldSizes;
import com.beldarex.doc.Figure;
import com.beldarex.doc.GroupFigure;
import com.beldarex.doc.ImageElement;
import com.beldarex.doc.ImageUtil;
import com.beldarex.doc.ListElement;
import com.beldarex.doc.PaintGuard;
import com.beldarex.doc.PathConverter;
import com.beldarex.doc.PathElement;
import com.beldarex.doc.RowElement;
import com.beldarex.doc.RowElementView;
import com.beldarex.doc.SelectionHandles;
import com.beldarex.doc.ShapeRefs;
import com.beldarex.doc.StaticTextElement;
import com.beldarex.doc.TransferFlavors;
import com.beldarex.doc.XFont;
import com.beldarex.doc.ReferenceShape;
import com.beldarex.doc.CellRef;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.report.swing.ErrorLogger;
import com.report.swing.ExtensionFilter;
import com.report.swing.FileChooser;
import com.report.swing.Resource;
import com.alvotec.util.ClsUtil;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.HgLogger;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.im.InputMethodRequests;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class TableField extends FieldInstance {
	/**
	 * Sizes in screen pixels, one entry per row and per column; their sums plus padding and
	 * margins give the component size.
	 */
	public int[] rowHeights, columnWidths;
	/**
	 * Indexed cells[row][col]. Every slot holds a cell object, including slots covered by a merge,
	 * and each cell's own row and col are kept equal to its slot by layoutCellsRows.
	 */
	public RowElement[][] cells;
	/**
	 * The inline editing view for editingCell; it is non-null only while a cell is being edited.
	 */
	private FieldInstance editor;
	/**
	 * Scale the sizes were last read at; paintComponent re-reads the model when the context scale
	 * no longer matches.
	 */
	private double lastScale = 1;
	/**
	 * Set by handleMouseMoved when the pointer sits on an inner row or column border; drag and
	 * release then resize instead of selecting.
	 */
	private boolean resizing = false;
	/**
	 * Points hold x as column and y as row. Start is the top-left of the selected rectangle; it is
	 * public and some callers shift it in place for a moment.
	 */
	public Point selectionStart = new Point(0, 0);
	private Point selectionEnd = new Point(0, 0);
	/**
	 * The cell whose content is shown in the editor; paintComponent skips it so only the editor is
	 * drawn there.
	 */
	private RowElement editingCell = null;
	/** 从模型加载表及数据状态*/
	public TableField(Document2 parent, ElementBuilder builder) {
		super(parent, builder);
		// Sizes and cells must be in place before the view is used; the field cannot be resized by
		// the generic handles.
		initFromModel(builder);
		setOpaque(false);
		resizable = false;
	}

	public TableField(Document2 parent, DragData dragged) {
		this(parent, new ElementBuilder(dragged));
	}

	/** 从模型获取表格字段数据*/
	private void initFromModel(ElementBuilder me) {
		// Parses the comma lists and converts each entry to pixels; RowConverter.toInt is given 20
		// for rows and 60 for columns as its fallback values. The grid dimensions come only from
		// the lengths of these two lists.
		me.init();
		model = me;
		lastScale = context().scale;
		String[] sugRowHeights = me.rowHeights.split(","), sugColumnWidths = me.colWidths.split(",");
		rowHeights = new int[sugRowHeights.length];
		columnWidths = new int[sugColumnWidths.length];
		for (int r = 0; r < rowHeights.length; r++)
			rowHeights[r] = document.toPixels((double) RowConverter.toInt((Object) sugRowHeights[r], 20));
		for (int c = 0; c < columnWidths.length; c++)
			columnWidths[c] = document.toPixels((double) RowConverter.toInt((Object) sugColumnWidths[c], 60));
		cells = new RowElement[rowHeights.length][columnWidths.length];
		// Child cells are placed by their own row and col. A child outside the grid is dropped,
		// and a later child with the same index replaces an earlier one.
		for (int i = 0; i < me.children.size(); i++) {
			if (me.children.get(i) instanceof RowElement) {
				RowElement child = (RowElement) (me.children.get(i));
				if (child.row >= 0 && child.row < cells.length)
					if (child.col >= 0 && child.col < cells[child.row].length)
						cells[child.row][child.col] = child;
			}
		}
		// Slots no child filled get a blank cell sized from its row and column.
		for (int r = 0; r < rowHeights.length; r++)
			for (int c = 0; c < columnWidths.length; c++)
				if (cells[r][c] == null)
					cells[r][c] = createCell(columnWidths[c], rowHeights[r]);
		// Fits the sizes to the component and sets each cell's index and bounds before the spans
		// are read below.
		layoutCells();
		for (int r = 0; r < rowHeights.length; r++)
			for (int c = 0; c < columnWidths.length; c++) {
				RowElement cell = cells[r][c];
				// Only anchors not already covered are expanded; row-major order means an anchor
				// is met before the cells it covers.
				if (cell.mergedInto == null && (cell.rowSpan > 1 || cell.colSpan > 1)) {
					for (int tr = 0; tr < cell.rowSpan; tr++)
						for (int tc = 0; tc < cell.colSpan; tc++) {
							// Both indexes are bounds-checked here, so a span that runs past the
							// grid edge is clipped.
							if (r + tr < rowHeights.length && c + tc < columnWidths.length)
								cells[r + tr][c + tc].mergedInto = cell;
						}
					// The loop above also linked the anchor to itself at offset 0,0, so that link
					// is undone here.
					cell.mergedInto = null;
				}
			}
	}

	private RowElement createCell(int w, int h) {
		// A new cell shares the model's context and has no span and no content set here.
		RowElement elem = new RowElement(model.context);
		elem.width = w;
		elem.height = h;
		return elem;
	}

	@Override
	public void dragOver(DropTargetDragEvent e) {
		// While something is dragged over the grid, the cell under the pointer (the anchor, for a
		// covered cell) becomes the single selected cell, and a drop then lands there.
		RowElement moveTo = getCellAt(e.getLocation());
		if (moveTo != null) {
			selectCell(new Point(moveTo.col, moveTo.row));
			repaint();
		}
	}

	protected void paintComponent(Graphics g) {
		// Read before painting, since paintComponent can re-read the model and reset the cells.
		boolean multiSel = hasMultiSelection();
		Graphics2D gg = (Graphics2D) g;
		// The outer graphics is clipped to the area inside the margin; the extra pixel keeps the
		// right and bottom border lines.
		gg = (Graphics2D) gg.create(document.margin(), document.margin(), getWidth() - document.margin() * 2 + 1,
				getHeight() - document.margin() * 2 + 1);
		if (bordered)
			drawFrame(gg, new Rectangle(0, 0, getWidth() - document.margin() * 2,
					getHeight() - document.margin() * 2), document.margin());
		gg.scale(document.getZoom(), document.getZoom());
		Shape oldClip = ((Figure) model).outline(gg);
		// A zoom or scale change rebuilds the pixel sizes and cells from the model, and the loop
		// below uses them.
		if (context().scale != lastScale)
			initFromModel((ElementBuilder) model);
		Color bg = UIManager.getColor("Table.selectionBackground");
		if (bg == null)
			bg = Color.LIGHT_GRAY;
		// Same hue as the table selection colour at alpha 128 of 255, so cell content still shows
		// through the highlight.
		Color bgLight = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 128);
		for (int r = 0; r < rowHeights.length; r++) {
			for (int c = 0; c < columnWidths.length; c++) {
				Rectangle rc = cellBounds(r, c);
				rc.setLocation(rc.x + document.margin(), rc.y + document.margin());
				// Covered cells are painted by their anchor, and the edited cell by the editor.
				if (!cells[r][c].equals(editingCell) && cells[r][c].mergedInto == null) {
					// A spanning cell whose size still equals a single row or column is given its
					// full span bounds first.
					if ((cells[r][c].colSpan > 1 && cells[r][c].width == columnWidths[c])
							|| (cells[r][c].rowSpan > 1 && cells[r][c].height == rowHeights[r]))
						cells[r][c].setBounds(cellBounds(r, c));
					cells[r][c].relayout();
					// Cells paint at document zoom whatever scale their context had before.
					cells[r][c].context.scale = document.getZoom();
					if (cells[r][c].rotation == 0) {
						Graphics2D g2;
						g2 = (Graphics2D) g.create(rc.x, rc.y, rc.width + 1, rc.height + 1);
						drawFrame(g2, rc, document.margin());
						g2.scale(document.getZoom(), document.getZoom());
						// a figure paints at its place: the cell is drawn at the origin of g2
						g2.translate(-cells[r][c].x, -cells[r][c].y);
						if (isCellProtected(cells[r][c])) {
							cells[r][c].width--;
							cells[r][c].height--;
						}
						if (!HgLogger.isDebugEnabled() || cells[r][c].getContent().toString().length() > 0)
							cells[r][c].paint(g2);
						else {
							try {
								PaintGuard.active = true;
								cells[r][c].paint(g2);
							} finally {
								PaintGuard.active = false;
							}
						}
						if (isCellProtected(cells[r][c])) {
							cells[r][c].width++;
							cells[r][c].height++;
						}
						if (HgLogger.isDebugEnabled())
							drawInfo(g2, cells[r][c].getContent(), 4, 4, XFont.defaultFontSize);
						g2.dispose();
					} else {
						int w, h;
						Graphics2D g2;
						// A rotated cell needs a square as wide as its diagonal to avoid clipping:
						// a 30 by 40 cell gets a 50 by 50 area, moved up and left by 10 and 5
						// pixels so it stays centred on the cell, then rotated about its centre.
						double padding = Math.pow(Math.pow(rc.width, 2) + Math.pow(rc.height, 2), 0.5);
						w = (int) Math.ceil(padding);
						h = (int) Math.ceil(padding);
						g2 = (Graphics2D) g.create(rc.x - (w - rc.width) / 2, rc.y - (h - rc.height) / 2, w, h);
						g2.transform(AffineTransform.getRotateInstance(Math.toRadians(cells[r][c].rotation), w / 2, h / 2));
						// Undoes that offset after the rotation, so the cell's own origin sits at
						// the original cell corner.
						g2.translate((w - rc.width) / 2, (h - rc.height) / 2);
						g2.scale(document.getZoom(), document.getZoom());
						// a figure paints at its place: the cell is drawn at the origin of g2
						g2.translate(-cells[r][c].x, -cells[r][c].y);
						cells[r][c].paint(g2);
						g2.dispose();
					}
					// The icon is drawn one margin above and left of the cell; iconFlag 0 picks
					// the "down" image and any other value "right".
					if (cells[r][c].hasIcon())
						g.drawImage(Resource.getIcon(cells[r][c].iconFlag == 0 ? "down" : "right").getImage(), rc.x - document.margin(),
								rc.y - document.margin(), null);
					if (cells[r][c].getContent() instanceof InputElement) {
						String icon = FieldSizes.iconName(((InputElement) cells[r][c].getContent()).type);
						if (icon != null)
							g.drawImage(Resource.getIcon(icon).getImage(), rc.x, rc.y, null);
					}
					// Highlight drawn last, over content and icons.
					if (cells[r][c].selected) {
						g.setColor(bgLight);
						g.fillRect(rc.x, rc.y, rc.width, rc.height);
					}
				}
			}
		}
		// The editor is a child component; it is painted here explicitly inside the table's own
		// paint.
		if (editor != null && editingCell != null) {
			Rectangle tr = editor.getBounds();
			Graphics g2 = g.create(tr.x, tr.y, tr.width, tr.height);
			editor.paint(g2);
			g2.dispose();
		}
		((Figure) model).restoreClip(gg, oldClip);
		gg.dispose();
		// Marker icon for a grid shown as a field, or for a 1 by 1 grid.
		if (((ElementBuilder) model).asField)
			g.drawImage(Resource.getIcon("textfield").getImage(), 0, 0, null);
		else if (columnWidths.length == 1 && rowHeights.length == 1) {
			g.drawImage(Resource.getIcon("xtable").getImage(), 0, 0, null);
		}
		if (selected || hovered)
			paintHandles((Graphics2D) g);
		// Debug label drawn only when the field is not hovered and no cell selection is active.
		if (!hovered && !multiSel && HgLogger.isDebugEnabled()) {
			int textX = document.margin() + document.toPixels(4.0);
			int textY = document.margin() + document.toPixels(4.0);
			drawInfo((Graphics2D) g, model, textX, textY, document.toPixels((double) XFont.defaultFontSize));
		}
	}

	private boolean isCellProtected(RowElement cell) {
		return false;
	}

	/**
	 * Result is in component pixels without the margin. Example: rowHeights 20,30,40 and padding 2
	 * give top 2+20 = 22 for row 1; with rowSpan 2 the height is 30+40 = 70. Span parts past the
	 * grid edge are left out.
	 */
	public Rectangle cellBounds(int r, int c) {
		Rectangle rc = new Rectangle();
		int totalLeft = ((Figure) model).getPadding(), totalTop = ((Figure) model).getPadding();
		int w = 0, h = 0;
		for (int i = 0; i < r; i++)
			totalTop += rowHeights[i];
		for (int i = 0; i < c; i++)
			totalLeft += columnWidths[i];
		for (int i = 0; i < cells[r][c].rowSpan; i++) {
			if (r + i < rowHeights.length)
				h += rowHeights[r + i];
		}
		for (int i = 0; i < cells[r][c].colSpan; i++) {
			if (c + i < columnWidths.length)
				w += columnWidths[c + i];
		}
		rc.setFrame(totalLeft, totalTop, w, h);
		return rc;
	}

	public CellRef indexAt(Point p) {
		// Points within twice the margin of any edge return null. Inside, each index is the first
		// row or column whose running end lies past the point; a point past the last one leaves
		// that index -1.
		if (p.x > document.margin() * 2 && p.y > document.margin() * 2 && p.x < getWidth() - document.margin() * 2
				&& p.y < getHeight() - document.margin() * 2) {
			int r = -1, c = -1;
			int totalTop = document.margin() + ((Figure) model).getPadding();
			for (int j = 0; j < rowHeights.length; j++) {
				if (totalTop + rowHeights[j] > p.y) {
					r = j;
					break;
				}
				totalTop += rowHeights[j];
			}
			int totalLeft = document.margin() + ((Figure) model).getPadding();
			for (int i = 0; i < columnWidths.length; i++) {
				if (totalLeft + columnWidths[i] > p.x) {
					c = i;
					break;
				}
				totalLeft += columnWidths[i];
			}
			return new CellRef(r, c);
		} else
			return null;
	}

	public RowElement getCellAt(Point p) {
		CellRef cell = indexAt(p);
		// A covered slot resolves to its anchor, so callers always get the cell that owns the
		// merged area; a -1 index gives null.
		if (cell != null && cell.row >= 0 && cell.column >= 0)
			return cells[cell.row][cell.column].mergedInto == null ? cells[cell.row][cell.column] : cells[cell.row][cell.column].mergedInto;
		else
			return null;
	}

	@Override
	public void clearSelection() {
		// Resets the selection to the origin and then unselects that cell, the one state
		// hasMultiSelection reports as false.
		selectCell(new Point(0, 0));
		cells[0][0].selected = false;
	}

	@Override
	protected void setupListeners() {
		setLayout(null);
		setFocusable(true);
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Focus makes this table the document's focused view, so document-level commands
				// reach it.
				document.setFocused((DocumentView) e.getSource());
			}

			@Override
			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
		// The overlay draws the resize guide lines and the rubber band during drags.
		selectionOverlay = new SelectionHandles(this, false);
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// A single click selects the field first if needed; the right button then opens
				// the menu, any other button acts on the cell. A double click goes straight to
				// handleDoubleClick.
				if (e.getClickCount() == 1) {
					if (!selected)
						selectField(e);
					if (e.getButton() == MouseEvent.BUTTON3) {
						showContextMenu(e);
					} else
						handleMouseClicked(e.getX(), e.getY(), e);
				} else if (e.getClickCount() == 2) {
					handleDoubleClick(e);
				}
			}

			public void mousePressed(MouseEvent e) {
				// The right button is left to the context menu, so it neither starts nor ends a
				// drag.
				if (e.getButton() != MouseEvent.BUTTON3)
					handleMousePressed(e.getX(), e.getY(), e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3)
					handleMouseReleased(e.getX(), e.getY(), e);
			}

			public void mouseEntered(MouseEvent e) {
				hovered = true;
				repaint();
			}

			public void mouseExited(MouseEvent e) {
				hovered = false;
				repaint();
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {
				handleMouseMoved(e);
			}

			public void mouseDragged(MouseEvent e) {
				handleMouseDragged(e.getX(), e.getY(), e);
			}
		});
		addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				handleKeyTyped(e);
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				handleKeyPressed(e);
			}
		});
		// The table is both drop target and drag gesture listener; drags can move or copy.
		new DropTarget(this, this);
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, this);
	}

	@Override
	protected void showContextMenu(MouseEvent e) {
		// Reuses the document's shared popup; the entries for this field are attached before it is
		// shown.
		attachMenu(document.contextMenu(), 1);
		document.contextMenu().show(this, e.getX(), e.getY());
	}

	@Override
	public void handleKeyTyped(KeyEvent e) {
		char key = e.getKeyChar();
		// Enter opens the selected cell; printable keys open it and are passed on as the first
		// input. Tab, Ctrl or Alt chords, Escape (27), Backspace (8) and Delete (127) do not start
		// an edit.
		if (key == '\n')
			startEditing();
		else if (key != '\t' && !e.isControlDown() && !e.isAltDown() && key != 27 && key != '\b' && key != 127) {
			startEditing();
			// Read before forwarding, because the editor's handling of the key may change the
			// answer.
			boolean isContainer = editor.isContainer();
			editor.handleKeyTyped(e);
			if (!isContainer)
				document.inputService.startEditing(editor);
		}
	}

	@Override
	public void startEditing() {
		// Opens the selection's top-left cell; a covered slot is opened as its own cell, not as
		// its anchor.
		editCell(cells[selectionStart.y][selectionStart.x]);
	}

	public RowElement getSelectedCell() {
		return cells[selectionStart.y][selectionStart.x];
	}

	@Override
	protected void handleMouseMoved(MouseEvent e) {
		// The move position becomes the origin that handleMouseDragged and handleMouseReleased
		// measure from.
		mousePoint = new Point(e.getX(), e.getY());
		super.handleMouseMoved(e);
		// Cleared on every move, so resizing only holds while the pointer is on a border.
		resizing = false;
		// Border checks run only while the text cursor shows. The loops stop one short of the end,
		// so only inner borders are hit, within one margin on each side; column borders are tested
		// first and win where both match.
		if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
			RowElement cell = getCellAt(mousePoint);
			setToolTipText(cell != null ? cell.getContent().name : null);
			int totalLeft = document.margin() + ((Figure) model).getPadding();
			boolean found = false;
			for (int i = 0; i < columnWidths.length - 1; i++) {
				totalLeft += columnWidths[i];
				if (e.getX() >= totalLeft - document.margin() && e.getX() < totalLeft + document.margin()) {
					setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					resizing = true;
					found = true;
					break;
				}
			}
			if (!found) {
				int totalTop = document.margin() + ((Figure) model).getPadding();
				for (int i = 0; i < rowHeights.length - 1; i++) {
					totalTop += rowHeights[i];
					if (e.getY() >= totalTop - document.margin() && e.getY() < totalTop + document.margin()) {
						setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
						resizing = true;
						break;
					}
				}
			}
		}
	}

	@Override
	protected void handleMouseDragged(int x, int y, MouseEvent e) {
		dragPoint = new Point(x, y);
		// In resize mode the overlay shows a zero-width or zero-height guide at the pointer; the
		// sizes only change on release.
		if (resizing) {
			if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR))) {
				selectionOverlay.setMode(SelectionHandles.RESIZING);
				selectionOverlay.setBounds(document.margin(), document.margin(), x - document.margin(), y - document.margin());
			} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
				selectionOverlay.setMode(SelectionHandles.RESIZING);
				selectionOverlay.setBounds(x, document.margin(), 0, getHeight() - document.margin() * 2);
			} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
				selectionOverlay.setMode(SelectionHandles.RESIZING);
				selectionOverlay.setBounds(document.margin(), y, getWidth() - document.margin() * 2, 0);
			}
		} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))
				|| getCursor().equals(document.toolState.defaultCursor)) {
			// The press point and the current point are sorted into a top-left and bottom-right
			// corner, so dragging in any direction works.
			Point ptMin = new Point(mousePoint.x < x ? mousePoint.x : x, mousePoint.y < y ? mousePoint.y : y);
			Point ptMax = new Point(ptMin.x + Math.abs(mousePoint.x - x), ptMin.y + Math.abs(mousePoint.y - y));
			RowElement min = getCellAt(ptMin), max = getCellAt(ptMax);
			if (min != null && max != null) {
				Point selMin = new Point(min.col, min.row);
				Point selMax = new Point(max.col, max.row);
				// The far corner is pushed to the end of a merged cell, so a drag ending on one
				// selects it whole. Example: an anchor at column 2 with colSpan 3 makes the
				// selection end at column 4.
				if (max.rowSpan > 1)
					selMax.y += max.rowSpan - 1;
				if (max.colSpan > 1)
					selMax.x += max.colSpan - 1;
				setSelection(selMin, selMax);
			}
		} else
			updateSelection(true, e.isControlDown());
		repaint();
	}

	private void setSelection(Point selStart, Point selEnd) {
		// The passed points are stored as they are, so the caller's Point objects become the
		// selection.
		selectionStart = selStart;
		selectionEnd = selEnd;
		for (int r = 0; r < rowHeights.length; r++)
			for (int c = 0; c < columnWidths.length; c++)
				cells[r][c].selected = r >= selStart.y && r <= selEnd.y && c >= selStart.x && c <= selEnd.x;
	}

	private void selectCell(Point cell) {
		// A new Point is used for the end, so shifting selectionStart in place leaves selectionEnd
		// where it was.
		setSelection(cell, new Point(cell.x, cell.y));
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	@Override
	protected void handleMousePressed(int x, int y, MouseEvent e) {
		// Press position kept as the drag and resize origin.
		mousePoint = new Point(x, y);
		requestFocus();
		if (isAttached())
			((DocumentView) getParent()).activate(this);
		if (!selected) {
			selectField(e);
		}
		// A press on the table commits any open edit and takes focus back from the editor.
		if (editingCell != null) {
			stopEditing();
			requestFocus();
		}
	}

	public void stopEditing() {
		if (editingCell != null) {
			// For content not tagged "cell", the editor's rebuilt model replaces the cell content
			// with its cache cleared so it repaints from new data; otherwise the editor writes
			// into the existing content.
			if (!editingCell.getContent().tag.equals("cell")) {
				Figure em = (Figure) editor.updateModel();
				em.cache = null;
				cells[editingCell.row][editingCell.col].setContent(em);
			} else
				editor.updateModel();
			// The editor leaves both the component tree and the selection list before the
			// references are cleared.
			remove(editor);
			selection.remove(editor);
			editor = null;
			editingCell = null;
		}
	}

	private void editCell(final RowElement cell) {
		// When a different cell is already being edited, that edit is committed first and the new
		// cell is then opened in a new editor.
		if (editingCell != cell) {
			if (editingCell != null)
				stopEditing();
			editingCell = cell;
			// The editor is a view built on the cell's content.
			editor = FieldInstance.create(document, editingCell.getContent());
			editor.addMouseListener(new MouseListener() {
				@Override
				public void mouseReleased(MouseEvent arg0) {
				}

				@Override
				public void mousePressed(MouseEvent arg0) {
				}

				@Override
				public void mouseExited(MouseEvent arg0) {
				}

				@Override
				public void mouseEntered(MouseEvent arg0) {
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					// A left click in the editor ends editing unless it falls on handle 8 outside
					// the hit area.
					if (e.getButton() == MouseEvent.BUTTON1)
						if (!editor.handles[8].contains(e.getX(), e.getY())
								|| editor.hitArea.contains(e.getX(), e.getY())) {
							stopEditing();
							requestFocus();
							repaint();
						}
				}
			});
			// The table already draws the cell frame, so the editor draws none.
			editor.bordered = false;
			// The editor is made the only selected item, so field-level commands act on it.
			selection.clear();
			selection.add(editor);
			add(editor);
		}
		Rectangle bounds = cellBounds(cell.row, cell.col);
		// The editor's bounds include a margin on each side, like the field itself.
		bounds.width += document.margin() * 2;
		bounds.height += document.margin() * 2;
		editor.setBounds(bounds);
		editor.requestFocus();
		document.setFocused((DocumentView) editor);
		selectCell(new Point(cell.col, cell.row));
	}

	public void onResize(int width, int height, int reason, boolean byUser) {
	}

	@Override
	protected void handleDoubleClick(MouseEvent e) {
		// Only while the text cursor shows, so a double click on a resize border does not open a
		// cell.
		if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
			RowElement cell = getCellAt(new Point(e.getX(), e.getY()));
			if (cell != null) {
				editCell(cell);
			}
		}
	}

	@Override
	protected void handleMouseReleased(int x, int y, MouseEvent e) {
		dragPoint = new Point(x, y);
		FieldInstance field = null;
		// Mode 0 is normal editing; in any other mode the release places the document's clipboard
		// item into the cell under the pointer.
		if (document.mode() == 0) {
			if (!resizing) {
				// Rubber-band release. Fields whose bounds lie inside the overlay have their
				// selected flag toggled, and the first newly selected one becomes the document
				// selection; without Shift, selected fields outside it are cleared.
				if (isSelectable() && !e.isControlDown()) {
					boolean selectionChanged = true;
					for (int i = 0; i < selection.size(); i++) {
						FieldInstance fld = (FieldInstance) selection.get(i);
						if (selectionOverlay.getBounds().contains(fld.getBounds())) {
							if (selectionChanged && !fld.selected) {
								document.select(fld);
								selectionChanged = false;
							}
							fld.selected = !fld.selected;
							fld.repaint();
						} else {
							if (!e.isShiftDown() && fld.selected) {
								fld.selected = false;
								fld.repaint();
							}
						}
					}
					field = null;
					document.toolState.reset();
				} else {
					updateSelection(false, e.isControlDown());
					document.refresh();
				}
			} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
				int totalLeft = document.margin() + ((Figure) model).getPadding();
				for (int i = 0; i < columnWidths.length; i++) {
					totalLeft += columnWidths[i];
					if (mousePoint.x >= totalLeft - document.margin() && mousePoint.x < totalLeft + document.margin()) {
						int oldSize = columnWidths[i];
						// The width changes by the drag distance and is then floored to a multiple
						// of the margin, never below one margin. Example: margin 4, width 60, drag
						// of +7 gives 67 and then 64.
						if (columnWidths[i] + (dragPoint.x - mousePoint.x) > document.margin()) {
							columnWidths[i] += (dragPoint.x - mousePoint.x);
							columnWidths[i] = columnWidths[i] / document.margin() * document.margin();
						} else
							columnWidths[i] = document.margin();
						// With a border the right-hand neighbour gives up what this column gains.
						// If that takes it under one margin, it is set to one margin and the
						// component widens by the shortfall. Resizing the last column changes the
						// component width.
						if (bordered) {
							if (i < columnWidths.length - 1) {
								columnWidths[i + 1] -= (columnWidths[i] - oldSize);
								if (columnWidths[i + 1] < document.margin()) {
									int add = document.margin() - columnWidths[i + 1];
									columnWidths[i + 1] = document.margin();
									setBoundsInternal(getX(), getY(), getWidth() + add, getHeight(), true);
								} else {
									layoutCells();
								}
							} else {
								setBoundsInternal(getX(), getY(), getWidth() + (columnWidths[i] - oldSize), getHeight(), true);
							}
						} else {
							// Without a border the neighbour absorbs the change and the total
							// width stays the same.
							if (i < columnWidths.length - 1)
								columnWidths[i + 1] -= (columnWidths[i] - oldSize);
							layoutCells();
						}

						break;
					}
				}
				document.refresh();
			} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
				int totalTop = document.margin() + ((Figure) model).getPadding();
				for (int i = 0; i < rowHeights.length; i++) {
					totalTop += rowHeights[i];
					if (mousePoint.y >= totalTop - document.margin() && mousePoint.y < totalTop + document.margin()) {
						int oldSize = rowHeights[i];
						if (rowHeights[i] + (dragPoint.y - mousePoint.y) > document.margin()) {
							rowHeights[i] += (dragPoint.y - mousePoint.y);
							rowHeights[i] = rowHeights[i] / document.margin() * document.margin();
						} else
							rowHeights[i] = document.margin();
						// With a border the component height follows the row change; without one
						// the row below absorbs it.
						if (bordered)
							setBoundsInternal(getX(), getY(), getWidth(), getHeight() + (rowHeights[i] - oldSize), true);
						else {
							if (i < rowHeights.length - 1)
								rowHeights[i + 1] -= (rowHeights[i] - oldSize);
							layoutCells();
						}

						break;
					}
				}
				document.refresh();
			}
		} else {
			RowElement cell = getCellAt(e.getPoint());
			if (cell != null) {
				// The clipboard content keeps the target cell's stroke colour and border sides, so
				// the grid lines stay as they were.
				Figure em = (Figure) document.clipboard.peek().updateModel();
				em.strokeColor = cell.strokeColor;
				em.borderSides = cell.borderSides;
				cell.setContent(em);
				document.toolState.reset();
			}
		}
		// Whatever the branch, the overlay goes back to idle so no guide line stays on screen.
		selectionOverlay.setMode(SelectionHandles.IDLE);
		repaint();
	}

	@Override
	public Element2 updateModel() {
		// The model is rebuilt from scratch: sizes are converted back to model units and joined
		// with commas, and every slot, covered cells included, is added in row-major order.
		// initFromModel reads this order back.
		model.children.clear();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rowHeights.length; i++) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(document.fromPixels(rowHeights[i]));
		}
		((ElementBuilder) model).rowHeights = sb.toString();
		sb.setLength(0);
		for (int i = 0; i < columnWidths.length; i++) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(document.fromPixels(columnWidths[i]));
		}
		((ElementBuilder) model).colWidths = sb.toString();
		for (int y = 0; y < rowHeights.length; y++)
			for (int x = 0; x < columnWidths.length; x++) {
				RowElement cell = cells[y][x];
				model.children.add(cell);
			}
		return model;
	}

	private void layoutCellsRows() {
		// Gives every cell its row and col from its slot. The x and y positions add pixel sizes,
		// while the span width and height are summed through document.fromPixels; spans are
		// clipped at the grid edge.
		int totalLeft = 0, totalTop = 0;
		int w = 0, h = 0;
		for (int r = 0; r < rowHeights.length; r++) {
			totalLeft = 0;
			for (int c = 0; c < columnWidths.length; c++) {
				RowElement cell = cells[r][c];
				cell.row = r;
				cell.col = c;
				int cellWidth = 0, cellHeight = 0;
				for (int i = 0; i < cell.colSpan; i++) {
					if (i + c < columnWidths.length)
						cellWidth += document.fromPixels(columnWidths[i + c]);
				}
				for (int i = 0; i < cell.rowSpan; i++) {
					if (i + r < rowHeights.length)
						cellHeight += document.fromPixels(rowHeights[i + r]);
				}
				cell.setBounds(new Rectangle(totalLeft, totalTop, cellWidth, cellHeight));
				totalLeft += columnWidths[c];
			}
			totalTop += rowHeights[r];
		}

	}

	public void toggleMerge() {
		// Acts on the selection's top-left cell: a merged cell is split, otherwise the selection
		// is merged.
		RowElement cell = cells[selectionStart.y][selectionStart.x];
		if (cell.rowSpan > 1 || cell.colSpan > 1)
			splitCells();
		else
			mergeSelection();
	}

	public void mergeSelection() {
		// Needs at least two cells. Example: a selection from (1,0) to (3,1) makes cells[0][1] the
		// anchor with rowSpan 2 and colSpan 3, and the other five cells point to it.
		if (selectionEnd.x > selectionStart.x || selectionEnd.y > selectionStart.y) {
			RowElement cell = cells[selectionStart.y][selectionStart.x];
			for (int y = selectionStart.y; y <= selectionEnd.y; y++)
				for (int x = selectionStart.x; x <= selectionEnd.x; x++)
					cells[y][x].mergedInto = cell;
			// The loop linked the anchor to itself, so that link is undone.
			cell.mergedInto = null;
			cell.rowSpan = selectionEnd.y - selectionStart.y + 1;
			cell.colSpan = selectionEnd.x - selectionStart.x + 1;
			layoutCellsRows();
		}
		repaint();
	}

	/** 将多行  多列合并单元格*/
	public void mergeRange(int beginRow, int beginCol, int endRow, int endCol) {
		// The selection fields are swapped for the range and the caller's selection objects are
		// put back afterwards.
		Point oldStart = selectionStart, oldEnd = selectionEnd;
		selectionStart = new Point(beginCol, beginRow);
		selectionEnd = new Point(endCol, endRow);
		mergeSelection();
		selectionStart = oldStart;
		selectionEnd = oldEnd;
	}

	public void splitCells() {
		RowElement cell = cells[selectionStart.y][selectionStart.x];
		// Works from the anchor's stored row and col. An index past the grid edge throws and is
		// skipped by the empty catch. Freed cells other than the anchor lose their caption and
		// binding, so the anchor's values are not shown twice.
		for (int y = 0; y < cell.rowSpan; y++)
			for (int x = 0; x < cell.colSpan; x++)
				try {
					cells[cell.row + y][cell.col + x].mergedInto = null;
					if (y > 0 || x > 0) {
						cells[cell.row + y][cell.col + x].caption = "";
						cells[cell.row + y][cell.col + x].binding = "";
					}
				} catch (Exception e) {
				}
		cell.rowSpan = cell.colSpan = 1;
		layoutCellsRows();
		repaint();
	}

	public void addRow() {
		insertRows(1);
	}

	private void insertRows(int count) {
		if (count > 0) {
			// New rows go in above selectionStart.y. A merge that covers that row grows by count;
			// the test on the anchor's column counts each merge once, at its leftmost column.
			if (selectionStart.y < cells.length) {
				for (int c = 0; c < cells[selectionStart.y].length; c++)
					if (cells[selectionStart.y][c].mergedInto != null && cells[selectionStart.y][c].mergedInto.col == c)
						cells[selectionStart.y][c].mergedInto.rowSpan += count;
			}
			RowElement[][] newCells = new RowElement[cells.length + count][cells[0].length];
			System.arraycopy(cells, 0, newCells, 0, selectionStart.y);
			// Rows from selectionStart.y onward move down by count; cells still points to the old
			// array, so its length is the old row count.
			System.arraycopy(cells, selectionStart.y, newCells, selectionStart.y + count, cells.length - selectionStart.y);
			int[] newHeights = new int[rowHeights.length + count];
			System.arraycopy(rowHeights, 0, newHeights, 0, selectionStart.y);
			System.arraycopy(rowHeights, selectionStart.y, newHeights, selectionStart.y + count, cells.length - selectionStart.y);
			cells = newCells;
			rowHeights = newHeights;
			for (int i = 0; i < count; i++) {
				rowHeights[selectionStart.y + i] = defaultRowHeight();
				for (int j = 0; j < columnWidths.length; j++)
					cells[selectionStart.y + i][j] = createCell(columnWidths[j], rowHeights[selectionStart.y + i]);
			}
			// Links are rebuilt from the spans, so the new rows inside a grown merge become
			// covered.
			relinkMergedCells();
			// The size change makes setBoundsInternal call layoutCells, which gives the new and
			// moved cells their indexes and bounds.
			setBoundsInternal(getX(), getY(), getWidth(), getHeight() + defaultRowHeight() * count, true);
		}
	}

	public void addRowBelow() {
		// Moves the insert position one row down for the call, then restores it in place.
		selectionStart.y++;
		addRow();
		selectionStart.y--;
	}

	public void addColumnRight() {
		selectionStart.x++;
		addColumn();
		selectionStart.x--;
	}

	public void addColumn() {
		insertColumns(1);
	}

	private void insertColumns(int count) {
		if (count > 0) {
			// Like insertRows: a merge covering the insert column grows once, counted at its top
			// row.
			for (int y = 0; y < cells.length; y++) {
				if (selectionStart.x < cells[y].length && cells[y][selectionStart.x].mergedInto != null
						&& cells[y][selectionStart.x].mergedInto.row == y)
					cells[y][selectionStart.x].mergedInto.colSpan += count;
			}
			for (int y = 0; y < cells.length; y++) {
				RowElement[] old = cells[y];
				RowElement[] newRow = new RowElement[old.length + count];
				System.arraycopy(old, 0, newRow, 0, selectionStart.x);
				System.arraycopy(old, selectionStart.x, newRow, selectionStart.x + count, old.length - selectionStart.x);
				for (int i = 0; i < count; i++)
					newRow[selectionStart.x + i] = createCell(defaultColumnWidth(), rowHeights[y]);
				cells[y] = newRow;
			}
			int[] newWidths = new int[columnWidths.length + count];
			System.arraycopy(columnWidths, 0, newWidths, 0, selectionStart.x);
			System.arraycopy(columnWidths, selectionStart.x, newWidths, selectionStart.x + count, columnWidths.length - selectionStart.x);
			columnWidths = newWidths;
			for (int i = 0; i < count; i++)
				columnWidths[selectionStart.x + i] = defaultColumnWidth();
			relinkMergedCells();
			setBoundsInternal(getX(), getY(), getWidth() + defaultColumnWidth() * count, getHeight(), true);
		}
	}

	private int defaultColumnWidth() {
		// Default sizes come from the document, in pixels.
		return document.defaultCellSize().width;
	}

	private int defaultRowHeight() {
		return document.defaultCellSize().height;
	}

	public void deleteRows() {
		// Spans are fixed before rows are removed. A merge starting above the range and reaching
		// into it is shortened. Example: an anchor at row 1 with rowSpan 4, deleting rows 2 to 3,
		// ends past 3, so its span drops by 2 to 2. A merge starting inside and running past the
		// range is unmerged.
		for (int y = 0; y <= selectionEnd.y; y++)
			for (int x = 0; x < cells[y].length; x++) {
				if (cells[y][x].row < selectionStart.y && cells[y][x].row + cells[y][x].rowSpan - 1 >= selectionStart.y) {
					if (cells[y][x].row + cells[y][x].rowSpan - 1 > selectionEnd.y)
						cells[y][x].rowSpan -= (selectionEnd.y - selectionStart.y + 1);
					else
						cells[y][x].rowSpan = selectionStart.y - cells[y][x].row;
				} else if (cells[y][x].row >= selectionStart.y && cells[y][x].row + cells[y][x].rowSpan - 1 > selectionEnd.y) {
					RowElement next = cells[y][x];
					for (int i = 0; i < next.rowSpan && i < cells.length; i++)
						for (int j = 0; j < next.colSpan && j < cells[i].length; j++)
							cells[y + i][x + j].mergedInto = null;
				}
			}
		RowElement[][] newCells = new RowElement[cells.length - (selectionEnd.y - selectionStart.y) - 1][cells[0].length];
		System.arraycopy(cells, 0, newCells, 0, selectionStart.y);
		System.arraycopy(cells, selectionEnd.y + 1, newCells, selectionStart.y, cells.length - selectionEnd.y - 1);
		int[] newHeights = new int[cells.length - (selectionEnd.y - selectionStart.y) - 1];
		System.arraycopy(rowHeights, 0, newHeights, 0, selectionStart.y);
		// Height after removal, from the pixel sizes of the removed rows.
		int heightAfter = getHeight();
		for (int i = selectionStart.y; i <= selectionEnd.y; i++)
			heightAfter -= rowHeights[i];
		System.arraycopy(rowHeights, selectionEnd.y + 1, newHeights, selectionStart.y, cells.length - selectionEnd.y - 1);
		cells = newCells;
		rowHeights = newHeights;
		// Removing every row leaves one default row of blank cells, so the grid is never empty.
		if (cells.length == 0) {
			rowHeights = new int[] { defaultRowHeight() };
			cells = new RowElement[1][columnWidths.length];
			for (int i = 0; i < columnWidths.length; i++)
				cells[0][i] = createCell(columnWidths[i], defaultRowHeight());
			heightAfter = rowHeights[0];
		}
		// The selection collapses to one cell, clamped to the new last row.
		selectionStart.y = Math.min(selectionStart.y, cells.length - 1);
		selectionEnd.setLocation(selectionStart);
		setBoundsInternal(getX(), getY(), getWidth(), heightAfter, true);
	}

	private void relinkMergedCells() {
		// Links are set from each anchor's spans and stay inside the grid. Cells outside every
		// span keep the link they already had.
		for (int y = 0; y < cells.length; y++)
			for (int x = 0; x < cells[y].length; x++) {
				if (cells[y][x].rowSpan > 1)
					for (int i = 1; i < cells[y][x].rowSpan; i++) {
						for (int j = 0; j < cells[y][x].colSpan; j++)
							if (y + i < cells.length && x + j < cells[y + i].length)
								cells[y + i][x + j].mergedInto = cells[y][x];
					}
				if (cells[y][x].colSpan > 1)
					for (int i = 1; i < cells[y][x].colSpan; i++) {
						if (x + i < cells[y].length)
							cells[y][x + i].mergedInto = cells[y][x];
					}
			}
	}

	public void deleteColumns() {
		// The same span handling as deleteRows, done on columns.
		for (int y = 0; y < cells.length; y++)
			for (int x = 0; x <= selectionEnd.x; x++) {
				if (cells[y][x].col < selectionStart.x && cells[y][x].col + cells[y][x].colSpan - 1 >= selectionStart.x) {
					if (cells[y][x].col + cells[y][x].colSpan - 1 > selectionEnd.x)
						cells[y][x].colSpan -= (selectionEnd.x - selectionStart.x + 1);
					else
						cells[y][x].colSpan = selectionStart.x - cells[y][x].col;
				} else if (cells[y][x].col >= selectionStart.x && cells[y][x].col + cells[y][x].colSpan - 1 > selectionEnd.x) {
					RowElement next = cells[y][x];
					for (int i = 0; i < next.rowSpan && i < cells.length; i++)
						for (int j = 0; j < next.colSpan && j < cells[i].length; j++)
							cells[y + i][x + j].mergedInto = null;
				}
			}
		int widthAfter = getWidth();
		for (int i = selectionStart.x; i <= selectionEnd.x; i++)
			widthAfter -= columnWidths[i];
		for (int y = 0; y < cells.length; y++) {
			RowElement[] old = cells[y];
			RowElement[] newCells = new RowElement[old.length - (selectionEnd.x - selectionStart.x) - 1];
			System.arraycopy(old, 0, newCells, 0, selectionStart.x);
			System.arraycopy(old, selectionEnd.x + 1, newCells, selectionStart.x, old.length - selectionEnd.x - 1);
			cells[y] = newCells;
		}
		int[] newWidths = new int[columnWidths.length - (selectionEnd.x - selectionStart.x) - 1];
		System.arraycopy(columnWidths, 0, newWidths, 0, selectionStart.x);
		System.arraycopy(columnWidths, selectionEnd.x + 1, newWidths, selectionStart.x, columnWidths.length - selectionEnd.x - 1);
		columnWidths = newWidths;
		// Removing every column leaves one default column, one blank cell per row.
		if (cells[0].length == 0) {
			columnWidths = new int[] { defaultColumnWidth() };
			for (int i = 0; i < cells.length; i++)
				cells[i] = new RowElement[] { createCell(defaultColumnWidth(), rowHeights[i]) };
			widthAfter = columnWidths[0];
		}
		selectionStart.x = Math.min(selectionStart.x, cells[0].length - 1);
		selectionEnd.setLocation(selectionStart);
		setBoundsInternal(getX(), getY(), widthAfter, getHeight(), true);
	}

	public void setCellContent(int row, int col, String content) {
		try {
			// Errors while setting the text are swallowed, so a bad index changes nothing.
			Figure.setText(cells[row][col].getContent(), content);
		} catch (Exception e) {
		}
	}

	public FieldInstance findCellView(String name) {
		// The first cell with this name in row-major order gets a new view; null when no cell has
		// it.
		for (int r = 0; r < rowHeights.length; r++)
			for (int c = 0; c < columnWidths.length; c++) {
				RowElement elem = cells[r][c];
				if (elem.name.equals(name)) {
					return new RowElementView(document, elem);
				}
			}
		return null;
	}

	public void setFillColor(String sCol) {
		for (int x = selectionStart.x; x <= selectionEnd.x; x++)
			for (int y = selectionStart.y; y <= selectionEnd.y; y++)
				cells[y][x].setProperty("fillColor", sCol);
	}

	@Override
	public void copySelection() {
		// Copies the selected rectangle as an embedded grid in the document's context.
		ClipboardTransfer.copyToClipboard(extractSelection(context()));
	}

	@Override
	protected void clearSelectedContent() {
		// A locked field keeps its content.
		if (!isLocked())
			clearContent();
	}

	public Figure extractSelection(DragData dragged) {
		ElementBuilder selModel = new ElementBuilder(dragged);
		StringBuffer sbRowHeight = new StringBuffer();
		StringBuffer sbColumnWidth = new StringBuffer();
		int width = 0, height = 0;
		// Sizes are converted to model units; the summed units become the new grid's width and
		// height.
		for (int y = selectionStart.y; y <= selectionEnd.y; y++) {
			if (y > selectionStart.y)
				sbRowHeight.append(",");
			sbRowHeight.append(document.fromPixels(rowHeights[y]));
			height += document.fromPixels(rowHeights[y]);
		}
		for (int x = selectionStart.x; x <= selectionEnd.x; x++) {
			if (x > selectionStart.x)
				sbColumnWidth.append(",");
			sbColumnWidth.append(document.fromPixels(columnWidths[x]));
			width += document.fromPixels(columnWidths[x]);
		}
		selModel.width = width;
		selModel.height = height;
		selModel.rowHeights = sbRowHeight.toString();
		selModel.colWidths = sbColumnWidth.toString();
		StringBuffer sbCorner = new StringBuffer();
		for (int y = selectionStart.y; y <= selectionEnd.y; y++) {
			if (y > selectionStart.y)
				sbCorner.append("\r\n");
			for (int x = selectionStart.x; x <= selectionEnd.x; x++) {
				if (x > selectionStart.x)
					sbCorner.append("\t");
				sbCorner.append(cells[y][x].toString());
				// Each cell's content is deep-copied into a new cell with indexes relative to the
				// selection's top-left. A cell whose copy fails is left out.
				try {
					RowElement row = new RowElement((Figure) Element2.copyTree(context(), cells[y][x].getContent()));
					row.row = y - selectionStart.y;
					row.col = x - selectionStart.x;
					selModel.children.add(row);
				} catch (HgException e) {
				}
			}
		}
		// The grid is wrapped in a block inside a temporary field's model, sized to the grid plus
		// margins with a white stroke, and set to autosize.
		FieldInstance temp = new FieldInstance(document, new Figure(new DragData()));
		temp.groups.clear();
		temp.setSize(width + document.margin() * 2, height + document.margin() * 2);
		((Figure) temp.model).strokeColor = Color.WHITE;
		Figure em = (Figure) temp.updateModel();
		BlockElement group = new BlockElement(selModel.context);
		group.children.add(selModel);
		em.children.add(group);
		em.sizeMode = "autosize";
		return em;
	}

	public FieldInstance createSelectionView(DragData dragged, boolean selectChildren, boolean selectSiblings) {
		// The flags are not used; the view is built from extractSelection.
		return FieldInstance.create(document, extractSelection(dragged));
	}

	@Override
	protected void handleMouseClicked(int x, int y, MouseEvent e) {
		RowElement cell = getCellAt(new Point(e.getX(), e.getY()));
		// A click outside the cells clears the cell selection and selects the field itself; a
		// click on a selected cell opens it, any other cell is selected and its content is shown
		// in the catalog.
		if (cell == null) {
			selectCell(new Point(0, 0));
			cells[0][0].selected = false;
			document.select(this);
			document.catalog.showFor(this);
		} else if (isInSelection(cell))
			editCell(cell);
		else {
			selectCell(new Point(cell.col, cell.row));
			document.catalog.showFor(FieldInstance.create(document, cells[cell.row][cell.col].getContent()));
		}
	}

	/**
	 * Checks only the cell's anchor index against the rectangle.
	 */
	private boolean isInSelection(RowElement cell) {
		return cell.col >= selectionStart.x && cell.col <= selectionEnd.x && cell.row >= selectionStart.y && cell.row <= selectionEnd.y;
	}

	public void clearContent() {
		// Each selected cell's content loses its children and the cell is reset. With no cell
		// selection the request goes to the parent view.
		if (hasMultiSelection()) {
			for (int y = selectionStart.y; y <= selectionEnd.y; y++)
				for (int x = selectionStart.x; x <= selectionEnd.x; x++) {
					cells[y][x].getContent().children.clear();
					cells[y][x].reset();
				}
			repaint();
		} else
			((DocumentView) super.getParent()).clearContent();
	}

	public void cutSelection() {
		copySelection();
		clearContent();
	}

	public void paste() {
		Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		// The clipboard is placed at the selected cell, whatever point is passed.
		pasteModel(content, new Point(0, 0));
		repaint();
	}

	@Override
	protected void pasteText(String content) {
		// Pasted text starts at the selected cell, and rows and columns are added as needed. The
		// delimiter comes from the first line: a comma after position 0, else a space, else tab.
		// Example: "a,b" and "c,d" pasted at (1,1) grow the grid to at least 3 by 3. A line
		// wrapped in {% and %} goes whole into one cell.
		String[] lines = content.split("\n");
		ensureRows(selectionStart.y + lines.length);
		String split = "\t";
		if (lines[0].indexOf(",") > 0)
			split = ",";
		else if (lines[0].indexOf(" ") > 0)
			split = " ";
		for (int y = 0; y < lines.length; y++) {
			String[] cellValues;
			if (lines[y].startsWith("{%") && lines[y].endsWith("%}"))
				cellValues = new String[] { lines[y] };
			else
				cellValues = lines[y].split(split);
			ensureColumns(selectionStart.x + cellValues.length);
			for (int z = 0; z < cellValues.length; z++)
				try {
					Figure.setText(cells[selectionStart.y + y][selectionStart.x + z], cellValues[z]);
				} catch (Exception e) {
				}
		}
	}

	public void ensureRows(int y) {
		// Appends rows at the bottom by moving the insert point to the end for the call; the
		// selected row is restored afterwards.
		if (y > rowHeights.length) {
			int savRow = selectionStart.y;
			selectionStart.y = rowHeights.length;
			insertRows(y - rowHeights.length);
			selectionStart.y = savRow;
		}
	}

	public void ensureColumns(int col) {
		// The same for columns, added on the right.
		if (col > columnWidths.length) {
			int savedCol = selectionStart.x;
			selectionStart.x = columnWidths.length;
			insertColumns(col - columnWidths.length);
			selectionStart.x = savedCol;
		}
	}

	public void selectAll() {
		setSelection(new Point(0, 0), new Point(columnWidths.length - 1, rowHeights.length - 1));
		repaint();
	}

	@Override
	protected void handleKeyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		// Arrows move the selection one cell; Home and End go to the first or last column of the
		// row.
		if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
				|| keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END) {
			if (keyCode == KeyEvent.VK_LEFT)
				moveLeft();
			else if (keyCode == KeyEvent.VK_RIGHT)
				moveRight();
			else if (keyCode == KeyEvent.VK_UP)
				moveUp();
			else if (keyCode == KeyEvent.VK_DOWN)
				moveDown();
			else if (keyCode == KeyEvent.VK_HOME)
				selectCell(new Point(0, selectionStart.y));
			else if (keyCode == KeyEvent.VK_END)
				selectCell(new Point(columnWidths.length - 1, selectionStart.y));
			repaint();
		} else if (keyCode == KeyEvent.VK_BACK_SPACE) {
			clearSelectedContent();
			repaint();
		} else if (keyCode == KeyEvent.VK_DELETE)
			if (e.isControlDown())
				((DocumentView) getParent()).clearSelectedContent();
			else
				clearSelectedContent();
	}

	/**
	 * Commits an open edit and takes focus back, so moving the selection always ends editing.
	 */
	private void finishEdit() {
		if (editingCell != null) {
			stopEditing();
			requestFocus();
			repaint();
		}
	}

	protected void moveLeft() {
		// Left from column 0 wraps to the last column of the row above; right from the last column
		// wraps to column 0 of the next row. The top-left and bottom-right cells stay put.
		if (selectionStart.x > 0)
			selectCell(new Point(selectionStart.x - 1, selectionStart.y));
		else if (selectionStart.y > 0)
			selectCell(new Point(columnWidths.length - 1, selectionStart.y - 1));
		finishEdit();
	}

	protected void moveRight() {
		if (selectionStart.x < columnWidths.length - 1)
			selectCell(new Point(selectionStart.x + 1, selectionStart.y));
		else if (selectionStart.y < rowHeights.length - 1)
			selectCell(new Point(0, selectionStart.y + 1));
		finishEdit();
	}

	protected void moveUp() {
		// Up and down stop at the first and last row.
		if (selectionStart.y > 0)
			selectCell(new Point(selectionStart.x, selectionStart.y - 1));
		finishEdit();
	}

	protected void moveDown() {
		if (selectionStart.y < rowHeights.length - 1)
			selectCell(new Point(selectionStart.x, selectionStart.y + 1));
		finishEdit();
	}

	public void setCellProperty(String name, Object value) {
		// Applies per cell only when this table is the active field and a cell selection exists;
		// otherwise the inherited handling is used.
		if (document.getActiveField().equals(this) && hasMultiSelection()) {
			for (int x = selectionStart.x; x <= selectionEnd.x; x++)
				for (int y = selectionStart.y; y <= selectionEnd.y; y++) {
					RowElement cell = cells[y][x];
					// "lineWeight" is stored as "weight"; the renamed name holds for the rest of
					// the loop.
					if (name.equals("lineWeight"))
						name = "weight";
					else if (name.equals("$translate$")) {
						String content = cell.toString();
						if (content.length() > 0 && !content.startsWith("{%")) {
							Figure.setText(cell, new StringBuffer("{%t('").append(content).append("')%}").toString());
						}
						continue;
					}
					// Null becomes an empty string and colours become hex strings; a leading ":"
					// is dropped from the name.
					String val = value == null ? "" : (value instanceof Color ? ColorUtil.toHex((Color) value, true) : value.toString());
					if (name.startsWith(":"))
						name = name.substring(1);
					cell.setProperty(name, val);
				}
		} else
			super.setCellProperty(name, value);
		repaint();
	}

	public void setSelectedProperty(String name, Object value) {
		if (document.getActiveField().equals(this)) {
			// With a cell selection only that rectangle changes; with none the change goes to
			// every cell in the grid.
			if (hasMultiSelection())
				for (int y = selectionStart.y; y <= selectionEnd.y; y++)
					for (int x = selectionStart.x; x <= selectionEnd.x; x++)
						applyPropertyToCell(name, value, cells[y][x]);
			else
				for (int y = 0; y < cells.length; y++)
					for (int x = 0; x < cells[y].length; x++)
						applyPropertyToCell(name, value, cells[y][x]);
		}
		repaint();
	}

	private void applyPropertyToCell(String name, Object value, RowElement cell) {
		// Uses a separate scratch view, so the reference to any cell that is being edited is
		// kept.
		FieldInstance fld = FieldInstance.create(document, cell.getContent());
		// FieldSizes views take it as a selected property; other views set it directly. The
		// rebuilt model replaces the content with its cache cleared.
		if (fld instanceof FieldSizes)
			fld.setSelectedProperty(name, value);
		else
			fld.setProperty(name, value);
		Figure em = (Figure) fld.updateModel();
		em.cache = null;
		cell.setContent(em);
	}

	public void setSelectedStyle(String key, Object value) {
		if (document.getActiveField().equals(this)) {
			if (hasMultiSelection())
				for (int y = selectionStart.y; y <= selectionEnd.y; y++)
					for (int x = selectionStart.x; x <= selectionEnd.x; x++)
						applyStyleToCell(key, value, cells[y][x]);
			else
				for (int y = 0; y < cells.length; y++)
					for (int x = 0; x < cells[y].length; x++)
						applyStyleToCell(key, value, cells[y][x]);
		}
		repaint();
	}

	/**
	 * Same path as applyPropertyToCell, for style keys.
	 */
	private void applyStyleToCell(String key, Object value, RowElement cell) {
		FieldInstance fld = FieldInstance.create(document, cell.getContent());
		if (fld instanceof FieldSizes)
			fld.setSelectedStyle(key, value);
		else
			fld.setProperty(key, value);
		Figure em = (Figure) fld.updateModel();
		em.cache = null;
		cell.setContent(em);
	}

	public boolean hasMultiSelection() {
		// True whenever a cell selection exists, one cell included. The origin with its cell
		// unselected, the state clearSelection leaves, is the only false case.
		return !selectionStart.equals(new Point(0, 0)) || cells[0][0].selected;
	}

	@Override
	protected FieldInstance duplicate() {
		try {
			// The copy is a full deep copy of the model, so the duplicate shares no cells; if
			// copying fails the inherited duplicate is used.
			return new TableField(document, (ElementBuilder) Element2.copyTree(context(), model));
		} catch (HgException e) {
			return super.duplicate();
		}
	}

	public void importExcel() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setFileFilter(new ExtensionFilter("xls", "Excel"));
		fileChooser.setDialogTitle(LocaleSettings.getString("swing.Open"));
		// Nothing happens if the dialog is cancelled.
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			// The POI library is checked first; any load error is logged and the grid stays as it
			// was.
			ClsUtil.checkLib("poi");
			initFromModel(ExcelImporter.load(context(), fileChooser.getSelectedFile().getPath()));
		} catch (Exception e) {
			ErrorLogger.log(null, e);
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
		// Marks the field selected for the length of the drag.
		selected = dragActive = true;
		repaint();
	}

	protected void growRowDown() {
		// Moves the selection down one row and makes sure that row exists.
		selectionStart.y++;
		ensureRows(selectionStart.y + 1);
	}

	@Override
	public void dropComponent(FieldInstance comp, Point dropAt) {
		// A single field with no selection is unwrapped first: a table pastes as a grid, anything
		// else drops into the selected cell. Several or grouped fields drop as one element, and a
		// single selected field is handled like the unwrapped one.
		if (comp.selection.size() == 0 && comp.groups.size() == 1 && ((FieldGroup) comp.groups.get(0)).fields.size() == 1
				&& ((FieldGroup) comp.groups.get(0)).fields.get(0) instanceof FieldInstance) {
			FieldInstance first = (FieldInstance) ((FieldGroup) comp.groups.get(0)).fields.get(0);
			if (first instanceof TableField)
				pasteGrid((TableField) first);
			else
				dropElement(first);
		} else if (comp.selection.size() > 1 || comp.isGrouped())
			dropElement(comp);
		else if (comp.selection.size() == 1) {
			FieldInstance first = ((FieldInstance) (comp.selection.get(0)));
			if (first instanceof TableField)
				pasteGrid((TableField) first);
			else
				dropElement(first);
		}
	}

	protected void pasteGrid(TableField table) {
		// The grid grows to fit, then source cells are deep-copied over the target slots from the
		// selected cell; a cell that fails to copy leaves the old one in place.
		ensureRows(selectionStart.y + table.rowHeights.length);
		ensureColumns(selectionStart.x + table.columnWidths.length);
		for (int y = 0; y < table.rowHeights.length; y++)
			for (int x = 0; x < table.columnWidths.length; x++)
				try {
					cells[selectionStart.y + y][selectionStart.x + x] = (RowElement) Element2.copyTree(context(), table.cells[y][x]);
					cells[selectionStart.y + y][selectionStart.x + x].row = selectionStart.y + y;
					cells[selectionStart.y + y][selectionStart.x + x].col = selectionStart.x + x;
				} catch (Exception e) {
				}
		// Rebuilds every cell's bounds from the sizes.
		layoutCells();
	}

	protected void dropElement(FieldInstance fld) {
		// A dropped field that isFieldDropped accepts replaces this field's model instead of
		// filling a cell.
		if (isFieldDropped(fld)) {
			setModel((EntityData) fld.model);
			return;
		}
		Figure element = (Figure) fld.updateModel();
		// Linked or unnamed fields take on the target cell's attributes.
		if (DocUtils.isLinked(fld.model) || fld.getName().length() == 0)
			element.putAttributes(cells[selectionStart.y][selectionStart.x].getAttributes());
		// An input element becomes a cell carrying its format, caption and value. An xpath binding
		// is unwrapped: "${xpath(a/b)}" becomes "${a/b}", cutting the 8-character prefix and the
		// 2-character suffix.
		if (element instanceof InputElement) {
			RowElement deputy = new RowElement(element.context, element.getAttributes());
			deputy.pattern = ((InputElement) element).format;
			deputy.caption = ((InputElement) element).caption;
			deputy.binding = ((InputElement) element).value;
			if (deputy.binding.startsWith("${xpath(") && deputy.binding.endsWith(")}"))
				deputy.binding = new StringBuffer("${").append(deputy.binding.substring(8, deputy.binding.length() - 2)).append("}")
						.toString();
			deputy.children = element.children;
			deputy.row = selectionStart.y;
			deputy.col = selectionStart.x;
			element = deputy;
		}
		// A dropped cell takes the target cell's size, position and spans, so the grid layout
		// stays the same.
		if (element instanceof RowElement) {
			RowElement cell = cells[selectionStart.y][selectionStart.x];
			element.padding = 0;
			element.width = cell.width;
			element.height = cell.height;
			element.col = cell.col;
			element.colSpan = cell.colSpan;
			element.row = cell.row;
			element.rowSpan = cell.rowSpan;
		}
		element.borderSides = "11110000";
		if (element.strokeColor == null)
			element.strokeColor = Color.BLACK;
		cells[selectionStart.y][selectionStart.x].setContent(element);
	}

	public Point getDropLocation(DocumentView.DropInfo info, int index) {
		return new Point(0, 0);
	}

	@Override
	public void drop(DropTargetDropEvent e) {
		dragActive = false;
		// The drop is accepted as a copy and completed once, in the loop when the figure flavour
		// is offered, otherwise after the paste.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		DataFlavor[] flavors = e.getTransferable().getTransferDataFlavors();
		boolean dropped = false;
		Transferable t = null;
		t = e.getTransferable();
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i] == TransferFlavors.figureFlavor) {
				e.getDropTargetContext().dropComplete(true);
				dropped = true;
			}
		}
		pasteModel(t, new Point(0, 0));
		if (!dropped) {
			e.getDropTargetContext().dropComplete(true);
		}
		selectionOverlay.setMode(SelectionHandles.IDLE);
		repaint();
	}

	@Override
	public FieldInstance replaceEditor(FieldInstance oldEdit, String type) {
		// The cell is kept before stopEditing clears editingCell, converted, then reopened in a
		// new editor; null is returned.
		RowElement saved = editingCell;
		stopEditing();
		applyElementType(type);
		editCell(saved);
		return null;
	}

	public void applyElementType(String type) {
		String textFieldType = null;
		// A "textfield:" prefix carries a subtype: "textfield:password" gives the type "textfield"
		// and the subtype "password".
		if (type.startsWith("textfield:")) {
			textFieldType = type.substring(10);
			type = "textfield";
		}
		for (int y = selectionStart.y; y <= selectionEnd.y; y++)
			for (int x = selectionStart.x; x <= selectionEnd.x; x++) {
				Figure source = cells[y][x].getContent();
				// The new element starts from the old content's attributes; some branches put
				// type-specific keys into this map first.
				HashMap<String, Object> props = source.getAttributes();
				for (int i = 0; i < ELEMENT_TYPES.length; i++)
					if (ELEMENT_TYPES[i].equals(type)) {
						Figure em;
						// The branches map each ELEMENT_TYPES index to an element class. Indexes 1
						// and 9, and any index without a branch, fall back to a plain
						// Figure.
						if (i == 0)
							em = new Figure(context(), props);
						else if (i == 2)
							em = new ImageElement(context(), props);
						else if (i == 3) {
							Shape shape = source.getShape();
							em = new PathElement(context(), props);
							em.setProperty("pathData", new StringBuffer(String.valueOf(PathConverter.toPathData(shape))).append("Z").toString());
						} else if (i == 4) {
							props.put("typeName", "ellipse");
							em = new BaseShape(context(), props);
						} else if (i == 5)
							em = new BaseShape(context(), props);
						else if (i == 6) {
							props.put("typeName", "line");
							em = new BaseShape(context(), props);
						} else if (i == 7) {
							props.put("shapeContent", PathConverter.toPathData(source.getShape()));
							em = new BaseShape(context(), props);
						} else if (i == 8)
							em = new InputElement(context(), props);
						else if (i == 10) {
							em = new ChartElement(context(), props);
						} else if (i == 11) {
							props.put("type", "button");
							em = new InputElement(context(), props);
						} else if (i == 12) {
							props.put("type", "check");
							em = new InputElement(context(), props);
						} else if (i == 13) {
							em = new ElementBuilder(context(), props);
							((ElementBuilder) em).init(1, 1);
						} else if (i == 14) {
							em = new ImageElement(context(), props);
							((ImageElement) em).src = ImageUtil.toBase64(Figure.toImage(source));
						} else if (i == 15) {
							em = new BarcodeElement(context(), props);
						} else if (i == 16) {
							em = new EntityData(context(), props);
						} else if (i == 17) {
							props.put("type", "combo");
							em = new InputElement(context(), props);
						} else if (i == 18) {
							em = new ReferenceShape(context(), props);
							((ReferenceShape) em).refName = ShapeRefs.refNameOf(source);
						} else if (i == 19)
							em = new StaticTextElement(context(), props);
						else if (i == 20) {
							em = new InputElement(context(), props);
							if (!(source instanceof InputElement))
								((InputElement) em).value = source.toString();
							// With no subtype, content taller than 48 becomes a textarea.
							if (textFieldType == null) {
								if (source.height > 48)
									((InputElement) em).type = "textarea";
							} else
								((InputElement) em).type = textFieldType;
						} else if (i == 21)
							em = new RowElement(context(), props);
						else if (i == 22) {
							em = new BarcodeElement(context(), props);
							em.setProperty("barcodeType", "QRCode");
						} else if (i == 23)
							em = new ListElement(context(), props);
						else if (i == 24) {
							props.put("type", "sign");
							em = new InputElement(context(), props);
						} else if (i == 25)
							em = new GroupFigure(context(), props);
						else
							em = new Figure(context(), props);
						// Children move into the new element, inside its content for a cell; input
						// and reference elements get none.
						if (em instanceof RowElement)
							((RowElement) em).getContent().children.addAll(source.children);
						else if (!(em instanceof InputElement) && !(em instanceof ReferenceShape))
							em.children.addAll(source.children);
						cells[y][x].setContent(em);
						break;
					}

			}
		// The catalog then shows the new content of the top-left selected cell.
		if (hasMultiSelection())
			document.catalog.showFor(FieldInstance.create(document, cells[selectionStart.y][selectionStart.x].getContent()));
		document.refresh();
		repaint();
	}

	private void setBoundsInternal(int x, int y, int width, int height, boolean forLayout) {
		// Old bounds are kept so the changes can be compared after the move.
		int oldWidth = getWidth(), oldHeight = getHeight(), oldX = getX(), oldY = getY();
		super.setBounds(x, y, width, height);
		if (columnWidths != null) {
			// For an outside resize, when only the width changed, the difference goes to the last
			// column if x stayed the same, or to the first column if the left edge moved. Example:
			// 200 to 220 wide at the same x gives dif -20, so the last column grows by 20. Height
			// works the same way.
			if (!forLayout) {
				if (oldWidth != getWidth() && oldHeight == getHeight()) {
					int dif = oldWidth - getWidth();
					if (x == oldX)
						columnWidths[columnWidths.length - 1] -= dif;
					else
						columnWidths[0] -= dif;
				} else if (oldHeight != getHeight() && oldWidth == getWidth()) {
					int dif = oldHeight - getHeight();
					if (y == oldY)
						rowHeights[rowHeights.length - 1] -= dif;
					else
						rowHeights[0] -= dif;
				}
			}
			if (oldWidth != getWidth() || oldHeight != getHeight())
				layoutCells();
		}
		// Compared with the requested size, not the applied one; the parent view relayouts and
		// repaints on any size request that differs.
		if (oldWidth != width || oldHeight != height) {
			if (getParent() instanceof DocumentView && isAttached())
				((DocumentView) getParent()).relayout();
			if (getParent() != null)
				getParent().repaint();
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		setBoundsInternal(x, y, width, height, false);
	}

	private void layoutCells() {
		int h, w;
		// Inner area: the component less the margins and the model padding on both sides.
		h = getHeight() - document.margin() * 2 - ((Figure) model).getPadding() * 2;
		w = getWidth() - document.margin() * 2 - ((Figure) model).getPadding() * 2;
		int sumW = 0, sumH = 0;
		// Sizes below one margin are raised to it, then all are scaled to the inner area and
		// raised again. Rounding loss goes to the last row and column. Example: columns 50,50,50
		// in a 100 pixel area become 33,33,33, and the last one gets the missing pixel, 34.
		for (int i = 0; i < columnWidths.length; i++) {
			if (columnWidths[i] < document.margin())
				columnWidths[i] = document.margin();
			sumW += columnWidths[i];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < document.margin())
				rowHeights[i] = document.margin();
			sumH += rowHeights[i];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = (int) ((double) (rowHeights[i]) / sumH * h);
		}
		for (int i = 0; i < columnWidths.length; i++) {
			columnWidths[i] = (int) ((double) columnWidths[i] / sumW * w);
		}
		sumW = 0;
		sumH = 0;
		for (int i = 0; i < columnWidths.length; i++) {
			if (columnWidths[i] < document.margin())
				columnWidths[i] = document.margin();
			sumW += columnWidths[i];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < document.margin())
				rowHeights[i] = document.margin();
			sumH += rowHeights[i];
		}
		rowHeights[rowHeights.length - 1] += (h - sumH);
		if (rowHeights[rowHeights.length - 1] < document.margin())
			rowHeights[rowHeights.length - 1] = document.margin();
		columnWidths[columnWidths.length - 1] += (w - sumW);
		if (columnWidths[columnWidths.length - 1] < document.margin())
			columnWidths[columnWidths.length - 1] = document.margin();
		layoutCellsRows();
	}

	public void equalizeColumns() {
		// Integer average over the selected columns: 30, 40 and 50 become 40 each, and any
		// remainder is dropped. The total width can change since layoutCells is not run.
		int sum = 0;
		for (int i = selectionStart.x; i <= selectionEnd.x; i++)
			sum += columnWidths[i];
		sum = sum / (selectionEnd.x - selectionStart.x + 1);
		for (int i = selectionStart.x; i <= selectionEnd.x; i++)
			columnWidths[i] = sum;
		layoutCellsRows();
		repaint();
	}

	public void equalizeRows() {
		// The same integer average, over the selected rows.
		int sum = 0;
		for (int i = selectionStart.y; i <= selectionEnd.y; i++)
			sum += rowHeights[i];
		sum = sum / (selectionEnd.y - selectionStart.y + 1);
		for (int i = selectionStart.y; i <= selectionEnd.y; i++)
			rowHeights[i] = sum;
		layoutCellsRows();
		repaint();
	}

	protected void pasteModel(DragData dragged, Point dropAt) {
		// A drag holding one block with one builder is pasted as a grid; anything else becomes a
		// figure with all blocks and then all figures, built and dropped like a field.
		if (dragged.figures.size() == 0 && dragged.blocks.size() == 1 && ((BlockElement) dragged.blocks.get(0)).children.size() == 1
				&& ((BlockElement) dragged.blocks.get(0)).children.get(0) instanceof ElementBuilder)
			pasteGrid((TableField) FieldInstance.create(document, ((Figure) ((BlockElement) dragged.blocks.get(0)).children.get(0))));
		else {
			Figure dragCopy = new Figure(dragged);
			dragCopy.children.addAll(dragged.blocks);
			dragCopy.children.addAll(dragged.figures);
			dropComponent(new FieldInstance(document, (Figure) DocUtils.build(context(), dragCopy)), dropAt);
		}
	}

	@Override
	public void setSelectedText(String text) {
		// Only the top-left selected cell takes the text; with no cell selection nothing changes.
		if (hasMultiSelection()) {
			Figure.setText(cells[selectionStart.y][selectionStart.x], text);
			repaint();
		}
	}

	@Override
	public String getSelectedText() {
		if (hasMultiSelection())
			return cells[selectionStart.y][selectionStart.x].toString();
		else
			return "";
	}

	public RowSet executeQuery(Connection2 conn) throws HgException {
		// The query is run by the builder model.
		return ((ElementBuilder) model).query(conn);
	}

	public String getCellText(int row, int col) {
		// Indexes past the grid give an empty string.
		if (row < cells.length && col < cells[row].length)
			return cells[row][col].toString();
		else
			return "";
	}

	@Override
	public InputMethodRequests getInputMethodRequests() {
		// No input method requests come from this component; typed characters reach cells through
		// keyTyped.
		return null;
	}
}
