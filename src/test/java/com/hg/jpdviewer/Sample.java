/*
 * Builds the tests' sample document through JpdGraphics, adding three 600x800 pages in order to
 * one Jpd and closing the writer to finish the file at f. Other tests check the exact positions,
 * targets and values set here. Examples are the blue box linked to page 3, the red layer at
 * 100..300 by 300..400, and the name and age fields on the last page. withViewer decides whether
 * the viewer is bundled into the file.
 */
package com.hg.jpdviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the sample .jpd of the tests through the public API: three 600x800 pages with headings,
 * links, a tooltip, an animated layer and form fields.
 */
class Sample {
	static File write(File f, boolean withViewer) throws IOException {
		OutputStream out = new FileOutputStream(f);
		JpdGraphics jg = new JpdGraphics(out);
		jg.setWithViewer(withViewer);
		Jpd jpd = jg.addJpd(600, 800);
		jpd.setTitle("Sample");
		jpd.setAuthor("Tester");
		// An empty 30x40 image serves as the thumbnail.
		jpd.setThumb(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB));

		Graphics2D g = jpd.addPage();
		// The first argument is the heading level and the third is the page index, so Section 1.1
		// on page index 1 nests under Chapter 1.
		jpd.addHeading(1, "Chapter 1", 0, 0, 0);
		g.setFont(new Font("Dialog", Font.BOLD, 40));
		g.drawString("Hello JPD", 50, 100);
		g.setColor(Color.BLUE);
		g.fillRect(50, 200, 200, 50);
		// The box is linked to page 3, point 0,100, and also carries a tooltip over the same
		// rectangle.
		Jpd.addHref(g, "#3,0,100", new Rectangle(50, 200, 200, 50));
		Jpd.addToolTip(g, "Blue box", new Rectangle(50, 200, 200, 50));
		Jpd.addHref(g, "js:hello()", new Rectangle(50, 300, 200, 50));
		g.dispose();

		g = jpd.addPage();
		jpd.addHeading(2, "Section 1.1", 1, 0, 0);
		g.drawString("Page two", 50, 100);
		// The layer is translated to 100,300 and clipped to 200x100, so its fill covers 100..300
		// by 300..400 on the page.
		Graphics2D layer = (Graphics2D) g.create(100, 300, 200, 100);
		Jpd.setAnimate(layer, 1, 0, Jpd.atype_left, 1);
		layer.setColor(Color.RED);
		layer.fillRect(0, 0, 200, 100);
		layer.dispose();
		g.dispose();

		g = jpd.addPage();
		jpd.addHeading(1, "Chapter 2", 2, 0, 0);
		g.drawString("Form", 50, 100);
		Map name = new HashMap();
		// notNull makes an empty name fail validation, and age is an int field that starts at 7.
		name.put("notNull", "true");
		((PageGraphics) g).addItem("name", new Rectangle(50, 150, 200, 30), "text", name);
		Map age = new HashMap();
		age.put("dataType", "int");
		age.put("value", "7");
		((PageGraphics) g).addItem("age", new Rectangle(50, 200, 200, 30), "text", age);
		g.dispose();
		jg.close();
		return f;
	}
}
