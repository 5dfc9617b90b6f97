/*
 * Renders one three-page sample document through each export path of DocExporter and checks the
 * output by reading it back: ImageIO for images, zip entry lists, PDF page counts and metadata,
 * plain text, CSV, HTML, the system clipboard, a file target, an HTTP upload and a plug-in format.
 * sample builds the XML, doc parses it into a DragData, and write runs writeDocument into memory.
 * Several tests round-trip the document: they re-read an export and compare the XML from
 * TransferUtil.toXml with that of the original.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.SysMgr;
import com.hg.xdoc.XDoc;
import com.hg.xdoc.XDocBuilder;
import com.sun.net.httpserver.HttpServer;
import com.sun.pdfview.PDFFile;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The render jobs: print, raster, vector, text and CSV, HTML and clipboard, targets, plug-in formats. */
class RenderJobsTest {
	/**
	 * JUnit gives each test a fresh directory, so printsEveryPageToThePrinter can count every file
	 * in it as a printed page.
	 */
	@TempDir
	Path dir;

	/** Three pages: a heading and a link, a table of 50 rows with a header, a shape and an input, a page break; a header band. */
	static String sample() {
		// Row 0 is the header, with a yellow fill and the texts Name and Qty. Rows 1 to 49 hold
		// "Row i" and i*7, so row 3 gives "Row 3" and 21. Each row has two cells, and the second
		// one sets col to 1.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 50; i++)
			rows.append("<cell row=\"" + i + "\"" + (i == 0 ? " fillColor=\"#ffff00\"" : "") + "><para><text>" + (i == 0 ? "Name" : "Row " + i)
					+ "</text></para></cell><cell row=\"" + i + "\" col=\"1\"><para><text>" + (i == 0 ? "Qty" : String.valueOf(i * 7))
					+ "</text></para></cell>");
		// Block order matters to the tests: 0 is the heading, 1 the paragraph with the link and
		// non-Latin text, 2 the table, 3 the rect beside the input, and 4 the page break. The
		// layout rect sits outside the body.
		return "<xdoc><meta title=\"Report\"/><body><para headingLevel=\"1\"><text fontSize=\"24\">Chapter one</text></para>"
				+ "<para><text>Some words before </text><text href=\"http://example.com/a\">a link</text><text> and 中文的文字。</text></para>"
				+ "<para><table colWidths=\"200,100\" headerRows=\"1\">" + rows + "</table></para>"
				+ "<para><rect width=\"120\" height=\"60\" fillColor=\"#ff8080\" href=\"http://example.com/box\"><para><text>box</text></para></rect>"
				+ "<input width=\"160\" height=\"28\" name=\"field1\" value=\"abc\"/></para>"
				+ "<para pageBreak=\"true\"><text>After the break</text></para></body>"
				+ "<layout><rect x=\"96\" y=\"40\" width=\"601\" height=\"30\" fillColor=\"#ccffcc\"><para><text>Header</text></para></rect></layout></xdoc>";
	}

	static DragData doc() throws Exception {
		return DocExporter.readDocument(sample());
	}

	static byte[] write(DragData doc, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// No options are passed here. exportsVectorGraphics calls writeDocument itself when it
		// needs to pass _withsource.
		DocExporter.writeDocument(doc, out, format, new HashMap());
		return out.toByteArray();
	}

