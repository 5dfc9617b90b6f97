package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * Fixed text drawn as large as the box allows, centred, in the font named by title. The fill
 * colour fills the letters, black when there is none; the box itself is not filled.
 */
public class StaticTextElement extends Figure {
	public String content;
	/** the font name */
	public String title;

	public StaticTextElement(DragData dragData) {
		super(dragData);
	}

	public StaticTextElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "stext";
		content = "";
		title = XFont.defaultFontName;
	}

	protected Element2 createInstance(DragData dragData) {
		return new StaticTextElement(dragData, getAttributes());
	}

	public Object clone() {
		return new StaticTextElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		content = MapUtil.getString(map, "content", content);
		title = MapUtil.getString(map, "title", title);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("content", content);
		map.put("title", title);
		map.putAll(attributes);
		return map;
	}

	protected void paintField(Graphics2D g, Shape clip) {
		if (content.length() == 0)
			return;
		int w = width - padding * 2, h = height - padding * 2;
		Font font = XFont.createFont(title, Font.PLAIN, Math.max(h, 1), content);
		FontMetrics fm = g.getFontMetrics(font);
		// shrink until the text fits the width
		float size = font.getSize2D() * Math.min(1f, (float) w / Math.max(fm.stringWidth(content), 1));
		font = font.deriveFont(Math.max(size, 1f));
		fm = g.getFontMetrics(font);
		g.setFont(font);
		g.setColor(fillColor != null ? fillColor : Color.BLACK);
		g.drawString(content, padding + (w - fm.stringWidth(content)) / 2, padding + (h - fm.getHeight()) / 2 + fm.getAscent());
	}

	/** The border only: the fill colour is the letters'. */
	protected void paintSelf(Graphics2D g) {
		Color fill = fillColor;
		fillColor = null;
		try {
			super.paintSelf(g);
		} finally {
			fillColor = fill;
		}
	}

	/** The text alone on white, at the figure's size. */
	public BufferedImage renderImage() {
		BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		paintField(g, getShape());
		g.dispose();
		return image;
	}
}
