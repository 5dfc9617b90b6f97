/*
 * Builds a shape from characters of the text attribute placed over a grid of points. PatternGrid
 * cell values decide which points get a glyph and how large it is.
 */
package com.beldarex.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Font;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.HashMap;

public class EleTextImg extends ExtEle {
	public Shape getShape() {
		String text = getAttribute("text");
		if (text.length() == 0)
			text = "\u25A0";
		Point[][] sites = PatternGrid.points(this.getWidth(), this.getHeight());
		int[][] cells = PatternGrid.cells(this.getAttribute("src"), this.getAttribute("drawType"), this.getWidth(), this
				.getHeight());
		GeneralPath appearance = new GeneralPath();
		if (cells == null || cells.length <= 0)
			return appearance;
		int i = 0;
		String fontName = this.getAttribute("fontName", XFont.defaultFontName);
		HashMap shapes = new HashMap();
		int threshold;
		AffineTransform trans = new AffineTransform();
		for (int row = 0; row < sites.length; row++)
			for (int col = 0; col < sites[row].length; col++) {
				// Point coordinates wrap modulo the size of the cell table.
				threshold = cells[sites[row][col].x % cells.length][sites[row][col].y % cells[0].length];
				if (threshold < 7) {
					// Thresholds 0 to 6 draw glyphs at sizes 10 down to 4, shifted by half the
					// threshold, and the characters cycle through the text. For example, threshold
					// 4 gives size 6 at (x-2, y+2).
					trans.setToTranslation(sites[row][col].x - 4 + threshold / 2f, sites[row][col].y + 4 - threshold / 2f);
					String str2 = String.valueOf(text.charAt(i++ % text.length())); // cycling
					String key = String.valueOf(str2) + ":" + (10 - threshold);
					// Glyph outlines are cached per character and size.
					if (!shapes.containsKey(key))
						shapes.put(key, TextPainter.render(str2, XFont.createFont(fontName, Font.PLAIN, 10 - threshold, str2)));
					appearance.append(trans.createTransformedShape((Shape) shapes.get(key)), false);
				}
			}
		return appearance;
	}
}
