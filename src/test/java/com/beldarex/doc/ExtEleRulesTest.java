/*
 * Checks the rules that extension elements rely on in their DocElement host and helpers. The tests
 * cover how attributes survive an xml round trip, a tree copy and a template fill, and how
 * painting respects padding and autosize. They also check that a link drawn by an extension
 * reaches DocPreparer.links, along with NativeSvgRenderer's path, transform and fit helpers and
 * ScriptRunner's results and errors. Documents are built and rendered with ExtEleJobsTest's parse
 * and render.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.ClsUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.ScriptRunner;
import com.alvotec.util.SysMgr;
import com.report.swing.LabeledShape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules the extension elements rest on: the host's attributes, size and links, SVG, scripts. */
class ExtEleRulesTest {
	/**
	 * The SVG is escaped so it can sit inside an attribute. It is 40 by 20 pixels over a 4 by 2
	 * viewBox, so each user unit is 10 pixels and the path covers the left half.
	 */
	static final String SVG = "&lt;svg xmlns='http://www.w3.org/2000/svg' width='40' height='20' viewBox='0 0 4 2'&gt;&lt;path d='M0 0 h2 v2 h-2 z' fill='#00ff00'/&gt;&lt;/svg&gt;";

	static DocElement first(DragData doc) {
		return (DocElement) doc.figures.get(0);
	}

	@Test
	void theHostKeepsTheExtensionsAttributesThroughXmlCopiesAndTemplates() throws Exception {
		// A type that names a class directly. The ${t} value stays unfilled until the template
		// step below.
		DragData doc = ExtEleJobsTest.parse("<ele type=\"com.beldarex.doc.EleClock\" value=\"${t}\" fontName=\"Serif\" padding=\"10\" width=\"100\"/>");
		DragData again = TransferUtil.parse(TransferUtil.toXml(doc, true));
		DocElement ele = first(again);
		assertInstanceOf(EleClock.class, ele.ext);
		assertEquals("Serif", ele.ext.getAttribute("fontName"));
		// The extension's width is the host's 100 minus 10 of padding on each side, which is 80.
		assertEquals(80, ele.ext.getWidth());
		DocElement copy = (DocElement) Element2.copyTree(again, ele);
		assertEquals("Serif", copy.ext.getAttribute("fontName"));
		Map params = new HashMap();
		params.put("t", "3:15:00");
		// Processing the template with t gives a new host whose extension sees the filled value.
		DocElement filled = first(DocTemplate.process(null, doc, params));
		assertInstanceOf(EleClock.class, filled.ext);
		assertEquals("3:15:00", filled.ext.getAttribute("value"));
		// When the attribute is missing, the two-argument getAttribute returns the given default.
		assertEquals("x", filled.ext.getAttribute("missing", "x"));
	}

	@Test
	void theExtensionPaintsInsideThePaddingAndAnAutoSizedHostTakesItsPreferredSize() throws Exception {
		BufferedImage image = ExtEleJobsTest.render("<ele type=\"script\" padding=\"10\" strokeColor=\"\" width=\"100\" height=\"100\""
				+ " script=\"g.setColor(java.awt.Color.GREEN); g.fillRect(0, 0, comp.getWidth(), comp.getHeight());\"/>");
		// 5,5 lies in the 10-pixel padding, and so does 95,95 at the far corner. 15,15 is inside,
		// where the script filled its whole component with green.
		assertEquals(0xffffff, ExtEleJobsTest.rgb(image, 5, 5));
		assertEquals(0x00ff00, ExtEleJobsTest.rgb(image, 15, 15));
		assertEquals(0xffffff, ExtEleJobsTest.rgb(image, 95, 95));
		// With autosize, the host takes the SVG's 40 by 20 plus 5 of padding on each side, which
		// makes 50 by 30.
		DragData doc = ExtEleJobsTest.parse("<ele type=\"svg\" sizeMode=\"autosize\" padding=\"5\" text=\"" + SVG + "\"/>");
		first(doc).relayout();
		assertEquals(new Rectangle(0, 0, 50, 30), first(doc).getBounds());
	}

	@Test
	void aLinkOfTheExtensionGoesToThePagesLinks() throws Exception {
		// The point at 0,0 is the map's centre and carries an href. The host is at 50,20 with a
		// size of 200 by 100, so its centre is 150,70.
		DragData doc = ExtEleJobsTest.parse("<ele type=\"gMap\" server=\"http://127.0.0.1:1\" value=\"0,0\" zoom=\"1\""
				+ " points=\"0,0,Here,#000000,http://example.com/here\" x=\"50\" y=\"20\" width=\"200\" height=\"100\"/>");
		DocPreparer preparer = new DocPreparer(doc);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Painting the page is what fills preparer.links, so the link is read only after
		// paintPage.
		preparer.paintPage(g, 0);
		g.dispose();
		LabeledShape link = (LabeledShape) preparer.links.get(0);
		assertEquals("http://example.com/here", link.href);
		Rectangle r = link.shape.getBounds();
		// The link's shape lies at the point, near the host centre 150,70.
		assertTrue(r.x >= 150 && r.x < 170 && r.y > 60 && r.y < 80, r.toString());
	}

