package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * A run of text with one style. Its text is the attribute "text", which xdoc writes as the
 * element's content.
 */
public class TextAttributeCollector extends Element2 {
	public String text;
	public String fontName;
	public int fontSize;
	public Color fontColor, backColor, underlineColor, fillColor;
	public boolean bold, italic, strike, shadow, emphasis;
	/** a line above, the letters' outline behind them, hollow letters, a circle or a box round each letter */
	public boolean aboveline, outline, blank, circle, rectangle;
	/** the background as an image or pattern ("$name", "#$name") that TextPainter fills with */
	public String backFill;
	public String styleName;
	/** a format held back while the text holds a placeholder; applied once the text is filled in */
	public String deferredFormat;
	/** style expressions by name, rewritten when a name they refer to changes (TextRun.replaceInStyles) */
	public HashMap styles = new HashMap();
	/** 0 none, n is the line width */
	public int underline;
	/** top, center or bottom: superscript is top */
	public String vAlign;
	public String href, tooltip, format, dataUri;
	public double letterSpacing;

	public TextAttributeCollector(DragData dragData) {
		super(dragData);
	}

	public TextAttributeCollector(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "text";
		text = "";
		fontName = XFont.defaultFontName;
		fontSize = XFont.defaultFontSize;
		fontColor = Color.BLACK;
		vAlign = "";
		href = "";
		tooltip = "";
		format = "";
		dataUri = "";
		backFill = "";
		styleName = "";
		deferredFormat = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new TextAttributeCollector(dragData, getAttributes());
	}

	public Object clone() {
		return new TextAttributeCollector(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		text = MapUtil.getString(map, "text", text);
		fontName = MapUtil.getString(map, "fontName", fontName);
		fontSize = MapUtil.getInt(map, "fontSize", fontSize);
		fontColor = Figure.getColor(map, "fontColor", fontColor);
		backColor = Figure.getColor(map, "backColor", backColor);
		underlineColor = Figure.getColor(map, "underlineColor", underlineColor);
		fillColor = Figure.getColor(map, "fillColor", fillColor);
		bold = MapUtil.getBoolean(map, "bold", bold);
		italic = MapUtil.getBoolean(map, "italic", italic);
		strike = MapUtil.getBoolean(map, "strike", strike);
		shadow = MapUtil.getBoolean(map, "shadow", shadow);
		emphasis = MapUtil.getBoolean(map, "emphasis", emphasis);
		underline = MapUtil.getInt(map, "underline", underline);
		vAlign = MapUtil.getString(map, "vAlign", vAlign);
		href = MapUtil.getString(map, "href", href);
		tooltip = MapUtil.getString(map, "tooltip", tooltip);
		format = MapUtil.getString(map, "format", format);
		dataUri = MapUtil.getString(map, "dataUri", dataUri);
		letterSpacing = MapUtil.getDouble(map, "letterSpacing", letterSpacing);
		aboveline = MapUtil.getBoolean(map, "aboveline", aboveline);
		outline = MapUtil.getBoolean(map, "outline", outline);
		blank = MapUtil.getBoolean(map, "blank", blank);
		circle = MapUtil.getBoolean(map, "circle", circle);
		rectangle = MapUtil.getBoolean(map, "rectangle", rectangle);
		backFill = MapUtil.getString(map, "backFill", backFill);
		styleName = MapUtil.getString(map, "styleName", styleName);
		deferredFormat = MapUtil.getString(map, "deferredFormat", deferredFormat);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("text", text);
		map.put("fontName", fontName);
		map.put("fontSize", String.valueOf(fontSize));
		map.put("fontColor", Figure.toText(fontColor));
		map.put("backColor", Figure.toText(backColor));
		map.put("underlineColor", Figure.toText(underlineColor));
		map.put("fillColor", Figure.toText(fillColor));
		map.put("bold", String.valueOf(bold));
		map.put("italic", String.valueOf(italic));
		map.put("strike", String.valueOf(strike));
		map.put("shadow", String.valueOf(shadow));
		map.put("emphasis", String.valueOf(emphasis));
		map.put("underline", String.valueOf(underline));
		map.put("vAlign", vAlign);
		map.put("href", href);
		map.put("tooltip", tooltip);
		map.put("format", format);
		map.put("dataUri", dataUri);
		map.put("letterSpacing", Figure.toText(letterSpacing));
		map.put("aboveline", String.valueOf(aboveline));
		map.put("outline", String.valueOf(outline));
		map.put("blank", String.valueOf(blank));
		map.put("circle", String.valueOf(circle));
		map.put("rectangle", String.valueOf(rectangle));
		map.put("backFill", backFill);
		map.put("styleName", styleName);
		map.put("deferredFormat", deferredFormat);
		map.putAll(attributes);
		return map;
	}

	public void setText(String s) {
		text = s;
	}

	public String getText() {
		return text;
	}

	/** The text as shown: page fields such as $[page] are filled in for the page being drawn. */
	public String getDisplayText() {
		if (text.indexOf("$[") >= 0 && context != null && context.pageCount > 0)
			return DocTemplate.expandPageFields(text, context);
		return text;
	}

	public Font createFont() {
		Map attrs = new HashMap();
		if (underline > 0)
			attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		if (strike)
			attrs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		Font font = XFont.createFont(fontName, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), fontSize);
		return attrs.isEmpty() ? font : font.deriveFont(attrs);
	}

