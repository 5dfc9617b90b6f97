/*
 * Checks how DocPreparer lays out xdoc documents: page breaks that are asked for and page breaks
 * when a page is full, tables split across pages with their header repeated, header and footer on
 * each page, the areas of links, tooltips and inputs, line breaking, and bodies whose height grows
 * with their content. Each test builds its document with read, which wraps a body fragment and
 * extra sections in one root. Pages are drawn by paint onto a white canvas, so the tests can probe
 * single pixels. Expected widths and heights come from metrics, so they follow the default font
 * rather than fixed numbers. Constructing a DocPreparer sets the document's pageCount, which the
 * tests read afterwards.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.report.swing.LabeledShape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Pagination, line breaking and the places of links and inputs. */
class LayoutTest {
	/**
	 * rest goes after the body element but inside the root, so front and layout sections sit
	 * beside the body.
	 */
	static DragData read(String body, String rest) throws Exception {
		return DocExporter.readDocument("<xdoc><body>" + body + "</body>" + rest + "</xdoc>");
	}

	static BufferedImage paint(DocPreparer prep, int page) {
		BufferedImage img = new BufferedImage(793, 1122, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// A new image's graphics paints in white by default, so any non-white pixel found later
		// was painted by the page.
		g.fillRect(0, 0, 793, 1122);
		prep.paintPage(g, page);
		return img;
	}

	static FontMetrics metrics() {
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// Measures the default font under ImageUtil's rendering hints; the 1x1 image only supplies
		// a Graphics2D.
		ImageUtil.setRenderingHints(g);
		return g.getFontMetrics(XFont.createFont(XFont.defaultFontName, Font.PLAIN, XFont.defaultFontSize));
	}

	@Test
	void breaksPagesWhereAskedAndWhenFull() throws Exception {
		// The second paragraph's pageBreak starts page 2, which then holds it and the third
		// paragraph: two pages, and two blocks on page index 1.
		DragData doc = read("<para><text>one</text></para><para pageBreak=\"true\"><text>two</text></para><para><text>three</text></para>", "");
		DocPreparer prep = new DocPreparer(doc);
		assertEquals(2, doc.pageCount);
		assertEquals("two", prep.getPageDoc(1).blocks.get(0).toString());
		assertEquals(2, prep.getPageDoc(1).blocks.size());
		StringBuilder paras = new StringBuilder();
		for (int i = 0; i < 100; i++)
			paras.append("<para><text>line ").append(i).append("</text></para>");
		doc = read(paras.toString(), "");
		new DocPreparer(doc);
		// The expected count is the ceiling of 100 over the lines that fit on a page: if 20 fit,
		// (100 + 19) / 20 = 5 pages.
		int perPage = doc.getPageSetup().getPrintableHeight() / metrics().getHeight();
		assertEquals((100 + perPage - 1) / perPage, doc.pageCount);
		// With true as the second argument, the same hundred paragraphs stay on a single page.
		assertEquals(1, new DocPreparer(doc, true).doc.pageCount);
	}

	@Test
	void splitsTablesBetweenRowsAndRepeatsTheirHeader() throws Exception {
		DragData doc = RenderJobsTest.doc();
		DocPreparer prep = new DocPreparer(doc);
		assertEquals(3, doc.pageCount);
		int yellow = 0xffff00;
		// the header row opens the body of page 2, and the table's rows never cross the bottom margin
		BufferedImage page2 = paint(prep, 1);
		// The header row's yellow shows near the top of page 2, and the same column is white again
		// by y 124.
		assertEquals(yellow, page2.getRGB(100, 100) & 0xffffff);
		assertEquals(0xffffff, page2.getRGB(100, 124) & 0xffffff);
		BufferedImage page1 = paint(prep, 0);
		// From 96 + 930 down to the lower edge, page 1 must be blank at x 150, so no row runs into
		// the bottom margin.
		for (int y = 96 + 930; y < 1122; y++)
			assertEquals(0xffffff, page1.getRGB(150, y) & 0xffffff, "below the body at " + y);
		// Page 3 must show no ink below y 130.
		assertFalse(RenderJobsTest.hasInk(paint(prep, 2).getSubimage(0, 130, 793, 992)));
	}

	@Test
	void paintsHeaderAndFooterOnEveryPage() throws Exception {
		StringBuilder paras = new StringBuilder();
		for (int i = 0; i < 3; i++)
			paras.append("<para pageBreak=\"true\"><text>page ").append(i).append("</text></para>");
		// The front section holds a centred footer paragraph, and the layout section holds a green
		// rectangle at y 40; both must appear on every page.
		DragData doc = read(paras.toString(), "<front><para align=\"center\"><text>footer</text></para></front>"
				+ "<layout><rect x=\"96\" y=\"40\" width=\"601\" height=\"30\" fillColor=\"#00ff00\"/></layout>");
		DocPreparer prep = new DocPreparer(doc);
		assertEquals(3, doc.pageCount);
		for (int p = 0; p < 3; p++) {
			BufferedImage img = paint(prep, p);
			// (300, 55) lies inside the rectangle, which spans x 96 to 697 and y 40 to 70.
			assertEquals(0x00ff00, img.getRGB(300, 55) & 0xffffff);
			// Footer ink is expected in the 40 px band that starts 96 px above the lower edge, and
			// none in the 200 px above that band.
			assertTrue(RenderJobsTest.hasInk(img.getSubimage(96, 1122 - 96, 601, 40)));
			assertFalse(RenderJobsTest.hasInk(img.getSubimage(96, 1122 - 96 - 200, 601, 200)));
		}
	}

	@Test
	void placesLinksWhereTheirTextIsPainted() throws Exception {
		// A linked text run, a linked rectangle and an input field each leave the preparer one
		// recorded area once a page is painted.
		DragData doc = read("<para><text>Go to </text><text href=\"http://a.test/\" tooltip=\"tip\">site</text></para>"
				+ "<rect x=\"100\" y=\"200\" width=\"50\" height=\"20\" href=\"http://b.test/\"/>"
				+ "<input x=\"100\" y=\"300\" width=\"160\" height=\"28\" name=\"f\"/>", "");
		DocPreparer prep = new DocPreparer(doc);
		// The areas are read after painting page 0, and read again after repainting at the new
		// scale.
		paint(prep, 0);
		FontMetrics fm = metrics();
		LabeledShape text = (LabeledShape) prep.links.get(0);
		assertEquals("site", text.text);
		// The run starts at x 96 plus the width of "Go to ", at y 96, and its height is ascent
		// plus descent.
		assertEquals(new Rectangle(96 + fm.stringWidth("Go to "), 96, fm.stringWidth("site"), fm.getAscent() + fm.getDescent()), text.shape);
		assertEquals(text.shape, ((LabeledShape) prep.toolTips.get(0)).shape);
		// A rectangle given at 100,200 is placed at 196,296, shifted by 96 on each axis.
		assertEquals(new Rectangle(196, 296, 50, 20), ((LabeledShape) prep.links.get(1)).shape);
		// The input at 100,300 sized 160x28 is shifted to 196,396, then moved one pixel further in
		// and made one pixel smaller each way: 197,397 and 159x27.
		assertEquals(new Rectangle(197, 397, 159, 27), ((InputArea) prep.inputs.get(0)).shape);
		String svg = new String(RenderJobsTest.write(doc, "svg"), StandardCharsets.UTF_8);
		// The SVG export draws the same linked rectangle as a closed path through its shifted
		// corners, 196,296 to 246,316.
		assertTrue(svg.contains("d=\"M 196 296 L 246 296 L 246 316 L 196 316 L 196 296 Z\""));
		doc.scale = 2;
		paint(prep, 0);
		// At scale 2 the shifted rectangle doubles: 196 * 2 = 392, 296 * 2 = 592, and 50x20
		// becomes 100x40.
		assertEquals(new Rectangle(392, 592, 100, 40), ((LabeledShape) prep.links.get(1)).shape);
	}

	@Test
	void breaksLinesAtSpacesBetweenCjkCharactersAndInLongWords() throws Exception {
		FontMetrics fm = metrics();
		DragData doc = read("<para align=\"right\"><text>aaa bbb ccc</text></para><para><text>中文字</text></para>"
				+ "<para><text>abcdefghij</text></para>", "");
		// The width fits "aaa bbb " exactly, so "ccc" has to wrap to a second line.
		int width = fm.stringWidth("aaa bbb ");
		ArrayList lines = DocPreparer.breakLines((BlockElement) doc.blocks.get(0), width);
		assertEquals(2, lines.size());
		DocPreparer.Piece last = (DocPreparer.Piece) ((DocPreparer.Line) lines.get(1)).pieces.get(0);
		assertEquals("ccc", last.text);
		// Right alignment puts the last piece at the line width minus the piece's own width.
		assertEquals(width - fm.stringWidth("ccc"), last.x);
		// A width of one character plus one pixel fits one character per line, so three characters
		// give three lines without any space.
		assertEquals(3, DocPreparer.breakLines((BlockElement) doc.blocks.get(1), fm.stringWidth("中") + 1).size());
		// A word with no spaces that is wider than the line is cut after "abcde", and the rest
		// fills the second line.
		lines = DocPreparer.breakLines((BlockElement) doc.blocks.get(2), fm.stringWidth("abcde"));
		assertEquals("abcde", ((DocPreparer.Piece) ((DocPreparer.Line) lines.get(0)).pieces.get(0)).text);
		assertEquals(2, lines.size());
	}

	@Test
	void growsAnAutoHeightBodyToItsContent() throws Exception {
		DragData doc = RenderJobsTest.doc();
		// With autoheight the body stays on one page, and the page setup's height grows past 96 +
		// 50 * 24 + 96.
		doc.body.sizeMode = "autoheight";
		new DocPreparer(doc);
		assertEquals(1, doc.pageCount);
		assertTrue(doc.getPageSetup().height > 96 + 50 * 24 + 96);
		// Preparation also fills the outline, whose first node is labelled "Chapter one".
		assertNotEquals(0, doc.outline.size());
		assertEquals("Chapter one", ((OutlineNode) doc.outline.get(0)).getLabel());
	}
}
