package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * An element of the document on the page canvas (DocPane): a clear component over the element's
 * area. A click selects it and shows its eight handles; dragging it moves it, dragging a handle
 * resizes it, and the new place is written to the element when the mouse is released. The kinds
 * of fields extend it.
 */
public class FieldInstance extends JComponent implements DocItem {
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
	 * The field of the kind that shows the element: an input, an image, a dictionary list, an if
	 * block, a chart's or cross table's source, a page set, a table cell, a group, an extension
	 * block, a path, a line, an ellipse, a shape, a box, or a figure that holds text. Another
	 * element gets a plain field.
	 */
	public static FieldInstance create(Document2 editor, Object model) {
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
}
