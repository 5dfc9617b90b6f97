package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A positioned box: a rectangle with fill and border that holds paragraphs (BlockElement) and
 * floating figures. Its attributes are its public fields under the same names.
 */
public class Figure extends Element2 {
	public int x, y, width, height;

	/** normal, autosize, autowidth, autoheight or autoout */
	public String sizeMode;

	public Color fillColor, fillColor2, strokeColor, defaultColor;
	public BufferedImage fillImage;
	public double lineWidth;
	/** "0" is solid */
	public String dashStyle;
	/** top, right, bottom, left, then the two diagonals: "1" draws that side */
	public String borderSides;
	public int padding;
	public String align, vAlign, textFlow, renderMode, gradient, href, tooltip, caption, ratio, visible;
	public int rotation, index, row, col, rowSpan, colSpan, zIndex, arc;
	public int contentWidth, contentHeight;
	public Object cache;
	public String group;
	/** an image filter over the figure (ImageUtil.FILTERS), what it covers (all, shape, content), its strength */
	public String filter, filterTarget, filterParam;
	/** the turn of the shape alone, in degrees; the content stays upright */
	public int shapeRotation;

	public Figure(DragData dragData) {
		super(dragData);
	}

	public Figure(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "rect";
		sizeMode = "normal";
		width = 96;
		height = 48;
		strokeColor = Color.BLACK;
		lineWidth = 1;
		dashStyle = "0";
		borderSides = "11110000";
		align = "left";
		vAlign = "top";
		textFlow = "";
		renderMode = "";
		gradient = "";
		href = "";
		tooltip = "";
		caption = "";
		ratio = "";
		visible = "true";
		group = "";
		filter = "";
		filterTarget = "all";
		filterParam = "";
		rowSpan = 1;
		colSpan = 1;
	}

	protected Element2 createInstance(DragData dragData) {
		return new Figure(dragData, getAttributes());
	}

	public Object clone() {
		return new Figure(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		x = MapUtil.getInt(map, "x", x);
		y = MapUtil.getInt(map, "y", y);
		width = MapUtil.getInt(map, "width", width);
		height = MapUtil.getInt(map, "height", height);
		sizeMode = MapUtil.getString(map, "sizeMode", sizeMode);
		fillColor = getColor(map, "fillColor", fillColor);
		fillColor2 = getColor(map, "fillColor2", fillColor2);
		strokeColor = getColor(map, "strokeColor", strokeColor);
		defaultColor = getColor(map, "defaultColor", defaultColor);
		lineWidth = MapUtil.getDouble(map, "lineWidth", lineWidth);
		dashStyle = MapUtil.getString(map, "dashStyle", dashStyle);
		borderSides = MapUtil.getString(map, "borderSides", borderSides);
		padding = MapUtil.getInt(map, "padding", padding);
		align = MapUtil.getString(map, "align", align);
		vAlign = MapUtil.getString(map, "vAlign", vAlign);
		textFlow = MapUtil.getString(map, "textFlow", textFlow);
		renderMode = MapUtil.getString(map, "renderMode", renderMode);
		gradient = MapUtil.getString(map, "gradient", gradient);
		href = MapUtil.getString(map, "href", href);
		tooltip = MapUtil.getString(map, "tooltip", tooltip);
		caption = MapUtil.getString(map, "caption", caption);
		ratio = MapUtil.getString(map, "ratio", ratio);
		visible = MapUtil.getString(map, "visible", visible);
		group = MapUtil.getString(map, "group", group);
		rotation = MapUtil.getInt(map, "rotation", rotation);
		index = MapUtil.getInt(map, "index", index);
		row = MapUtil.getInt(map, "row", row);
		col = MapUtil.getInt(map, "col", col);
		rowSpan = MapUtil.getInt(map, "rowSpan", rowSpan);
		colSpan = MapUtil.getInt(map, "colSpan", colSpan);
		zIndex = MapUtil.getInt(map, "zIndex", zIndex);
		arc = MapUtil.getInt(map, "arc", arc);
		filter = MapUtil.getString(map, "filter", filter);
		filterTarget = MapUtil.getString(map, "filterTarget", filterTarget);
		filterParam = MapUtil.getString(map, "filterParam", filterParam);
		shapeRotation = MapUtil.getInt(map, "shapeRotation", shapeRotation);
	}

	/**
	 * The raw attributes come last, so a templated value such as "${w}" replaces the field's value.
	 */
	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("x", String.valueOf(x));
		map.put("y", String.valueOf(y));
		map.put("width", String.valueOf(width));
		map.put("height", String.valueOf(height));
		map.put("sizeMode", sizeMode);
		map.put("fillColor", toText(fillColor));
		map.put("fillColor2", toText(fillColor2));
		map.put("strokeColor", toText(strokeColor));
		map.put("defaultColor", toText(defaultColor));
		map.put("lineWidth", toText(lineWidth));
		map.put("dashStyle", dashStyle);
		map.put("borderSides", borderSides);
		map.put("padding", String.valueOf(padding));
		map.put("align", align);
		map.put("vAlign", vAlign);
		map.put("textFlow", textFlow);
		map.put("renderMode", renderMode);
		map.put("gradient", gradient);
		map.put("href", href);
		map.put("tooltip", tooltip);
		map.put("caption", caption);
		map.put("ratio", ratio);
		map.put("visible", visible);
		map.put("group", group);
		map.put("rotation", String.valueOf(rotation));
		map.put("index", String.valueOf(index));
		map.put("row", String.valueOf(row));
		map.put("col", String.valueOf(col));
		map.put("rowSpan", String.valueOf(rowSpan));
		map.put("colSpan", String.valueOf(colSpan));
		map.put("zIndex", String.valueOf(zIndex));
		map.put("arc", String.valueOf(arc));
		map.put("filter", filter);
		map.put("filterTarget", filterTarget);
		map.put("filterParam", filterParam);
		map.put("shapeRotation", String.valueOf(shapeRotation));
		map.putAll(attributes);
		return map;
	}

