package com.beldarex.doc;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;

/**
 * Text as a shape, for filling and stroking.
 */
public class TextOutlines
{
	/** The outline of the text with its baseline at y = 0. */
	public static Shape outline(String text, Font font)
	{
		FontRenderContext frc = new FontRenderContext(null, true, true);
		return font.createGlyphVector(frc, text).getOutline();
	}
}