	static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		// Names are collected in stream order, and the zip tests compare them against an exact
		// order.
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			names.add(e.getName());
		return names;
	}

	/**
	 * Only every second pixel in each direction is sampled, and alpha is masked off. The method
	 * returns true at the first pixel that is not pure white, so a blank page gives false.
	 */
	static boolean hasInk(BufferedImage img) {
		for (int y = 0; y < img.getHeight(); y += 2)
			for (int x = 0; x < img.getWidth(); x += 2)
				if ((img.getRGB(x, y) & 0xffffff) != 0xffffff)
					return true;
		return false;
	}

	@Test
	void printsEveryPageToThePrinter() throws Exception {
		// Set before printing, so the PNG printer writes its pages into dir, where the next lines
		// count them.
		System.setProperty("printer.dir", dir.toString());
		XDocBuilder builder = new XDocBuilder();
		XDoc xdoc = new XDoc(sample());
		// invokeAndWait blocks until create has finished on the event thread, so print always sees
		// a built document.
		SwingUtilities.invokeAndWait(() -> builder.create(xdoc));
		builder.print("PNG Printer");
		File[] pages = dir.toFile().listFiles();
		assertEquals(3, pages.length);
		// Page files are named XDOC-<part>-<page>.png. The middle part is taken from whichever
		// file listFiles returns first, and page 3 is read.
		BufferedImage page = ImageIO.read(new File(dir.toFile(), "XDOC-" + pages[0].getName().split("-")[1] + "-3.png"));
		assertEquals(816, page.getWidth());
		assertTrue(hasInk(page));
		// An unknown printer name gives an HgException whose message is the localized
		// doc.NoPrintService text with the name filled in.
		HgException e = assertThrows(HgException.class, () -> DocExporter.printDocument(doc(), "nope"));
		assertEquals(LocaleSettings.getString("doc.NoPrintService", "nope"), e.getMessage());
	}

	@Test
	void exportsRasterImages() throws Exception {
		DragData doc = doc();
		// All four raster formats give the first page at the same 793 by 1122 size. The format
		// name labels any failed assertion.
		for (String f : new String[] { "png", "jpg", "gif", "bmp" }) {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(write(doc, f)));
			assertEquals(793, img.getWidth(), f);
			assertEquals(1122, img.getHeight(), f);
			assertTrue(hasInk(img), f);
		}
		// png.zip holds the source first, then one PNG per page in page order, and meta.xml last.
		List<String> names = entries(write(doc, "png.zip"));
		assertEquals(List.of("xdoc.xdoc", "1.png", "2.png", "3.png", "meta.xml"), names);
		// b.png gives a single image narrower and taller than one page: 440 wide and more than
		// 1122 high.
		BufferedImage tall = ImageIO.read(new ByteArrayInputStream(write(doc, "b.png")));
		assertEquals(440, tall.getWidth());
		assertTrue(tall.getHeight() > 1122);
		Path png = dir.resolve("a.png");
		Files.write(png, write(doc, "png"));
		// Reading the saved PNG back by its path gives the same XML as the original, so the PNG
		// carries the document source.
		assertEquals(TransferUtil.toXml(doc, false), TransferUtil.toXml(DocExporter.readDocument(png.toString()), false));
	}

	@Test
	void aPngKeepsTextOutsideTheBasicPlane() throws Exception {
		// The text holds a surrogate pair, which is a character above U+FFFF, and it must come
		// back unchanged from the PNG.
		DragData doc = DocExporter.readDocument("<xdoc><body><para><text>smile \uD83D\uDE00</text></para></body></xdoc>");
		Path png = dir.resolve("e.png");
		Files.write(png, write(doc, "png"));
		assertEquals(TransferUtil.toXml(doc, false), TransferUtil.toXml(DocExporter.readDocument(png.toString()), false));
	}

	@Test
	void exportsVectorGraphics() throws Exception {
		DragData doc = doc();
		String svg = new String(write(doc, "svg"), StandardCharsets.UTF_8);
		// The SVG turns the text link into an xlink anchor.
		assertTrue(svg.contains("<a xlink:href=\"http://example.com/a\""));
		assertEquals(List.of("xdoc.xdoc", "1.svg", "2.svg", "3.svg", "back.swf", "meta.xml"), entries(write(doc, "svg.zip")));
		// the freehep path, which "pdf" takes when itext is not on the class path
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocExporter.writeByFormatName(doc, "pdf", out);
		byte[] pdf = out.toByteArray();
		// PDFFile parses the bytes, so a malformed PDF fails here before the page count is
		// checked.
		PDFFile file = new PDFFile(ByteBuffer.wrap(pdf));
		assertEquals(3, file.getNumPages());
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		// The raw bytes are decoded as ISO-8859-1 so each byte maps to one char. Both the text
		// link and the rect's link must appear as URI actions.
		assertTrue(text.contains("/URI (http://example.com/a)") && text.contains("/URI (http://example.com/box)"));
		// The Keywords metadata carries the source XML, which readDocument parses back to an equal
		// document.
		assertEquals(TransferUtil.toXml(doc, false), TransferUtil.toXml(DocExporter.readDocument(file.getStringMetadata("Keywords")), false));
		// The PS, SWF and EMF outputs are checked only by their leading bytes.
		assertTrue(new String(write(doc, "ps"), StandardCharsets.ISO_8859_1).startsWith("%!PS"));
		assertEquals("CWS", new String(write(doc, "swf"), 0, 3, StandardCharsets.ISO_8859_1));
		assertEquals(1, write(doc, "emf")[0]);
		out.reset();
		// Passing _withsource=false in the options drops xdoc.xdoc from svg.zip and leaves the
		// rest in the same order.
		DocExporter.writeDocument(doc, out, "svg.zip", Map.of("_withsource", "false"));
		assertEquals(List.of("1.svg", "2.svg", "3.svg", "back.swf", "meta.xml"), entries(out.toByteArray()));
		// For writeByFormatName the same switch is read from the document's attributes, and with
		// it set the Keywords metadata comes out empty.
		doc.attributes.put("_withsource", "false");
		out.reset();
		DocExporter.writeByFormatName(doc, "pdf", out);
		assertEquals("", new PDFFile(ByteBuffer.wrap(out.toByteArray())).getStringMetadata("Keywords"));
	}

	@Test
	void exportsTextAndCsv() throws Exception {
		DragData doc = doc();
		String txt = new String(write(doc, "txt"), StandardCharsets.UTF_8);
		// The text starts with the heading and keeps each paragraph's runs together: "a link" is
		// followed directly by the next run.
		assertTrue(txt.startsWith("Chapter one") && txt.contains("a link and 中文的文字。"));
		// log is checked to give exactly the same bytes as txt.
		assertEquals(txt, new String(write(doc, "log"), StandardCharsets.UTF_8));
		String csv = new String(write(doc, "csv"), StandardCharsets.UTF_8);
		assertTrue(csv.startsWith("Name,Qty" + System.lineSeparator() + "Row 1,7"));
		// split drops trailing empty strings, so a final line separator does not add to the count.
		// The 50 lines are the header plus rows 1 to 49.
		assertEquals(50, csv.split(System.lineSeparator()).length);
	}

	@Test
	void writesMergedCellsAndTablesInOneCsvGrid() throws Exception {
		// The first table has a cell spanning two columns that holds a comma, a cell in column 2
		// with quotes, and " x" with a leading space at row 1, column 1. A second table with one
		// column follows.
		DragData doc = DocExporter.readDocument("<xdoc><body><para><table colWidths=\"50,50,50\">"
				+ "<cell colSpan=\"2\"><para><text>a,b</text></para></cell><cell col=\"2\"><para><text>say \"hi\"</text></para></cell>"
				+ "<cell row=\"1\" col=\"1\"><para><text> x</text></para></cell></table></para>"
				+ "<para><table colWidths=\"50\"><cell><para><text>next</text></para></cell></table></para></body></xdoc>");
		String nl = System.lineSeparator();
		// Row 0: "a,b" is quoted because of its comma, the spanned column is left empty, and inner
		// quotes are doubled. Row 1: column 0 is empty, " x" is quoted, and column 2 is empty. The
		// second table's "next" is padded out to the three columns of the shared grid.
		assertEquals("\"a,b\",,\"say \"\"hi\"\"\"" + nl + ",\" x\"," + nl + "next,,", new String(write(doc, "csv"), StandardCharsets.UTF_8));
	}

	@Test
	void exportsHtmlAndCopiesFigures() throws Exception {
		DragData doc = doc();
		String html = new String(write(doc, "html"), StandardCharsets.UTF_8);
		// The title comes from meta, heading level 1 becomes an h1, and the column width of 200
		// becomes a pixel width on the td. Row 49 shows the whole table was written.
		assertTrue(html.contains("<title>Report</title>") && html.contains("<h1") && html.contains("<a href=\"http://example.com/a\">"));
		assertTrue(html.contains("<td style=\"width:200px") && html.contains("Row 49"));
		// Block 3 is the paragraph holding the rect and the input, and its first child is the
		// rect.
		Figure box = (Figure) ((BlockElement) doc.blocks.get(3)).children.get(0);
		ClipboardTransfer.copyToClipboard(box);
		// The clipboard holds several flavors of the one figure: its text, a string with its CSS
		// fill at flavor index 3, an image as wide as the 120-wide rect, and XML that parses back
		// into a document.
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		assertEquals("box", t.getTransferData(DataFlavor.stringFlavor));
		assertTrue(((String) t.getTransferData(t.getTransferDataFlavors()[3])).contains("background:#ff8080"));
		assertEquals(120, ((BufferedImage) t.getTransferData(DataFlavor.imageFlavor)).getWidth());
		DragData copy = DocExporter.readDocument((String) t.getTransferData(TransferFlavors.figureFlavor));
		assertEquals("box", ((BlockElement) copy.blocks.get(0)).children.get(0).toString());
	}

	@Test
	void exportsToFilesAndHttp() throws Exception {
		DragData doc = doc();
		File file = dir.resolve("out.csv").toFile();
		// The output starts with the CSV header, so the format follows the .csv extension of the
		// path.
		DocExporter.exportToTarget(doc, file.getPath());
		assertTrue(Files.readString(file.toPath()).startsWith("Name,Qty"));
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", x -> {
			byte[] body = x.getRequestBody().readAllBytes();
			// The reply echoes the body length and the query string, so the assertion can check
			// both what was sent and where.
			byte[] reply = ("got " + body.length + " bytes for " + x.getRequestURI().getQuery()).getBytes();
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		server.start();
		try {
			String reply = DocExporter.exportToTargetFormat(doc, "http://127.0.0.1:" + server.getAddress().getPort() + "/up", "txt");
			// The body is the same size as a txt export, and the query carries name=Report, the
			// document's meta title.
			assertEquals("got " + write(doc, "txt").length + " bytes for name=Report", reply);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void writesThroughAPluginFormat() throws Exception {
		// The plug-in class is named by doc.xFormat. The finally block clears it so later tests do
		// not get the upper format.
		SysMgr.setProperty("doc.xFormat", UpperCaseFormat.class.getName());
		try {
			DragData doc = doc();
			// The upper format writes the source XML in upper case.
			assertEquals(TransferUtil.toXml(doc, true).toUpperCase(), new String(write(doc, "upper"), StandardCharsets.UTF_8));
			// Lookup ignores case for writers, and the plug-in registers no reader.
			assertNotNull(FormatRegistry.getWriteableFormat("UPPER"));
			assertEquals(null, FormatRegistry.getReadableFormat("upper"));
		} finally {
			SysMgr.setProperty("doc.xFormat", null);
		}
	}
}