	/** A colour attribute: "" means none, so the default is kept only when the key is absent. */
	static Color getColor(HashMap map, String key, Color def) {
		if (!map.containsKey(key))
			return def;
		String s = MapUtil.getString(map, key, "");
		return s.length() == 0 ? null : ColorUtil.parseColor(s, def);
	}

	static String toText(Color c) {
		return c == null ? "" : ColorUtil.toHex(c, c.getAlpha() != 255);
	}

	/** 1.0 is written as "1", 1.5 as "1.5". */
	static String toText(double d) {
		return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
	}

	/**
	 * The properties of a new figure as the editor's toolbar names them (the place as left and top,
	 * the line's colour as color, its sides as line): what clearing a style goes back to.
	 */
	public HashMap defaultProperties() {
		HashMap map = new Figure(context).getAttributes();
		map.put("left", map.remove("x"));
		map.put("top", map.remove("y"));
		map.put("color", map.remove("strokeColor"));
		map.put("line", map.remove("borderSides"));
		return map;
	}

	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	public void setBounds(Rectangle r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	public Point getBoxSize() {
		return new Point(width, height);
	}

	/**
	 * The extent of the content: the floating figures' far edges, and the paragraphs stacked below
	 * each other at their measured line heights, plus the padding on both sides.
	 */
	public Point getContentSize() {
		int w = 0, h = 0, flow = 0;
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof Figure) {
				Figure f = (Figure) child;
				w = Math.max(w, f.x + f.width);
				h = Math.max(h, f.y + f.height);
			} else if (child instanceof BlockElement) {
				Point p = ((BlockElement) child).measure();
				w = Math.max(w, p.x);
				flow += p.y;
			}
		}
		return new Point(w + padding * 2, Math.max(h, flow) + padding * 2);
	}

	/** Sizes the box to its content, as far as sizeMode allows. */
	public void relayout() {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Figure)
				((Figure) children.get(i)).relayout();
		}
		if (sizeMode.equals("normal") || sizeMode.equals("autoout"))
			return;
		Point p = getContentSize();
		if (sizeMode.equals("autosize") || sizeMode.equals("autowidth"))
			width = p.x;
		if (sizeMode.equals("autosize") || sizeMode.equals("autoheight"))
			height = p.y;
	}

	/** Moves a child of this figure into the coordinates that this figure is in. */
	public void relocate(Figure child) {
		child.x += x;
		child.y += y;
	}

	public static void arrange(Figure fig) {
		fig.relayout();
	}

	public Shape getShape() {
		if (arc > 0)
			return new RoundRectangle2D.Double(0, 0, width, height, arc, arc);
		return new Rectangle2D.Double(0, 0, width, height);
	}

	public int getPadding() {
		return padding;
	}

	public ArrayList getParagraphs() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof BlockElement)
				list.add(children.get(i));
		return list;
	}

	public ArrayList getFloatings() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof Figure)
				list.add(children.get(i));
		return list;
	}

	public static boolean hasParagraphs(Figure fig) {
		return fig.getParagraphs().size() > 0;
	}

	/** A figure without children and without fill is empty. */
	public static boolean isEmpty(Figure fig) {
		return fig.children.size() == 0 && fig.fillColor == null && fig.fillImage == null;
	}

	/** A box that holds nothing but one image. */
	public static boolean isDirectImage(Figure fig) {
		return fig.children.size() == 1 && fig.children.get(0) instanceof ImageElement;
	}

	/** Replaces the content by one paragraph holding the text. */
	public static void setText(Figure fig, String text) {
		fig.children.clear();
		BlockElement block = new BlockElement(fig.context);
		block.createText().setText(text);
		fig.children.add(block);
	}

	public static BufferedImage toImage(Figure fig) {
		BufferedImage image = new BufferedImage(Math.max(fig.width, 1), Math.max(fig.height, 1),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(-fig.x, -fig.y);
		fig.paint(g);
		g.dispose();
		return image;
	}

	/** The figure's text, as a table cell gives it: its paragraphs' lines. */
	public String toString() {
		return Base64Codec.trimTrailing(TextExporter.toText(this));
	}

	/** Makes the figure ready to be copied: what it refers to loaded, and sized to its content. */
	public void prepareCopy() {
		load();
		relayout();
	}

	/** Loads what the figure refers to, such as an image; a plain box has nothing to load. */
	public void load() {
	}

	public void setProperty(String key, String value) {
		setAttribute(key, value);
	}

	public String getProperty(String key) {
		Object v = getAttributes().get(key);
		return v == null ? "" : v.toString();
	}

	/**
	 * Paints at the figure's position: fill and border (paintSelf), the content (paintField), then
	 * the child figures (paintChildren), in the figure's own coordinates.
	 */
	public void paint(Graphics2D g) {
		if (visible.equals("false"))
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		if (rotation != 0)
			g2.rotate(Math.toRadians(rotation), width / 2d, height / 2d);
		Shape shape = getShape();
		if (filter.length() > 0)
			paintFiltered(g2, shape);
		else {
			paintSelf(g2);
			paintField(g2, shape);
			paintChildren(g2);
		}
		g2.dispose();
	}

	protected void paintSelf(Graphics2D g) {
		Shape shape = getShape();
		if (shapeRotation != 0) {
			g = (Graphics2D) g.create();
			g.rotate(Math.toRadians(shapeRotation), width / 2d, height / 2d);
		}
		if (fillImage != null)
			g.drawImage(fillImage, 0, 0, width, height, null);
		else if (fillColor != null) {
			g.setPaint(getFillPaint());
			g.fill(shape);
		}
		if (strokeColor != null && lineWidth > 0) {
			g.setColor(strokeColor);
			g.setStroke(new BasicStroke((float) lineWidth));
			if (arc > 0 || (borderSides.startsWith("1111") && borderSides.indexOf('1', 4) < 0))
				drawLine(g, shape);
			else {
				int[][] sides = { { 0, 0, width, 0 }, { width, 0, width, height }, { 0, height, width, height },
						{ 0, 0, 0, height }, { 0, 0, width, height }, { 0, height, width, 0 } };
				for (int i = 0; i < sides.length && i < borderSides.length(); i++)
					if (borderSides.charAt(i) == '1')
						drawLine(g, new java.awt.geom.Line2D.Float(sides[i][0], sides[i][1], sides[i][2], sides[i][3]));
			}
		}
		if (shapeRotation != 0)
			g.dispose();
	}

	// the fill's gradient, the line's style and the filter (editor-panels)

	/**
	 * The fill: the fill colour; a gradient swatch (1 to 20, GradientFactory's kind and direction)
	 * from it to the second fill colour, or white; a percentage the fill colour that transparent.
	 */
	public java.awt.Paint getFillPaint() {
		if (gradient.endsWith("%")) {
			int alpha = com.alvotec.util.RowConverter.toInt(gradient.substring(0, gradient.length() - 1), 100);
			alpha = Math.max(0, Math.min(100, alpha)) * fillColor.getAlpha() / 100;
			return new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), alpha);
		}
		int n = com.alvotec.util.RowConverter.toInt(gradient, 0);
		if (n < 1 || n > 20)
			return fillColor;
		return GradientFactory.createGradient(new Rectangle(0, 0, width, height), (n - 1) / 4, (n - 1) % 4, fillColor,
				fillColor2 != null ? fillColor2 : Color.WHITE);
	}

	/**
	 * Draws a line of the border in the line style (dashStyle): a dash list ("5,2", in line widths),
	 * "d1" to "d4" double lines, "g1" to "g4" gradients, "s1" to "s4" shadows towards a corner,
	 * "@" and a text laid along it, "~" and path data laid along it; "0" or "" is solid.
	 */
	protected void drawLine(Graphics2D g, Shape line) {
		String style = dashStyle == null ? "" : dashStyle;
		float w = (float) lineWidth;
		int n = style.length() == 2 ? style.charAt(1) - '0' : 0;
		if (style.startsWith("@") && style.length() > 1)
			g.fill(StrokeFactory.createStroke(style.substring(1), XFont.createFont(XFont.defaultFontName, java.awt.Font.PLAIN,
					Math.max(8f, w * 8)), false, true).createStrokedShape(line));
		else if (style.startsWith("~") && style.length() > 1)
			g.fill(StrokeFactory.createPathStroke(CharLayout.toShape(style.substring(1)), w * 2).createStrokedShape(line));
		else if (style.startsWith("d") && n >= 1 && n <= 4) {
			float t = n == 2 ? 2 : n == 1 ? 1 : 1.5f;
			java.awt.geom.Area a = new java.awt.geom.Area(new BasicStroke(w * (2 * t + 1)).createStrokedShape(line));
			a.subtract(new java.awt.geom.Area(new BasicStroke(w).createStrokedShape(line)));
			g.fill(a);
		} else if (style.startsWith("g") && n >= 1 && n <= 4) {
			g.setPaint(GradientFactory.createGradient(new Rectangle(0, 0, width, height), 1, n - 1, strokeColor,
					fillColor2 != null ? fillColor2 : Color.WHITE));
			g.draw(line);
		} else if (style.startsWith("s") && n >= 1 && n <= 4) {
			float d = Math.max(2, w * 2);
			Graphics2D sg = (Graphics2D) g.create();
			sg.setColor(Color.GRAY);
			sg.translate(n % 2 == 1 ? -d : d, n <= 2 ? -d : d);
			sg.draw(line);
			sg.dispose();
			g.draw(line);
		} else {
			String[] parts = style.split(",");
			float[] dash = new float[parts.length];
			boolean any = false;
			for (int i = 0; i < parts.length; i++) {
				dash[i] = Math.max(0, com.alvotec.util.RowConverter.toInt(parts[i].trim(), 0)) * w;
				any |= dash[i] > 0;
			}
			if (any && !style.equals("0"))
				g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0));
			g.draw(line);
		}
	}

	/**
	 * Paints the figure through its filter: what the filter covers is painted into an image, which
	 * the filter changes, and drawn in its place.
	 */
	private void paintFiltered(Graphics2D g, Shape shape) {
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = img.createGraphics();
		ig.setRenderingHints(g.getRenderingHints());
		boolean shapeOnly = filterTarget.equals("shape"), contentOnly = filterTarget.equals("content");
		if (contentOnly)
			paintSelf(g);
		else
			paintSelf(ig);
		if (!shapeOnly) {
			paintField(ig, shape);
			paintChildren(ig);
		}
		ig.dispose();
		g.drawImage(ImageUtil.applyFilter(img, filter, filterParam), 0, 0, null);
		if (shapeOnly) {
			paintField(g, shape);
			paintChildren(g);
		}
	}

	/** Paints the paragraphs one below the other, inside the padding. */
	protected void paintField(Graphics2D g, Shape clip) {
		int top = padding;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof BlockElement) {
				BlockElement block = (BlockElement) children.get(i);
				top += block.paint(g, padding, top, width - padding * 2);
			}
		}
	}

	protected void paintChildren(Graphics2D g) {
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof Figure)
				((Figure) children.get(i)).paint(g);
	}

	/** Clips the graphics to the figure's outline; gives the clip it had, for restoreClip. */
	public Shape outline(Graphics2D g) {
		Shape clip = g.getClip();
		g.clip(getShape());
		return clip;
	}

	public void restoreClip(Graphics2D g, Shape clip) {
		g.setClip(clip);
	}
}
