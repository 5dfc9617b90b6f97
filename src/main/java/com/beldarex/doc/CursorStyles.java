package com.beldarex.doc;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * The editor's own cursors: X, a cross of two lines with a gap at the hot spot, to choose a region
 * of the screen with (ScreenCapture).
 */
public class CursorStyles
{
	public static final Cursor X = createCross();

	private static Cursor createCross()
	{
		try
		{
			Toolkit tk = Toolkit.getDefaultToolkit();
			java.awt.Dimension size = tk.getBestCursorSize(32, 32);
			if (size.width < 16)
				return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			int c = size.width / 2;
			for (int i = 0; i < size.width; i++)
			{
				if (Math.abs(i - c) > 2)
				{
					img.setRGB(i, c, 0xffff0000);
					img.setRGB(c, i, 0xffff0000);
				}
			}
			return tk.createCustomCursor((Image) img, new Point(c, c), "x");
		}
		catch (Exception e)
		{
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}
	}
}
