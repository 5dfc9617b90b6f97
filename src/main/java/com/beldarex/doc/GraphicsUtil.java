package com.beldarex.doc;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Text and message painting for the extension elements.
 */
public class GraphicsUtil
{
	/** text is drawn antialiased; the applets turn it off */
	public static boolean antialias = true;

	/** Draws the text with its baseline at (x, y), antialiased when antialias is set. */
	public static void drawString(Graphics2D g, String text, int x, int y)
	{
		if (antialias)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.drawString(text, x, y);
	}

	/** Gives back the text rendering that drawString changed. */
	public static void restoreGraphics(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
	}

	/** Draws the text's lines from the top left corner down, in the current font and colour. */
	public static void drawText(Graphics2D g, String text)
	{
		FontMetrics fm = g.getFontMetrics();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++)
			drawString(g, lines[i], 0, fm.getAscent() + i * fm.getHeight());
	}

	/** Draws a message in red from the top left corner. */
	public static void drawMessage(Graphics2D g, String message)
	{
		Color c = g.getColor();
		g.setColor(Color.RED);
		drawText(g, message == null ? "" : message);
		g.setColor(c);
	}

	/** Draws the error in place of what failed to paint. */
	public static void drawError(Graphics2D g, Throwable e)
	{
		drawMessage(g, e.toString());
	}
}
