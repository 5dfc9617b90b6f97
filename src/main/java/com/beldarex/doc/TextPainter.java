package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;

/**
 * Text painting helpers.
 */
public class TextPainter
{
	/** Text is drawn with its baseline lowered by a fifth of the font size above 5. */
	public static boolean adjustBaseline;

	/** A solid line of width times scale, as underlines are drawn. */
	public static Stroke createStroke(int width, float scale)
	{
		return new BasicStroke(width * scale);
	}

	/** The outline of the text in the font, its baseline on y = 0. */
	public static Shape render(String text, Font font)
	{
		return font.createGlyphVector(new FontRenderContext(null, true, true), text).getOutline();
	}

	/**
	 * Paints in the colour, or in the image that backFill names (a data: URI, Base64 data, a path
	 * or a URL) tiled from the top left corner; no colour paints black.
	 */
	public static void applyPaint(Graphics2D g, DragData doc, Color color, String backFill)
	{
		BufferedImage image = backFill != null && backFill.length() > 0
				? ImageUtil.decodeImage(doc, backFill, Color.BLACK, color != null ? color : Color.WHITE, true) : null;
		if (image != null)
			g.setPaint(new TexturePaint(image, new Rectangle(0, 0, image.getWidth(), image.getHeight())));
		else
			g.setColor(color != null ? color : Color.BLACK);
	}

	/** Fills the shape as applyPaint paints. */
	public static void fill(Graphics2D g, DragData doc, Shape shape, Color color, String backFill)
	{
		applyPaint(g, doc, color, backFill);
		g.fill(shape);
	}
}