	public void drawString(Graphics2D g, String s, int x, int y) {
		if (backColor != null) {
			g.setColor(backColor);
			java.awt.FontMetrics fm = g.getFontMetrics();
			g.fillRect(x, y - fm.getAscent(), fm.stringWidth(s), fm.getHeight());
		}
		if (shadow) {
			g.setColor(Color.GRAY);
			g.drawString(s, x + 1, y + 1);
		}
		if (aboveline) {
			g.setColor(fontColor == null ? Color.BLACK : fontColor);
			g.setStroke(new BasicStroke(getLineWidth()));
			int top = y - g.getFontMetrics().getAscent();
			g.drawLine(x, top, x + g.getFontMetrics().stringWidth(s), top);
		}
		if (outline || blank || circle || rectangle || emphasis) {
			new TextRun(null, this).drawText(g, s, x, y, false);
			return;
		}
		g.setColor(fontColor == null ? Color.BLACK : fontColor);
		g.drawString(s, x, y);
	}

	// the measures of the run's effects, as TextRun paints them (editor-panels)

	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/**
	 * The bounds of the text in the font, a tab as its spaces; y is minus the ascent.
	 */
	public Rectangle2D getStringBounds(Font font, String text) {
		if (text.indexOf('\t') >= 0)
			text = text.replace("\t", getTabSpaces(font));
		return font.getStringBounds(text, FRC);
	}

	/**
	 * What a tab is drawn as: four spaces.
	 */
	public static String getTabSpaces(Font font) {
		return "    ";
	}

	/**
	 * The outline of the letters with the baseline at x, y; vertical puts each letter below the
	 * one before.
	 */
	public Shape getTextOutline(String text, Font font, int x, int y, boolean vertical) {
		if (!vertical)
			return font.createGlyphVector(FRC, text).getOutline(x, y);
		GeneralPath path = new GeneralPath();
		float top = y;
		for (int i = 0; i < text.length(); i++) {
			path.append(font.createGlyphVector(FRC, text.substring(i, i + 1)).getOutline(x, top), false);
			top += font.getSize2D();
		}
		return path;
	}

	/**
	 * The width of the lines drawn with the text (through, above, round the letters): a sixteenth of
	 * the font size, at least 1.
	 */
	public float getLineWidth() {
		return Math.max(1, fontSize / 16f);
	}

	/**
	 * How far the shadow lies below and right of the letters: a twelfth of the font size, at least
	 * 1.
	 */
	public int getShadowOffset() {
		return Math.max(1, fontSize / 12);
	}

	/**
	 * The pen of hollow letters: a twenty-fourth of the font size, at least half a pixel.
	 */
	public float getBlankStrokeWidth() {
		return Math.max(0.5f, fontSize / 24f);
	}

	/**
	 * The underline's pen at the scale: as wide as underline says, at least the line width.
	 */
	public Stroke getUnderlineStroke(double scale) {
		return new BasicStroke((float) (scale * Math.max(underline, getLineWidth())));
	}
}
