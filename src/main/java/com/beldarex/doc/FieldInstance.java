package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import com.hg.doc.DocumentView;
import com.hg.doc.TableField;
import com.report.swing.ErrorLogger;

/**
 * An element of the document on the page canvas (DocPane): a clear component over the element's
 * area. A click selects it and shows its eight handles; dragging it moves it, dragging a handle
 * resizes it, and the new place is written to the element when the mouse is released. The kinds
 * of fields extend it.
 */
public class FieldInstance extends DocumentView implements DocItem, DropTargetListener, DragGestureListener {
	/** the size of a selection handle, in pixels */
	public static final int HANDLE = 6;
	/** the cursors of the handles, clockwise from the top left corner, and of the ninth that moves the field */
	private static final int[] CURSORS = { Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
			Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR,
			Cursor.W_RESIZE_CURSOR, Cursor.MOVE_CURSOR };

	public Document2 document;
	public Element2 model;
	public boolean selected;
	/** while the mouse is down: the handle dragged, or -1 to move; where it started */
	private int dragHandle;
	private Point dragStart;
	private Rectangle startBounds;

	public FieldInstance(Document2 document, Element2 model) {
		this.document = document;
		this.model = model;
		setOpaque(false);
		if (model instanceof Figure && document != null)
			setSize(document.toPixels(((Figure) model).width) + HANDLE, document.toPixels(((Figure) model).height) + HANDLE);
		setupListeners();
		for (int i = 0; model != null && i < model.children.size(); i++)
			if (model.children.get(i) instanceof BlockElement)
				groups.add(new FieldGroup(document, (BlockElement) model.children.get(i)));
	}

	/**
	 * The mouse and the keys go to the hooks below; a drag with Ctrl down takes a copy of the
	 * element out of the field (to a table cell, say).
	 */
	protected void setupListeners() {
		selectionOverlay = new SelectionHandles(this, true);
		MouseInputAdapter mouse = new MouseInputAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					showContextMenu(e);
				else if (e.getClickCount() == 2)
					handleDoubleClick(e);
				else
					handleMouseClicked(e.getX(), e.getY(), e);
			}

			public void mousePressed(MouseEvent e) {
				handleMousePressed(e.getX(), e.getY(), e);
			}

			public void mouseDragged(MouseEvent e) {
				handleMouseDragged(e.getX(), e.getY(), e);
			}

			public void mouseReleased(MouseEvent e) {
				handleMouseReleased(e.getX(), e.getY(), e);
			}

