package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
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
		g.setColor(fontColor == null ? Color.BLACK : fontColor);
		g.drawString(s, x, y);
	}
}
