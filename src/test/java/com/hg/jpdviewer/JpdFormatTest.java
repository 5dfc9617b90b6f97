/*
 * Checks the .jpd page format. A drawing is made with the Graphics2D from Jpd.addPage, read back
 * through Document2, repainted, and compared pixel by pixel with the same drawing made straight
 * onto an image. Other tests read back links, tooltips, anchors, form items, animation, text
 * entries and outlines. They also cut a page short to see the reader stop, inspect the zip written
 * by Sample, and check resource, colour and bookmark-path lookups. JpdViewerTest also uses render
 * and difference.
 */
package com.hg.jpdviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .jpd format: what PageGraphics writes, Document2, OpReader and PageOp read and paint back.
 */
class JpdFormatTest {
	@TempDir
	File dir;

	/**
	 * Paints onto a white RGB image, starting in black with the same rendering hints Document
	 * applies, so direct and round-tripped drawings are rasterised alike.
	 */
	static BufferedImage render(int w, int h, Consumer<Graphics2D> paint) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		Document.applyRenderingHints(g);
		paint.accept(g);
		return b;
	}

	/** Share of pixels whose colour differs clearly. */
	static double difference(BufferedImage a, BufferedImage b) {
		int n = 0;
		for (int x = 0; x < a.getWidth(); x++) {
			for (int y = 0; y < a.getHeight(); y++) {
				Color c = new Color(a.getRGB(x, y)), d = new Color(b.getRGB(x, y));
				// Sum of the absolute red, green and blue differences, out of at most 765; only
				// more than 96 counts, so small antialiasing shifts along edges are ignored.
				if (Math.abs(c.getRed() - d.getRed()) + Math.abs(c.getGreen() - d.getGreen()) + Math.abs(c.getBlue() - d.getBlue()) > 96) {
					n++;
				}
			}
		}
		// b must be at least as large as a, or getRGB throws; e.g. 300 differing pixels on 200x200
		// give 0.0075, under the 0.01 the tests allow.
		return (double) n / (a.getWidth() * a.getHeight());
	}

	/** Draws through a .jpd page written to memory and read back. */
	static BufferedImage roundTrip(boolean embedFont, Consumer<Graphics2D> paint) throws Exception {
		Jpd jpd = new Jpd(200, 200);
		jpd.setEmbedFont(embedFont);
		Graphics2D g = jpd.addPage();
		paint.accept(g);
		g.dispose();
		// Document2 is built from the Jpd object itself, so nothing is written to a file.
		Document2 d = new Document2(jpd);
		return render(200, 200, p -> d.getPage(0).paint(p, false));
	}

	@Test
	void eachOpKindPaintsBackAsDrawn() throws Exception {
		// A 20x10 image, green on its left half and white on the right, which the image case draws
		// stretched to 120x60.
		BufferedImage img = render(20, 10, g -> {
			g.setColor(Color.GREEN);
			g.fillRect(0, 0, 10, 10);
		});
		Map<String, Consumer<Graphics2D>> cases = new HashMap<>();
		cases.put("shapes", g -> {
			g.fillRect(10, 10, 50, 30);
			// A round-cap dashed stroke, 8 on and 4 off, so stroke width, caps, joins and dashes
			// all have to survive the round trip.
			g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] {8, 4}, 0));
			g.drawOval(80, 80, 60, 40);
			g.fillPolygon(new int[] {10, 60, 10}, new int[] {150, 150, 190}, 3);
		});
		cases.put("text", g -> {
			g.setFont(new Font("Dialog", Font.BOLD, 30));
			g.setColor(Color.RED);
			g.drawString("Text", 20, 60);
		});
		cases.put("image", g -> g.drawImage(img, 30, 30, 120, 60, null));
		cases.put("transform", g -> {
			g.translate(100, 100);
			g.rotate(0.5);
			g.scale(2, 1);
			g.fillRect(-20, -10, 40, 20);
		});
		cases.put("clip", g -> {
			g.clipRect(50, 50, 60, 60);
			g.fillOval(0, 0, 200, 200);
			// Clearing the clip has to be recorded too, otherwise the rectangle at the origin,
			// outside the 50..110 clip, would be cut away.
			g.setClip(null);
			g.fillRect(0, 0, 20, 20);
		});
		cases.put("paint and composite", g -> {
			g.setPaint(new GradientPaint(0, 0, Color.BLUE, 200, 0, Color.YELLOW));
			g.fillRect(0, 0, 200, 100);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g.setColor(Color.RED);
			g.fillRect(50, 50, 100, 100);
		});
		cases.put("layer", g -> {
			// create with bounds gives a child translated to 40,40 and clipped to 100x100, so the
			// oversized fill must come back only inside that square.
			Graphics2D l = (Graphics2D) g.create(40, 40, 100, 100);
			l.setColor(Color.MAGENTA);
			l.fillRect(-40, -40, 300, 300);
			l.dispose();
			g.fillRect(150, 150, 40, 40);
		});
		for (Map.Entry<String, Consumer<Graphics2D>> c : cases.entrySet()) {
			BufferedImage direct = render(200, 200, c.getValue());
			// At most 1% of the pixels may differ, i.e. fewer than 400 of 40000.
			assertTrue(difference(direct, roundTrip(false, c.getValue())) < 0.01, c.getKey());
		}
		// The text case again, with setEmbedFont(true), so text also goes through the
		// embedded-font path.
		assertTrue(difference(render(200, 200, cases.get("text")), roundTrip(true, cases.get("text"))) < 0.01, "embedded glyphs");
	}

	@Test
	void regionsItemsAnimationAndTextReadBack() throws Exception {
		Jpd jpd = new Jpd(300, 300);
		Graphics2D g = jpd.addPage();
		// The translation applies to every later call, so positions read back below are shifted by
		// 10,20.
		g.translate(10, 20);
		g.drawString("Hi", 5, 30);
		Jpd.addHref(g, "#2,0,0", new Rectangle(0, 0, 50, 50));
		Jpd.addHref(g, "@:here", new Rectangle(100, 100, 10, 10));
		Jpd.addToolTip(g, "tip", new Rectangle(60, 0, 50, 50));
		Map<String, String> attrs = new HashMap<>();
		attrs.put("value", "v");
		((PageGraphics) g).addItem("f", new Rectangle(0, 100, 80, 20), "text", attrs);
		Graphics2D layer = (Graphics2D) g.create(0, 200, 50, 50);
		Jpd.setAnimate(layer, 2, 0, Jpd.atype_top, -1);
		layer.fillRect(0, 0, 50, 50);
		jpd.addHeading(1, "A", 0, 0, 0);
		jpd.addHeading(2, "A.1", 0, 0, 10);
		jpd.addHeading(1, "B", 0, 0, 20);
		Document2 d = new Document2(jpd);
		Page p = d.getPage(0);
		p.paint(render(1, 1, x -> {}).createGraphics(), false);
		// 30,40 lies inside the first href's 50x50 square once it is moved by 10,20 to 10..60 by
		// 20..70.
		assertEquals("#2,0,0", p.findLinkAt(30, 40)[0]);
		// The @:here rectangle, at 110..120 by 120..130 after the shift, gives no link even though
		// a point inside it is queried.
		assertNull(p.findLinkAt(115, 125), "anchors are no links");
		assertEquals("tip", p.findHitAt(80, 30)[0]);
		// findAnchor gives page 0 and the anchor's shifted corner, 100+10 and 100+20.
		assertArrayEquals(new int[] {0, 110, 120}, p.findAnchor("here"));
		Item it = (Item) d.getItems(0, true).get(0);
		// The item's 0,100 corner moved by the translation gives 10,120; the 80x20 size is kept.
		assertEquals(new Rectangle(10, 120, 80, 20), it.getRect());
		assertEquals("v", it.getValue2());
		assertTrue(d.hasForm);
		assertTrue(p.buildHitMap());
		SearchEntry s = (SearchEntry) d.getTextEntries().get(0);
		assertEquals("Hi", s.text);
		// The text was drawn at x 5, plus the translation's 10.
		assertEquals(15, s.x);
		// Level 2 puts A.1 under A, so only A and B are top-level outlines.
		assertEquals(2, d.outlines.size());
		assertEquals("A.1", ((Destination) ((Destination) d.outlines.get(0)).children.get(0)).title);
		assertEquals(2, d.getLinks().size());
	}

	/**
	 * Compares int arrays through their string forms, so a failure prints both arrays.
	 */
	static void assertArrayEquals(int[] a, int[] b) {
		assertEquals(Arrays.toString(a), Arrays.toString(b));
	}

	@Test
	void truncatedPageStopsAtTheLastWholeOp() throws Exception {
		Jpd jpd = new Jpd(100, 100);
		Graphics2D g = jpd.addPage();
		g.fillRect(0, 0, 10, 10);
		g.fillRect(20, 20, 10, 10);
		Document2 whole = new Document2(jpd);
		int n = whole.getPage(0).ops.size();
		// The first page's bytes sit in the entries map under the key 1 as a
		// ByteArrayOutputStream, which lets the test rewrite them in place.
		ByteArrayOutputStream page = (ByteArrayOutputStream) jpd.entries.get("1");
		byte[] b = page.toByteArray();
		// Refills the stream with all but its last 3 bytes, cutting into the final op.
		page.reset();
		page.write(b, 0, b.length - 3);
		Document2 cut = new Document2(jpd);
		// The partial last op is dropped and every op before it is kept.
		assertEquals(n - 1, cut.getPage(0).ops.size());
		// A null stream gives a reader with nothing to read.
		OpReader none = new OpReader(null, cut.getPage(0));
		assertFalse(none.hasNext());
		// A five-byte stream must give no op either; the ternary turns hasNext into 0 or 1 for
		// assertEquals.
		assertEquals(0, new OpReader(new ByteArrayInputStream(new byte[] {7, 0, 0, 1, 99}), cut.getPage(0)).hasNext() ? 1 : 0);
	}

	@Test
	void writerBuildsTheZipWithViewerConfigAndViewer() throws Exception {
		// true makes Sample bundle the viewer into the file.
		File f = Sample.write(new File(dir, "v.jpd"), true);
		try (ZipFile z = new ZipFile(f)) {
			// The entries checked are the viewer config, entries of the first document, viewer
			// classes and resources, and a manifest whose Main-Class lets the file run as a jar.
			assertNotNull(z.getEntry("com/hg/jpd/viewer.cfg"));
			assertNotNull(z.getEntry("com/hg/jpd/0/info"));
			assertNotNull(z.getEntry("com/hg/jpd/0/3"));
			assertNotNull(z.getEntry("com/hg/jpdviewer/JpdFrame.class"));
			assertNotNull(z.getEntry("com/hg/jpdviewer/zh_CN"));
			assertTrue(new String(z.getInputStream(z.getEntry("META-INF/MANIFEST.MF")).readAllBytes(), "UTF-8").contains("Main-Class: com.hg.jpdviewer.JpdFrame"));
		}
	}

	@Test
	void resourcesColoursAndBookmarkPaths() throws Exception {
		// jpd.Open must resolve to the localized text in the resources on the test classpath,
		// while an unknown key comes back unchanged.
		assertEquals("打开", Resource.getString("jpd.Open"));
		assertEquals("no.such.key", Resource.getString("no.such.key"));
		// An unknown icon still gives an icon 16 pixels wide.
		assertEquals(16, Resource.getIcon("no-such-icon").getIconWidth());
		assertEquals(Color.RED, ColorParser.parseColor("#ff0000", null));
		// Eight hex digits are read as alpha, red, green, blue: ff800000 gives opaque 0x80,0,0.
		assertEquals(new Color(0x80, 0, 0, 0xff), ColorParser.parseColor("#ff800000", null));
		// Comma-separated decimal RGB and Color field names are accepted too; unparsable text
		// returns the default passed in.
		assertEquals(Color.BLUE, ColorParser.parseColor("0,0,255", null));
		assertEquals(Color.lightGray, ColorParser.parseColor("lightGray", null));
		assertEquals(Color.WHITE, ColorParser.parseColor("bad", Color.WHITE));

		JpdViewer v = new JpdViewer();
		v.open(Sample.write(new File(dir, "s.jpd"), false).getPath());
		ViewerBase view = v.getCurrentView();
		// Paths are comma-separated 1-based indexes into the outline tree: 1,1 is the first child
		// of the first chapter.
		assertEquals("Section 1.1", view.findOutlineByPath("1,1").title);
		assertEquals("Chapter 2", view.findOutlineByPath("2").title);
		// A non-numeric path and a child index past the end both give the first outline, while a
		// top-level index past the end gives null.
		assertEquals("Chapter 1", view.findOutlineByPath("x").title);
		assertEquals("Chapter 1", view.findOutlineByPath("1,9").title);
		assertNull(view.findOutlineByPath("9"));
	}
}