			public void mouseMoved(MouseEvent e) {
				handleMouseMoved(e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				handleKeyTyped(e);
			}

			public void keyPressed(KeyEvent e) {
				handleKeyPressed(e);
			}
		});
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);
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
		int[][] at = { { 0, 0 }, { w / 2, 0 }, { w, 0 }, { w, h / 2 }, { w, h }, { w / 2, h }, { 0, h }, { 0, h / 2 },
				{ HANDLE * 2, 0 } };
		Rectangle[] handles = new Rectangle[at.length];
		for (int i = 0; i < at.length; i++)
			handles[i] = resizable || i == 8 ? new Rectangle(at[i][0], at[i][1], HANDLE, HANDLE) : new Rectangle();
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
		if (selected)
			paintHandles((Graphics2D) g);
	}

	/**
	 * The dashed frame of the selection, its handles, and the band of a drag.
	 */
	protected void paintHandles(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.BLUE);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0));
		g2.drawRect(HANDLE / 2, HANDLE / 2, getWidth() - HANDLE, getHeight() - HANDLE);
		Rectangle[] handles = getHandles();
		for (int i = 0; i < handles.length; i++) {
			g2.setColor(Color.WHITE);
			g2.fill(handles[i]);
			g2.setColor(Color.BLUE);
			if (!handles[i].isEmpty())
				g2.drawRect(handles[i].x, handles[i].y, HANDLE - 1, HANDLE - 1);
		}
		g2.dispose();
		selectionOverlay.paint(g);
	}

	/**
	 * The bounds that a drag of the handle (or of the whole field, for -1) by dx, dy gives. A side
	 * is not dragged past the opposite one: the field keeps at least a handle's size.
	 */
	static Rectangle dragBounds(Rectangle r, int handle, int dx, int dy) {
		if (handle < 0 || handle == 8)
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

	/**
	 * While the mouse drags the field (dragging), it follows: moved by its body or its ninth
	 * handle, resized by another; when the mouse is released its new place goes to the element. A
	 * kind that takes the press itself starts the drag from mousePoint here.
	 */
	protected void updateSelection(boolean dragging, boolean ctrl) {
		if (!dragging) {
			endDrag();
			return;
		}
		if (dragStart == null) {
			dragHandle = handleAt(mousePoint);
			dragStart = SwingUtilities.convertPoint(this, mousePoint, getParent());
			startBounds = getBounds();
		}
		Point p = SwingUtilities.convertPoint(this, dragPoint, getParent());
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

	// the kinds of fields, and the properties of the element (editor-panels)

	/** the names that the shape style toolbar gives the properties, and the element's names */
	private static final String[][] PROPERTY_NAMES = { { "sizeType", "sizeMode" }, { "align", "vAlign" },
			{ "color", "strokeColor" }, { "strokeWidth", "lineWidth" }, { "strokeStyle", "dashStyle" },
			{ "line", "borderSides" }, { "gradual", "gradient" }, { "rotate", "rotation" }, { "margin", "padding" },
			{ "left", "x" }, { "top", "y" }, { "srotate", "shapeRotation" } };
	/** the style flags of FontStylePanel, and the names that TextRun.applyAttribute gives them */
	static final String[][] FONT_STYLES = { { "bold", "fontBold" }, { "italic", "fontItalic" },
			{ "underline", "fontUnderline" }, { "throughline", "fontThroughline" }, { "aboveline", "fontAboveline" },
			{ "shadow", "fontShadow" }, { "outline", "fontOutline" }, { "blank", "fontBlank" },
			{ "stress", "fontStress" }, { "circle", "fontCircle" }, { "rect", "fontRect" } };

	/**
	 * The field of the kind that shows the element: a table, an input, an image, a dictionary list, an if
	 * block, a chart's or cross table's source, a page set, a table cell, a group, an extension
	 * block, a path, a line, an ellipse, a shape, a box, or a figure that holds text. Another
	 * element gets a plain field.
	 */
	public static FieldInstance create(Document2 editor, Object model) {
		if (model instanceof ElementBuilder)
			return new TableField(editor, (ElementBuilder) model);
		if (model instanceof EntityData)
			return new EntityInstance(editor, (EntityData) model);
		if (model instanceof InputElement)
			return new FieldSizes(editor, (InputElement) model);
		if (model instanceof ImageElement)
			return new ImageShape(editor, (ImageElement) model);
		if (model instanceof ListElement)
			return new DictionaryField(editor, (ListElement) model);
		if (model instanceof DocModelHolder)
			return new IfBlockPanel(editor, (DocModelHolder) model);
		if (model instanceof CrossTableSource)
			return new CrossTableItem(editor, (CrossTableSource) model);
		if (model instanceof ChartSource)
			return new ChartItem(editor, (ChartSource) model);
		if (model instanceof PageSetData)
			return new PageSetNode(editor, (PageSetData) model);
		if (model instanceof RowElement)
			return new RowElementView(editor, (RowElement) model);
		if (model instanceof GroupFigure)
			return new GroupShape(editor, (GroupFigure) model);
		if (model instanceof DocElement)
			return new DocBlock(editor, (DocElement) model);
		if (model instanceof PathElement)
			return new PathField(editor, (PathElement) model);
		if (model instanceof BaseShape) {
			BaseShape shape = (BaseShape) model;
			if (shape.shapeContent != null && shape.shapeContent.length() > 0)
				return new ShapeField(editor, shape);
			if (shape.typeName.equals("line"))
				return new LineShape(editor, shape);
			if (shape.typeName.equals("ellipse"))
				return new ArcShape(editor, shape);
			return new BoxShape(editor, shape);
		}
		if (model instanceof StaticTextElement || model instanceof TextArtFigure
				|| model instanceof Figure && Figure.hasParagraphs((Figure) model))
			return new ParagraphField(editor, (Figure) model);
		if (model != null && model.getClass() == Figure.class)
			return new BoxShape(editor, (Figure) model);
		return new FieldInstance(editor, (Element2) model);
	}

	/**
	 * The kind of the element, as the property sheet names it.
	 */
	protected String getTypeName() {
		return model.tag;
	}

	/**
	 * A new field over a copy of the element and its content, as the duplicate command makes it.
	 */
	protected FieldInstance duplicate() {
		try {
			return create(document, Element2.copyTree(model.context, model));
		} catch (com.alvotec.util.HgException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Called when the element was inserted or its data changed: a kind that shows data rebuilds it.
	 */
	protected void refresh() {
		attachView();
	}

	/**
	 * Shows the detail panel of the kind for this field; a plain field has none.
	 */
	protected void attachView() {
	}

	/**
	 * Gives the row set field a query when it has none: a kind that feeds rows names its source.
	 */
	public void ensureSql(FieldInstance row) {
	}

	/**
	 * A field of a read-only document takes no property.
	 */
	public boolean isLocked() {
		return document != null && document.isReadOnly();
	}

	/**
	 * Stores the property on the element as it is named there: a colour as its hex text.
	 */
	public void putProperty(String key, Object value) {
		model.setProperty(key, value instanceof Color ? Figure.toText((Color) value) : value);
	}

	/**
	 * Sets a property as the toolbar or the property sheet names it (a leading ":" is dropped): the
	 * font properties go to each text run of the element's paragraphs, fontStyle to each of the
	 * style flags it lists or not, fillImg loads the fill image, the others to the element.
	 */
	public void setProperty(String key, Object value) {
		if (isLocked())
			return;
		if (key.startsWith(":"))
			key = key.substring(1);
		for (int i = 0; i < PROPERTY_NAMES.length; i++)
			if (PROPERTY_NAMES[i][0].equals(key))
				key = PROPERTY_NAMES[i][1];
		if (key.equals("fontStyle")) {
			List styles = java.util.Arrays.asList(String.valueOf(value).split(","));
			for (int i = 0; i < FONT_STYLES.length; i++) {
				boolean on = styles.contains(FONT_STYLES[i][0]);
				applyText(FONT_STYLES[i][1], i == 2 ? (on ? "1" : "0") : String.valueOf(on));
			}
		} else if (key.startsWith("font") || key.equals("backColor") || key.equals("underlineColor")
				|| key.equals("valign") || key.equals("zoom"))
			applyText(key, value);
		else if (key.equals("fillImg") && model instanceof Figure)
			((Figure) model).fillImage = ImageUtil.decodeImage(model.context, String.valueOf(value), Color.BLACK,
					Color.WHITE, false);
		else
			putProperty(key, value);
	}

	/**
	 * Applies a text attribute to every text run of the element's paragraphs.
	 */
	protected void applyText(String key, Object value) {
		List runs = getTextRuns();
		for (int i = 0; i < runs.size(); i++)
			new TextRun(null, (TextAttributeCollector) runs.get(i)).applyAttribute(key, value);
	}

	/**
	 * The text runs of the element's paragraphs, in order.
	 */
	public List getTextRuns() {
		ArrayList runs = new ArrayList();
		for (int i = 0; i < model.children.size(); i++) {
			if (model.children.get(i) instanceof BlockElement) {
				BlockElement block = (BlockElement) model.children.get(i);
				for (int j = 0; j < block.children.size(); j++)
					if (block.children.get(j) instanceof TextAttributeCollector)
						runs.add(block.children.get(j));
			}
		}
		return runs;
	}

	/**
	 * What the field edits now: the field itself; a text field being edited gives its run at the
	 * caret.
	 */
	public Object getContent() {
		return this;
	}

	/**
	 * The selected text of a text field being edited, as a run; null here.
	 */
	public TextRun getSelection(boolean whole, boolean trim) {
		return null;
	}

	/**
	 * Gives the text the attribute: here every run of the element.
	 */
	public void setTextAttr(String key, String value) {
		applyText(key, value);
	}

	/**
	 * The value that the value commands take from the selection: the element's name here.
	 */
	public String getValue() {
		return model.name;
	}

	private Figure figure() {
		return model instanceof Figure ? (Figure) model : new Figure(model.context);
	}

	public Color getLineColor() {
		return figure().strokeColor;
	}

	public Color getFillColor() {
		return figure().fillColor;
	}

	public Color getFillColor2() {
		return figure().fillColor2;
	}

	public String getLineStyle() {
		return figure().dashStyle;
	}

	/** the line width as the weight list writes it: 1 as "1" */
	public String getLineWeight() {
		return Figure.toText(figure().lineWidth);
	}

	public String getSizeType() {
		return figure().sizeMode;
	}

	public String getAlign() {
		return figure().vAlign;
	}

	/** the gradient swatch of the fill, 0 for none or for a transparency */
	public int getGradualIndex() {
		int index = com.alvotec.util.RowConverter.toInt(figure().gradient, 0);
		return index >= 0 && index <= 20 && figure().gradient.indexOf('%') < 0 ? index : 0;
	}

	// the hooks of the kinds of fields, a field that holds others (the table, com.hg.doc.TableField),
	// its band, and drag and drop (table)

	/** the kinds that a table cell takes (TableField.applyElementType) */
	public static final String[] ELEMENT_TYPES = { "text", "box", "image", "path", "ellipse", "rectangle", "line",
			"polygon", "textbox", "block", "chart", "button", "check", "table", "picture", "barcode", "entity", "combo",
			"shape", "label", "textfield", "cell", "qrcode", "list", "signature", "form" };

	/** resized by its handles; framed in the editor; under the mouse; something dragged over it */
	public boolean resizable = true, bordered = true, hovered, dragActive;
	/** where the mouse went down, and where it was dragged to, in this field's coordinates */
	public Point mousePoint = new Point(), dragPoint = new Point();
	public SelectionHandles selectionOverlay;
	/** the selected fields that this one holds (a cell's editor), and the fields of its paragraphs */
	public ArrayList selection = new ArrayList(), groups = new ArrayList();
	/** the handles (getHandles) and the box of the element, inside the margin */
	public Rectangle[] handles = new Rectangle[9];
	public Rectangle hitArea = new Rectangle();

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		handles = getHandles();
		hitArea = new Rectangle(HANDLE / 2, HANDLE / 2, width - HANDLE, height - HANDLE);
	}

	/** the element's name */
	public String getName() {
		return model == null || model.name == null ? "" : model.name;
	}

	public DragData context() {
		return model.context;
	}

	/** True when the field stands on the canvas or in a field. */
	public boolean isAttached() {
		return getParent() instanceof DocumentView;
	}

	/** True for a field that holds others and takes the text cursor inside, such as a table. */
	public boolean isContainer() {
		return false;
	}

	/** True when the element holds more than one figure in its paragraphs. */
	public boolean isGrouped() {
		int fields = 0;
		for (int i = 0; i < groups.size(); i++)
			fields += ((FieldGroup) groups.get(i)).fields.size();
		return fields > 1;
	}

	/** True while a drag over the field draws a band that selects the fields inside. */
	protected boolean isSelectable() {
		return selectionOverlay.isSelecting();
	}

	/** Selects the field: on the canvas, or as the active field of the one that holds it. */
	protected void selectField(MouseEvent e) {
		if (getParent() instanceof DocPane)
			((DocPane) getParent()).select(this);
		else if (getParent() instanceof DocumentView)
			((DocumentView) getParent()).activate(this);
	}

	/** The selected fields inside are selected no more. */
	public void clearSelection() {
		for (int i = 0; i < selection.size(); i++)
			((FieldInstance) selection.get(i)).setSelected(false);
		selection.clear();
	}

	public void activate(FieldInstance field) {
		clearSelection();
		selection.add(field);
		field.setSelected(true);
	}

	/** The element's content (text, figures) goes. */
	public void clearContent() {
		model.children.clear();
		relayout();
	}

	protected void clearSelectedContent() {
		clearContent();
	}

	public void relayout() {
		if (model instanceof Figure)
			((Figure) model).relayout();
		repaint();
	}

	/**
	 * Writes what the field shows to its element: here its size, in the document's units; gives
	 * the element.
	 */
	public Element2 updateModel() {
		if (model instanceof Figure && document != null) {
			((Figure) model).width = document.fromPixels(getWidth() - HANDLE);
			((Figure) model).height = document.fromPixels(getHeight() - HANDLE);
		}
		return model;
	}

	protected void handleMousePressed(int x, int y, MouseEvent e) {
		mousePoint = new Point(x, y);
		startDrag(e);
	}

	protected void handleMouseDragged(int x, int y, MouseEvent e) {
		dragPoint = new Point(x, y);
		if (dragStart != null)
			updateSelection(true, e.isControlDown());
	}

	protected void handleMouseReleased(int x, int y, MouseEvent e) {
		dragPoint = new Point(x, y);
		updateSelection(false, e.isControlDown());
	}

	/** The cursor of the handle under the mouse; inside, the text cursor for a field that holds others. */
	protected void handleMouseMoved(MouseEvent e) {
		int handle = handleAt(e.getPoint());
		setCursor(Cursor.getPredefinedCursor(handle >= 0 ? CURSORS[handle] : isContainer() ? Cursor.TEXT_CURSOR
				: Cursor.MOVE_CURSOR));
	}

	protected void handleMouseClicked(int x, int y, MouseEvent e) {
		selectField(e);
	}

	protected void handleDoubleClick(MouseEvent e) {
		startEditing();
	}

	/** A right click selects the field; a kind with a menu shows it. */
	protected void showContextMenu(MouseEvent e) {
		selectField(e);
	}

	/**
	 * Makes the popup act on this field, which becomes the active one; the popup's first entries
	 * are the field's own, enabled unless the document is read-only.
	 */
	protected void attachMenu(JPopupMenu menu, int entries) {
		selectField(null);
		for (int i = 0; i < entries && i < menu.getComponentCount(); i++)
			menu.getComponent(i).setEnabled(!isLocked());
	}

	/** Edits the text of the element in place. */
	public void startEditing() {
		document.inputService.startEditing(this);
	}

	/** A typed character replaces the element's text, and the editing goes on in place. */
	public void handleKeyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (model instanceof Figure && !isLocked() && c >= ' ' && c != 127 && !e.isControlDown()) {
			Figure.setText((Figure) model, String.valueOf(c));
			document.inputService.startEditing(this);
		}
	}

	/** Delete and Backspace clear what is selected. */
	protected void handleKeyPressed(KeyEvent e) {
		if (!isLocked() && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE))
			clearSelectedContent();
	}

	/** The property goes to what is selected in the field: here the whole element. */
	public void setSelectedProperty(String name, Object value) {
		setProperty(name, value);
	}

	public void setSelectedStyle(String key, Object value) {
		setProperty(key, value);
	}

	/** The property of the cell that the field is: its element's. */
	public void setCellProperty(String name, Object value) {
		setProperty(name, value);
	}

	public String getSelectedText() {
		return model instanceof Figure ? model.toString() : "";
	}

	public void setSelectedText(String text) {
		if (model instanceof Figure)
			Figure.setText((Figure) model, text);
	}

	/** The editor that takes the place of one of this field's own as it changes kind; here none does. */
	public FieldInstance replaceEditor(FieldInstance oldEdit, String type) {
		return oldEdit;
	}

	/** Copies the element to the clipboard. */
	public void copySelection() {
		if (model instanceof Figure)
			ClipboardTransfer.copyToClipboard((Figure) model);
	}

	/** Pasted text becomes the element's text. */
	protected void pasteText(String content) {
		if (model instanceof Figure)
			Figure.setText((Figure) model, content);
	}

	/**
	 * Pastes what the clipboard or a drop holds at the point: a figure (pasteModel), else text
	 * (pasteText). A table that a copy wrapped in a plain figure (a table editor's selection) comes
	 * as that table.
	 */
	protected void pasteModel(Transferable t, Point at) {
		try {
			DataFlavor flavor = t.isDataFlavorSupported(TransferFlavors.figureFlavor) ? TransferFlavors.figureFlavor
					: t.isDataFlavorSupported(TransferFlavors.styledFigureFlavor) ? TransferFlavors.styledFigureFlavor : null;
			if (flavor != null) {
				DragData data = TransferUtil.parse((String) t.getTransferData(flavor));
				Element2 box = data.blocks.size() == 1 && ((Element2) data.blocks.get(0)).children.size() == 1
						? (Element2) ((Element2) data.blocks.get(0)).children.get(0) : null;
				if (box != null && box.getClass() == Figure.class && box.children.size() == 1
						&& ((Element2) box.children.get(0)).children.size() == 1
						&& ((Element2) box.children.get(0)).children.get(0) instanceof ElementBuilder)
					data.blocks.set(0, box.children.get(0));
				pasteModel(data, at);
			} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
				pasteText((String) t.getTransferData(DataFlavor.stringFlavor));
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}

	/** The data's paragraphs and figures become the element's content. */
	protected void pasteModel(DragData data, Point at) {
		model.children.clear();
		model.children.addAll(data.blocks);
		model.children.addAll(data.figures);
		model.setContext(context());
		relayout();
	}

	/** The element of the field dropped at the point goes into this field's element there. */
	public void dropComponent(FieldInstance comp, Point dropAt) {
		Figure fig = (Figure) comp.updateModel();
		fig.x = document.fromPixels(dropAt.x - HANDLE / 2);
		fig.y = document.fromPixels(dropAt.y - HANDLE / 2);
		fig.setContext(context());
		model.children.add(fig);
		relayout();
	}

	/** True when an entity is dropped onto the field of an entity. */
	protected boolean isFieldDropped(FieldInstance fld) {
		return fld instanceof EntityInstance && model instanceof EntityData;
	}

	/** The field of an entity shows the entity dropped on it from now on. */
	public void setModel(EntityData entity) {
		EntityData own = (EntityData) model;
		own.ref = entity.ref;
		own.entityId = entity.entityId;
		own.sourceText = entity.sourceText;
		own.dragData = entity.dragData;
		own.data = entity.data;
		repaint();
	}

	/** The frame of a box that the editor draws for it: corner marks of the margin's length. */
	protected void drawFrame(Graphics2D g, Rectangle r, int margin) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.LIGHT_GRAY);
		int w = r.width, h = r.height;
		int[][] marks = { { 0, 0, margin, 0 }, { 0, 0, 0, margin }, { w, 0, w - margin, 0 }, { w, 0, w, margin },
				{ 0, h, margin, h }, { 0, h, 0, h - margin }, { w, h, w - margin, h }, { w, h, w, h - margin } };
		for (int i = 0; i < marks.length; i++)
			g2.drawLine(marks[i][0], marks[i][1], marks[i][2], marks[i][3]);
		g2.dispose();
	}

	/** The kind and the name of the element, for debugging, at x, y. */
	protected void drawInfo(Graphics2D g, Element2 el, int x, int y, int fontSize) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.GRAY);
		g2.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, fontSize));
		g2.drawString(el.tag + (el.name == null || el.name.length() == 0 ? "" : " " + el.name), x, y + g2.getFontMetrics().getAscent());
		g2.dispose();
	}

	public void dragEnter(DropTargetDragEvent e) {
		dragActive = true;
		repaint();
	}

	public void dragOver(DropTargetDragEvent e) {
		e.acceptDrag(DnDConstants.ACTION_COPY);
	}

	public void dropActionChanged(DropTargetDragEvent e) {
		e.acceptDrag(e.getDropAction());
	}

	public void dragExit(DropTargetEvent e) {
		dragActive = false;
		repaint();
	}

	public void drop(DropTargetDropEvent e) {
		dragActive = false;
		e.acceptDrop(DnDConstants.ACTION_COPY);
		pasteModel(e.getTransferable(), e.getLocation());
		e.dropComplete(true);
		repaint();
	}

	/** A drag with Ctrl down takes a copy of the element out. */
	public void dragGestureRecognized(DragGestureEvent e) {
		if (model instanceof Figure && (e.getTriggerEvent().getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0)
			e.startDrag(DragSource.DefaultCopyDrop, new ClipboardTransfer((Figure) model, true));
	}
}
