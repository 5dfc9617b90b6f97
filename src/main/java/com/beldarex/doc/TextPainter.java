package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Stroke;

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
}
