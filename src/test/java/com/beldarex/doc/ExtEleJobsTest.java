/*
 * Renders xdoc pages that hold extension elements of each kind and checks the resulting pixels.
 * parse wraps a body fragment in a 400 by 300 document without margins, and render paints its page
 * 0 through DocPreparer onto a white image. rgb and count then read that image, with count
 * allowing some colour difference so antialiasing and look-and-feel shading still match. Some
 * tests first write an image, SVG or jpd file to the temporary folder, or start a local tile
 * server. The failure cases are checked as red or dark pixels inside the failing element's box.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.jpdviewer.Jpd;
import com.hg.jpdviewer.JpdGraphics;
import com.hg.jpdviewer.PageGraphics;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MapTileServer;

/**
 * The extension elements' jobs: each kind on a page of an xdoc, painted by DocPreparer. Pages are
 * 400 by 300 without margins, so a figure's x and y are page pixels.
 */
class ExtEleJobsTest {
	/**
	 * JUnit gives each test a fresh temporary directory, so the files written by dot and by the
	 * svg and jpd tests are removed after it.
	 */
	@TempDir
	Path dir;

	/**
	 * White in the 0xRRGGBB form that rgb returns, with the alpha byte dropped.
	 */
	static final int WHITE = 0xffffff;

	static DragData parse(String body) throws Exception {
		// With zero margins, a figure's x and y are page pixels. The body is pasted in as raw
		// markup, so attribute values must arrive already escaped, as the tests do with &lt; and
		// &#10;.
		return TransferUtil.parse("<xdoc><paper width=\"400\" height=\"300\" topMargin=\"0\" leftMargin=\"0\" rightMargin=\"0\""
				+ " bottomMargin=\"0\"/><body>" + body + "</body></xdoc>");
	}

	static BufferedImage render(DragData doc) {
		// TYPE_INT_RGB has no alpha, so every pixel not painted by the page keeps the white fill.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 300);
		// Only page 0 is painted, so every element in these tests must lie within the first 400 by
		// 300 page.
		new DocPreparer(doc).paintPage(g, 0);
		g.dispose();
		return image;
	}

	static BufferedImage render(String body) throws Exception {
		return render(parse(body));
	}

	static int rgb(BufferedImage image, int x, int y) {
		// getRGB returns ARGB, so masking off the alpha byte lets results compare with 0xRRGGBB
		// constants such as WHITE.
		return image.getRGB(x, y) & 0xffffff;
	}

