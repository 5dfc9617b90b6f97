/*
 * Paints a word cloud and a chart into off-screen images and judges them by counting pixels of
 * exact colours. The word cloud is checked twice: on its layout shapes before painting and on the
 * painted image. The chart panel gets its data through an overridden getData, and the image of its
 * icon is inspected.
 */
package com.report.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

/** Jobs 6 and 8, painted into images. */
class CloudAndChartTest {

	/**
	 * Counts pixels exactly equal to c in columns x0 to x1 - 1, over the full height.
	 */
	private static int count(BufferedImage img, int x0, int x1, Color c) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == c.getRGB())
					n++;
		return n;
	}

	@Test
	void wordCloudSizesTheWordsOfARowSetByTheirCounts() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("WORD"));
		fields.add(new Field("N", Types.INTEGER));
		RowSet rs = new RowSet(fields);
		// The word with count 0 and the empty word are expected to be left out of the cloud.
		Object[][] rows = { { "big", 9 }, { "small", 1 }, { "none", 0 }, { "", 5 } };
		for (Object[] r : rows) {
			Row row = rs.add();
			row.set("WORD", r[0]);
			row.set("N", r[1]);
		}
		// The label pattern fills {0} with the word and {1} with its count, while {2} stays in the
		// text as written, so the keys below read "big: 9 {2}".
		WordCloud cloud = WordCloud.createCloud(rs, "SansSerif", 14, null, "{0}: {1} {2}", "");
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		HashMap<String, Rectangle> shapes = new HashMap<>();
		HashMap<String, java.awt.geom.Area> areas = new HashMap<>();
		for (Object o : cloud.getTextShapes(g, "")) { // the layout's own size, before paint scales it
			shapes.put(((LabeledShape) o).text, ((LabeledShape) o).shape.getBounds());
			areas.put(((LabeledShape) o).text, new java.awt.geom.Area(((LabeledShape) o).shape));
		}
		assertEquals(2, shapes.size(), shapes.toString());
		Rectangle big = shapes.get("big: 9 {2}"), small = shapes.get("small: 1 {2}");
		// A count of 9 against 1 must give big more than four times the bounding area of small.
		assertTrue(big.width * big.height > 4 * small.width * small.height, shapes.toString());
		java.awt.geom.Area overlap = areas.get("big: 9 {2}");
		overlap.intersect(areas.get("small: 1 {2}"));
		assertTrue(overlap.isEmpty(), "the words don't overlap");
		cloud.paint(g, 200, 100);
		// Both words are painted, in the palette's first two colours.
		assertTrue(count(img, 0, 200, (Color) ColorPalette.PAINTS[0]) > 100);
		assertTrue(count(img, 0, 200, (Color) ColorPalette.PAINTS[1]) > 5);
	}

	@Test
	void chartPanelPaintsItsDataAsBars() {
		AbstractChartPanel panel = new AbstractChartPanel() {
			public List getData() {
				// The first line names the columns, and each further line gives one category with
				// its value.
				return Arrays.asList("month,sales", "Jan,10", "Feb,20");
			}
		};
		// The panel is sized first because the chart image takes the panel's size, as the 400 by
		// 300 checks below confirm.
		panel.setSize(400, 300);
		panel.refreshChart();
		BufferedImage img = (BufferedImage) ((ImageIcon) panel.label.getIcon()).getImage();
		assertEquals(400, img.getWidth());
		assertEquals(300, img.getHeight());
		Color bar = new Color(0xFF5555); // jfreechart's first series
		// Jan's bar lies in the left half and Feb's in the right; Feb's value is twice Jan's, so
		// its bar should hold nearly twice the pixels.
		int jan = count(img, 0, 200, bar), feb = count(img, 200, 400, bar);
		assertTrue(jan > 500 && feb > 1.7 * jan, jan + " " + feb);
	}
}
