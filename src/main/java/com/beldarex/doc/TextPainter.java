package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;

/**
 * Text painting helpers.
 */
public class TextPainter
{
	/** A solid line of width times scale, as underlines are drawn. */
	public static Stroke createStroke(int width, float scale)
	{
		return new BasicStroke(width * scale);
	}

	/** The outline of the text in the font, its baseline at y 0. */
	public static Shape render(String text, Font font)
	{
		return font.createGlyphVector(new FontRenderContext(null, true, true), text).getOutline();
	}
}