	@Test
	void nativeSvgReadsPathsTransformsAndColoursAndFitsAsDrawTypeSays() throws Exception {
		// Trace: M1 2 moves to 1,2, l3 0 lines to 4,2, V5 to 4,5 and H0 to 0,5, then z closes. The
		// relative m1 1 starts from the closed subpath's start, giving 2,3. The relative q ends at
		// 4,3, and t, which reflects the previous control point, ends at 6,3.
		PathIterator it = NativeSvgRenderer.path("M1 2 l3 0 V5 H0 z m1 1 q1 1 2 0 t2 0").getPathIterator(null);
		StringBuilder sb = new StringBuilder();
		double[] c = new double[6];
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			// For a quad segment (type 2) the end point is in c[2] and c[3], so that is printed.
			// Other segments print their first point, and a close prints none.
			sb.append(type).append(type == PathIterator.SEG_CLOSE ? "" : ":" + (int) c[type == 2 ? 2 : 0] + "," + (int) c[type == 2 ? 3 : 1]).append(' ');
		}
		assertEquals("0:1,2 1:4,2 1:4,5 1:0,5 4 0:2,3 2:4,3 2:6,3 ", sb.toString());
		// translate(5) followed by scale(2) concatenates to scale 2 with a translation of 5.
		assertEquals(new AffineTransform(2, 0, 0, 2, 5, 0), NativeSvgRenderer.transform("translate(5) scale(2)"));
		// fact keeps the natural size, giving the identity.
		assertEquals(new AffineTransform(), NativeSvgRenderer.fit("fact", 40, 20, 100, 100));
		// An empty drawType stretches each axis on its own: 100/40 is 2.5 and 100/20 is 5.
		assertEquals(new AffineTransform(2.5, 0, 0, 5, 0, 0), NativeSvgRenderer.fit("", 40, 20, 100, 100));
		// center keeps scale 1 and offsets by (100-40)/2 = 30 and (100-20)/2 = 40.
		assertEquals(new AffineTransform(1, 0, 0, 1, 30, 40), NativeSvgRenderer.fit("center", 40, 20, 100, 100));
		// The adjust modes take the smaller factor, 2.5, so the height becomes 50.
		assertEquals(new AffineTransform(2.5, 0, 0, 2.5, 0, 0), NativeSvgRenderer.fit("adjusttop", 40, 20, 100, 100));
		// adjustbottom moves the 50 high result down by the remaining 100-50 = 50.
		assertEquals(new AffineTransform(2.5, 0, 0, 2.5, 0, 50), NativeSvgRenderer.fit("adjustbottom", 40, 20, 100, 100));
		ClsUtil.hasLib("batik");
		SysMgr.setProperty("serverUrl", "http://127.0.0.1:1");
		try {
			// The 10 by 10 SVG is scaled by 10. The blue rectangle, translated by 5, covers 50 to
			// 100 by 0 to 50. The unfilled circle spans 0 to 40 by 50 to 90, so its centre 20,70
			// stays white while its red stroke is counted.
			BufferedImage image = ExtEleJobsTest.render("<ele type=\"svg\" strokeColor=\"\" width=\"100\" height=\"100\" text=\"&lt;svg width='10' height='10'&gt;"
					+ "&lt;g fill='rgb(0,0,255)' transform='translate(5,0)'&gt;&lt;rect width='5' height='5'/&gt;&lt;/g&gt;"
					+ "&lt;circle cx='2' cy='7' r='2' style='fill:none;stroke:red'/&gt;&lt;/svg&gt;\"/>");
			assertEquals(0x0000ff, ExtEleJobsTest.rgb(image, 75, 25));
			assertEquals(0xffffff, ExtEleJobsTest.rgb(image, 25, 25));
			assertEquals(0xffffff, ExtEleJobsTest.rgb(image, 20, 70));
			assertTrue(ExtEleJobsTest.count(image, 0, 50, 50, 50, 0xff0000) > 20);
		} finally {
			// The property is reset in finally so later tests don't see the address set above.
			SysMgr.setProperty("serverUrl", null);
		}
	}

	@Test
	void scriptsGiveTheirValueAndTheirErrors() throws Exception {
		// The script's variables are a list a and the Graphics g of a 4 by 4 image.
		Map vars = new HashMap();
		vars.put("a", Arrays.asList("x", "y"));
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		vars.put("g", image.getGraphics());
		// The value of the last expression is the result, and the painting done before it stays on
		// the image.
		assertEquals("y", ScriptRunner.run("g.setColor(java.awt.Color.RED); g.fillRect(0, 0, 2, 2); a.get(1)", vars));
		assertEquals(Color.RED.getRGB(), image.getRGB(1, 1));
		// An exception thrown by the script comes out as HgException with the same message.
		assertEquals("boom", assertThrows(HgException.class, () -> ScriptRunner.run("throw new Exception(\"boom\");", vars)).getMessage());
		// Calling a method that the list lacks also ends in HgException.
		assertThrows(HgException.class, () -> ScriptRunner.run("a.nothing()", vars));
	}
}
