package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A paragraph. Its children are text runs (TextAttributeCollector) and inline figures.
 */
public class BlockElement extends Element2 {
	/** left, center, right or distribute */
	public String align;
	public Color backColor;
	/** 0 for body text, 1 and up for headings */
	public int headingLevel;
	/** 4 is plain text */
	public int styleType;
	public int leftIndent, rightIndent, lineSpacing;
	/** the first line is indented by this many characters */
	public int firstIndent;
	public boolean pageBreak;
	public String bullet, flowSpec;

	public BlockElement(DragData dragData) {
		super(dragData);
	}

	public BlockElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "para";
		align = "left";
		bullet = "";
		flowSpec = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new BlockElement(dragData, getAttributes());
	}

	public Object clone() {
		return new BlockElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		align = MapUtil.getString(map, "align", align);
		backColor = Figure.getColor(map, "backColor", backColor);
		headingLevel = MapUtil.getInt(map, "headingLevel", headingLevel);
		styleType = MapUtil.getInt(map, "styleType", styleType);
		leftIndent = MapUtil.getInt(map, "leftIndent", leftIndent);
		rightIndent = MapUtil.getInt(map, "rightIndent", rightIndent);
		lineSpacing = MapUtil.getInt(map, "lineSpacing", lineSpacing);
		firstIndent = MapUtil.getInt(map, "firstIndent", firstIndent);
		pageBreak = MapUtil.getBoolean(map, "pageBreak", pageBreak);
		bullet = MapUtil.getString(map, "bullet", bullet);
		flowSpec = MapUtil.getString(map, "flowSpec", flowSpec);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.putAll(getStyle());
		map.putAll(attributes);
		return map;
	}

	/** The paragraph's format without its name, for a new paragraph that looks the same. */
	public HashMap getStyle() {
		HashMap map = new HashMap();
		map.put("align", align);
		map.put("backColor", Figure.toText(backColor));
		map.put("headingLevel", String.valueOf(headingLevel));
		map.put("styleType", String.valueOf(styleType));
		map.put("leftIndent", String.valueOf(leftIndent));
		map.put("rightIndent", String.valueOf(rightIndent));
		map.put("lineSpacing", String.valueOf(lineSpacing));
		map.put("firstIndent", String.valueOf(firstIndent));
		map.put("pageBreak", String.valueOf(pageBreak));
		map.put("bullet", bullet);
		map.put("flowSpec", flowSpec);
		return map;
	}

	/** Appends a new, empty text run. */
	public TextAttributeCollector createText() {
		TextAttributeCollector text = new TextAttributeCollector(context);
		children.add(text);
		return text;
	}

	/** The first text run, made when the paragraph has none. */
	public TextAttributeCollector getTextElement() {
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof TextAttributeCollector)
				return (TextAttributeCollector) children.get(i);
		return createText();
	}

	public boolean hasFirstLineIndent() {
		return firstIndent > 0;
	}

	/** The bullet as a run styled like the first run, or null without a bullet. */
	public ArrayList getBulletRuns() {
		if (bullet.length() == 0)
			return null;
		ArrayList list = new ArrayList();
		TextAttributeCollector run = children.size() > 0 && children.get(0) instanceof TextAttributeCollector
				? (TextAttributeCollector) ((TextAttributeCollector) children.get(0)).clone()
				: new TextAttributeCollector(context);
		run.text = bullet + " ";
		list.add(run);
		return list;
	}

	/** The runs and inline figures, in order. */
	public ArrayList flowItems() {
		return new ArrayList(children);
	}

	/** Width and height of the paragraph written on one line. */
	public Point measure() {
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Point p = measure(g);
		g.dispose();
		return p;
	}

	private Point measure(Graphics2D g) {
		int w = leftIndent + rightIndent, h = 0;
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof TextAttributeCollector) {
				TextAttributeCollector run = (TextAttributeCollector) child;
				FontMetrics fm = g.getFontMetrics(run.createFont());
				w += fm.stringWidth(run.getDisplayText());
				h = Math.max(h, fm.getHeight());
			} else if (child instanceof Figure) {
				w += ((Figure) child).width;
				h = Math.max(h, ((Figure) child).height);
			}
		}
		if (h == 0)
			h = g.getFontMetrics(new Font(XFont.defaultFontName, Font.PLAIN, XFont.defaultFontSize)).getHeight();
		return new Point(w, h + lineSpacing);
	}

	/**
	 * Paints the paragraph broken into lines at (left, top) within width, and returns its height.
	 */
	public int paint(Graphics2D g, int left, int top, int width) {
		return DocPreparer.paintBlock(g, this, left, top, width);
	}

	/** The paragraph's text. */
	public String toString() {
		String s = TextExporter.toText(this);
		return s.endsWith(System.lineSeparator()) ? s.substring(0, s.length() - System.lineSeparator().length()) : s;
	}
}
