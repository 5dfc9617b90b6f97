/*
 * Checks how PaintedBarRenderer picks colours. With no colours given and one series, each bar
 * takes a palette colour by its item; with a colour array and series mode, the colours follow the
 * series. The chart is rendered off-screen and measured by counting exact pixel colours.
 */
package com.report.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.jupiter.api.Test;

class PaintedBarRendererTest {

	/**
	 * Counts pixels exactly equal to c over the whole image.
	 */
	private static int count(BufferedImage img, Color c) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == c.getRGB())
					n++;
		return n;
	}

	@Test
	void barsOfOneSeriesTakeThePaletteByItem() {
		DefaultCategoryDataset data = new DefaultCategoryDataset();
		data.addValue(10, "sales", "Jan");
		data.addValue(20, "sales", "Feb");
		PaintedBarRenderer renderer = new PaintedBarRenderer(null, false);
		// Flat painting and no shadow leave each bar a single solid colour, so exact colour counts
		// work.
		renderer.setBarPainter(new StandardBarPainter());
		renderer.setShadowVisible(false);
		BufferedImage img = new JFreeChart(new CategoryPlot(data, new CategoryAxis(), new NumberAxis(), renderer))
				.createBufferedImage(300, 200);
		int first = count(img, (Color) ColorPalette.PAINTS[0]), second = count(img, (Color) ColorPalette.PAINTS[1]);
		// Jan takes PAINTS[0] and Feb takes PAINTS[1]; Feb's value is twice Jan's, so its bar
		// covers well over 1.5 times the pixels.
		assertTrue(first > 200 && second > 1.5 * first, first + " " + second);

		PaintedBarRenderer bySeries = new PaintedBarRenderer(new Color[] {Color.RED, Color.BLUE}, true);
		// The two colours repeat by series (row) index, whatever the column: row 3 gives index 3 %
		// 2 = 1, BLUE, and row 2 gives index 0, RED.
		assertEquals(Color.BLUE, bySeries.getItemPaint(3, 0));
		assertEquals(Color.RED, bySeries.getItemPaint(2, 1));
	}
}