	/** The pixels of the box whose red, green and blue are each within 40 of the colour's. */
	static int count(BufferedImage image, int x, int y, int w, int h, int color) {
		// Each channel is compared on its own. For 0x0000ff, the pixel 0x1010e0 counts because its
		// differences of 16, 16 and 31 are all under 40, while 0x3030ff does not because 48 is too
		// much.
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++) {
				int c = rgb(image, i, j);
				// rgb has already cleared the top byte, so c >> 16 is the red value alone; green
				// needs & 255 after its shift to drop red.
				if (Math.abs((c >> 16) - (color >> 16)) < 40 && Math.abs((c >> 8 & 255) - (color >> 8 & 255)) < 40
						&& Math.abs((c & 255) - (color & 255)) < 40)
					n++;
			}
		return n;
	}

	/**
	 * Draws a black ellipse spanning x 10 to 50 and y 5 to 35 on a white 60 by 40 PNG, leaving its
	 * corners white, and returns the path for a src attribute.
	 */
	static String dot(Path dir) throws Exception {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 40);
		g.setColor(Color.BLACK);
		g.fillOval(10, 5, 40, 30);
		g.dispose();
		File f = dir.resolve("dot.png").toFile();
		ImageIO.write(image, "png", f);
		return f.getPath();
	}

	@Test
	void shapesAndDialsPaintFromTheirAttributesAndAnUnknownKindPaintsItsError() throws Exception {
		// Each element gets its own region so the checks don't overlap: the clock at 0,0, bias at
		// x 110, medallion at x 220, the tick band at y 110, stripes at 210,110, the text image at
		// 0,200 and the unknown kind at 150,200.
		BufferedImage image = render("<ele type=\"clock\" value=\"3:00:00\" fillColor=\"#ffff00\" width=\"100\" height=\"100\"/>"
				+ "<ele type=\"bias\" value=\"1\" x=\"110\" width=\"100\" height=\"100\"/>"
				+ "<ele type=\"medallion\" fillColor=\"#ff0000\" x=\"220\" width=\"80\" height=\"80\"/>"
				+ "<ele type=\"tick\" from=\"0\" to=\"100\" major=\"10\" strokeColor=\"#0000ff\" y=\"110\" width=\"200\" height=\"50\"/>"
				+ "<ele type=\"stripe\" spacing=\"4\" strokeColor=\"#00ff00\" x=\"210\" y=\"110\" width=\"80\" height=\"80\"/>"
				+ "<ele type=\"textImg\" text=\"AB\" src=\"" + dot(dir) + "\" fillColor=\"#0000ff\" strokeColor=\"\" y=\"200\" width=\"120\" height=\"80\"/>"
				+ "<ele type=\"noSuchKind\" x=\"150\" y=\"200\" width=\"200\" height=\"30\"/>");
		// the clock: its face is an ellipse in the fill colour, the hour hand points to 3
		assertEquals(0xffff00, rgb(image, 30, 50));
		// 3,3 is in the corner of the 100 by 100 box, outside the face ellipse, so it stays white.
		assertEquals(WHITE, rgb(image, 3, 3));
		// At 3:00 the hour hand runs right from the centre 50,50, so 70,50 lies on it.
		assertEquals(0, rgb(image, 70, 50));
		// bias value 1: one diagonal
		assertEquals(0, rgb(image, 160, 50) & 0x808080);
		// At y 20 the two diagonals of that box are at x 130 and 190, so 160,20 is on neither.
		assertEquals(WHITE, rgb(image, 160, 20));
		// 260,40 is the centre of the 80 by 80 medallion at x 220.
		assertEquals(0xff0000, rgb(image, 260, 40));
		assertTrue(count(image, 0, 110, 200, 50, 0x0000ff) > 50);
		// The stripe box holds 6400 pixels. Over 500 shows that lines were drawn, and under 5000
		// shows that the box was not filled solid.
		int lines = count(image, 210, 110, 80, 80, 0x00ff00);
		assertTrue(lines > 500 && lines < 5000, "stripes, not a fill: " + lines);
		// the text image: letters where the picture is dark, none in its light corners
		assertTrue(count(image, 30, 230, 60, 30, 0x0000ff) > 30);
		// The top-left 12 by 12 corner maps onto the picture's white corner, so no letters appear
		// there.
		assertEquals(0, count(image, 0, 200, 12, 12, 0x0000ff));
		// Colour 0 counts near-black pixels, here the error text of the unknown kind.
		assertTrue(count(image, 150, 200, 200, 30, 0) > 20);
	}

	@Test
	void svgPaintsAFileStretchedOrFittedAndBadMarkupPaintsItsError() throws Exception {
		File svg = dir.resolve("a.svg").toFile();
		// A 40 by 20 SVG filled with green, so any green pixel comes from this file.
		Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
				+ "<rect width=\"40\" height=\"20\" fill=\"#00ff00\"/></svg>").getBytes(StandardCharsets.UTF_8));
		// Three cases: the file with no drawType, the same file with drawType adjust, and markup
		// cut off after "<svg", which cannot be parsed.
		BufferedImage image = render("<ele type=\"svg\" text=\"" + svg.getPath() + "\" width=\"100\" height=\"100\"/>"
				+ "<ele type=\"svg\" text=\"" + svg.getPath() + "\" drawType=\"adjust\" x=\"200\" width=\"100\" height=\"100\"/>"
				+ "<ele type=\"svg\" text=\"&lt;svg\" y=\"150\" width=\"300\" height=\"50\"/>");
		// 50,90 is near the bottom of the first 100 by 100 box. Green there shows the 40 by 20
		// picture was stretched to the full height.
		assertEquals(0x00ff00, rgb(image, 50, 90));
		// adjust keeps the aspect ratio, so 40 by 20 scaled by 2.5 fills a band 100 wide and 50
		// high. It covers 250,50 but not 250,20, so the band does not start at the top.
		assertEquals(0x00ff00, rgb(image, 250, 50));
		assertEquals(WHITE, rgb(image, 250, 20));
		// The unparseable markup paints its error in red.
		assertTrue(count(image, 0, 150, 300, 50, 0xff0000) > 20);
	}

	@Test
	void swingWidgetsPaintFromTheirAttributes() throws Exception {
		BufferedImage image = render("<ele type=\"swing\" compType=\"button\" value=\"OK\" width=\"100\" height=\"30\"/>"
				+ "<ele type=\"swing\" compType=\"text\" value=\"typed\" x=\"120\" width=\"100\" height=\"30\"/>"
				+ "<ele type=\"swing\" compType=\"table\" value=\"Name,Age&#10;Ann,30&#10;Bob,41\" y=\"40\" width=\"150\" height=\"100\"/>"
				+ "<ele type=\"swing\" compType=\"tree\" value=\"Root&#10;&#9;Child&#10;Other\" x=\"160\" y=\"40\" width=\"100\" height=\"100\"/>"
				+ "<ele type=\"swing\" compType=\"calendar\" value=\"2024-05-17\" y=\"150\" width=\"250\" height=\"140\"/>"
				+ "<ele type=\"swing\" compType=\"no.Such\" x=\"270\" y=\"150\" width=\"120\" height=\"30\"/>");
		// Each box is the widget's bounds inset by 5, which keeps borders out of the count. The
		// unknown component class has no box and is checked for red below.
		Rectangle[] boxes = { new Rectangle(5, 5, 90, 20), new Rectangle(125, 5, 90, 20), new Rectangle(5, 60, 140, 70),
				new Rectangle(165, 45, 90, 90), new Rectangle(5, 155, 240, 130) };
		for (int i = 0; i < boxes.length; i++) {
			Rectangle r = boxes[i];
			// Box area minus near-white pixels gives the painted pixels, and each widget must
			// paint more than 50.
			assertTrue(r.width * r.height - count(image, r.x, r.y, r.width, r.height, WHITE) > 50, "widget " + i);
		}
		// the text of the field and of the table's cells, in the look and feel's text colour
		int text = ((Color) UIManager.get("TextField.foreground")).getRGB() & 0xffffff;
		assertTrue(count(image, 125, 5, 90, 20, text) > 20);
		assertTrue(count(image, 5, 60, 140, 70, text) > 40);
		assertTrue(count(image, 270, 150, 120, 30, 0xff0000) > 20);
	}

	@Test
	void scriptPaintsWithItsGraphicsAndAnErrorPaintsItsMessage() throws Exception {
		// The script sees g and comp. The host is 100 square with no stroke, so the rectangle
		// covers x 0 to 100 and y 0 to 50.
		BufferedImage image = render("<ele type=\"script\" script=\"g.setColor(java.awt.Color.GREEN); "
				+ "g.fillRect(0, 0, comp.getWidth(), comp.getHeight() / 2);\" width=\"100\" height=\"100\" strokeColor=\"\"/>"
				+ "<ele type=\"script\" script=\"g.fillRect(0,\" y=\"150\" width=\"300\" height=\"40\"/>");
		assertEquals(0x00ff00, rgb(image, 50, 25));
		// comp.getHeight() / 2 is 50, so 50,75 lies below the fill and stays white.
		assertEquals(WHITE, rgb(image, 50, 75));
		// "g.fillRect(0," does not parse, so the host paints the error in red.
		assertTrue(count(image, 0, 150, 300, 40, 0xff0000) > 20);
	}

	@Test
	void jpdPaintsTheChosenPageWithItsXdocLabels() throws Exception {
		// Builds a two-page jpd of 200 by 100: page 1 is blue on its left half, and page 2 is
		// green on its left half with an xlabel item on its right half.
		File file = dir.resolve("a.jpd").toFile();
		JpdGraphics jg = new JpdGraphics(new FileOutputStream(file));
		jg.setWithViewer(false);
		Jpd jpd = jg.addJpd(200, 100);
		Graphics2D g = jpd.addPage();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		g = jpd.addPage();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 100, 100);
		Map label = new HashMap();
		// The label's value is itself an xdoc whose red rectangle fills its 100 by 100 page. The
		// element is expected to paint it inside the item's rectangle.
		label.put("value", "<xdoc><paper width=\"100\" height=\"100\" topMargin=\"0\" leftMargin=\"0\"/><body>"
				+ "<rect width=\"100\" height=\"100\" fillColor=\"#ff0000\"/></body></xdoc>");
		((PageGraphics) g).addItem("x", new Rectangle(100, 0, 100, 100), "xlabel", label);
		g.dispose();
		// Closing finishes the file before the elements read it.
		jg.close();
		// page="2" selects the green page. The second element gives no page and shows the blue
		// one, which is checked at 50,200.
		BufferedImage image = render("<ele type=\"jpd\" url=\"" + file.getPath() + "\" page=\"2\" width=\"200\" height=\"100\" strokeColor=\"\"/>"
				+ "<ele type=\"jpd\" url=\"" + file.getPath() + "\" y=\"150\" width=\"200\" height=\"100\" strokeColor=\"\"/>");
		assertEquals(0x00ff00, rgb(image, 50, 50));
		assertEquals(0xff0000, rgb(image, 150, 50));
		assertEquals(0x0000ff, rgb(image, 50, 200));
	}

	@Test
	void mapsFetchTheirImagesFromTheServerAndAFailedFetchPaintsItsMessage() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back from the server.
		HttpServer server = MapTileServer.start(0);
		String port = String.valueOf(server.getAddress().getPort());
		try {
			// The proxy properties send plain http through the local server, so the baiduMap
			// element, which has no server attribute, also fetches from it.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			BufferedImage image = render("<ele type=\"gMap\" server=\"http://127.0.0.1:" + port + "\" value=\"39.9,116.4\" zoom=\"10\""
					+ " width=\"200\" height=\"100\"/>"
					+ "<ele type=\"baiduMap\" center=\"116.4,39.9\" zoom=\"11\" points=\"p&#10;&quot;116.4,39.9&quot;\""
					+ " x=\"200\" width=\"200\" height=\"100\" strokeColor=\"\"/>");
			// More than 15000 of the 20000 pixels in the gMap box must be one of the two tile
			// colours.
			assertTrue(count(image, 0, 0, 200, 100, 0xcce5cc) + count(image, 0, 0, 200, 100, 0xcce0f0) > 15000);
			// 210,10 shows the baiduMap background. Its one point sits at the map's centre, so the
			// red marker appears at the box centre 300,50.
			assertEquals(0xf2efe9, rgb(image, 210, 10));
			assertEquals(0xff0000, rgb(image, 300, 50));
			// With the server stopped, the next fetch fails, and the element must paint that
			// failure in red.
			server.stop(0);
			image = render("<ele type=\"baiduMap\" center=\"116.4,39.9\" zoom=\"11\" width=\"300\" height=\"50\" strokeColor=\"\"/>");
			assertTrue(count(image, 0, 0, 300, 50, 0xff0000) > 20);
		} finally {
			// The proxy properties are cleared so later tests don't send their requests to the
			// stopped server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
