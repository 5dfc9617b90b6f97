/*
 * Checks DocExporter reading and writing spreadsheets, rtf and doc, slide shows, html, markdown,
 * svg, source code, csv and pdf, and png output of files read from disk. Each source is built in
 * memory with Apache POI, the iText classes or ImageIO, or written as a file into the temporary
 * directory. The document read back is checked through runs and text, which flatten every
 * non-empty text run into one '|'-separated string. Round trips send a document through write and
 * read it again to compare text. png sets the doc.maxImgPage property for one export and clears it
 * in finally, so later tests find it unset.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.sl.usermodel.GroupShape;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TextBox;
import org.apache.poi.sl.usermodel.TextRun;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvotec.util.SysMgr;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.style.RtfFont;

/** The office formats through DocExporter: xls, xlsx, doc, rtf, ppt, pptx, html, md, svg, code, pdf. */
class OfficeFormatsTest {
	/**
	 * JUnit creates a fresh directory for each test; the svg, pdf, html and png files are written
	 * there.
	 */
	@TempDir
	File dir;

	static DragData read(byte[] data, String format) throws Exception {
		return DocExporter.readDocumentFromStream(new ByteArrayInputStream(data), format);
	}

	static byte[] write(DragData doc, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocExporter.writeDocument(doc, out, format, new HashMap());
		return out.toByteArray();
	}

	/** The text runs of the element and all it holds, in order. */
	static List runs(Element2 el) {
		List list = new ArrayList();
		// Only TextAttributeCollector elements with non-empty text are kept, so empty runs never
		// add a '|'; the element comes before its children, depth first.
		if (el instanceof TextAttributeCollector && ((TextAttributeCollector) el).text.length() > 0)
			list.add(el);
		for (int i = 0; i < el.children.size(); i++)
			list.addAll(runs((Element2) el.children.get(i)));
		return list;
	}

	static List runs(DragData doc) {
		List list = new ArrayList();
		for (int i = 0; i < doc.blocks.size(); i++)
			list.addAll(runs((Element2) doc.blocks.get(i)));
		return list;
	}

	/**
	 * Each run is followed by '|': runs "Intro " and "bold" give "Intro |bold|", and a document
	 * with no runs gives "".
	 */
	static String text(DragData doc) {
		StringBuffer sb = new StringBuffer();
		List list = runs(doc);
		for (int i = 0; i < list.size(); i++)
			sb.append(((TextAttributeCollector) list.get(i)).text).append('|');
		return sb.toString();
	}

	static ElementBuilder table(DragData doc, int block) {
		// The table is taken to be the first child of the given block.
		return (ElementBuilder) ((BlockElement) doc.blocks.get(block)).children.get(0);
	}

	@Test
	void readsEachSheetAsATable() throws Exception {
		// The same sheets are built in the binary and the XML workbook model, and each is read
		// under its own format name.
		Workbook[] books = { new HSSFWorkbook(), new XSSFWorkbook() };
		String[] formats = { "xls", "xlsx" };
		for (int k = 0; k < books.length; k++) {
			Sheet sheet = books[k].createSheet("Sales");
			Font bold = books[k].createFont();
			bold.setBold(true);
			CellStyle style = books[k].createCellStyle();
			style.setFont(bold);
			Row row = sheet.createRow(0);
			row.createCell(0).setCellValue("Name");
			row.getCell(0).setCellStyle(style);
			row.createCell(1).setCellValue(3.5);
			// A formula B1*2 on 3.5 must read back as 7, the result rather than the formula's
			// text.
			sheet.createRow(1).createCell(0).setCellFormula("B1*2");
			// Merges both cells of the second row; they read back as one cell with colSpan 2.
			sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 1));
			// A second sheet, to check that each sheet becomes its own table.
			books[k].createSheet("Notes").createRow(0).createCell(0).setCellValue("x");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			books[k].write(out);
			DragData doc = read(out.toByteArray(), formats[k]);
			// Each sheet yields its name and then its cells, in sheet order.
			assertEquals("Sales|Name|3.5|7|Notes|x|", text(doc), formats[k]);
			// Four blocks, a title and a table for each sheet; block 1 holds the first table and
			// carries pageBreak.
			assertEquals(4, doc.blocks.size());
			assertTrue(((BlockElement) doc.blocks.get(1)).pageBreak);
			ElementBuilder table = table(doc, 1);
			// Two row heights, one for each row of the sheet.
			assertEquals(2, ElementBuilder.toSizes(table.rowHeights, 0).length);
			assertTrue(((TextAttributeCollector) runs(table).get(0)).bold);
			// The cells come in row order, Name and 3.5 and then the merged cell at index 2.
			RowElement merged = (RowElement) table.children.get(2);
			assertEquals(2, merged.colSpan);
		}
	}

	static byte[] rtf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document rtf = new Document();
		// The writer is attached before open, so what is added to the document goes to out.
		RtfWriter2.getInstance(rtf, out);
		rtf.open();
		Paragraph p = new Paragraph();
		p.add(new Chunk("Plain ", new RtfFont("Arial", 12)));
		// The 18 pt bold italic red run is checked on read: its size comes back as 24, that is 18
		// * 4 / 3.
		p.add(new Chunk("bold red", new RtfFont("Courier New", 18, com.lowagie.text.Font.BOLD | com.lowagie.text.Font.ITALIC, Color.RED)));
		rtf.add(p);
		Paragraph second = new Paragraph("Second");
		second.setAlignment(Paragraph.ALIGN_CENTER);
		rtf.add(second);
		rtf.close();
		return out.toByteArray();
	}

	@Test
	void readsParagraphsAndRunsOfRtfAndDoc() throws Exception {
		// a doc that holds RTF, as Word saves and WordExporter writes it, is read as RTF
		String[] formats = { "rtf", "doc" };
		for (int k = 0; k < formats.length; k++) {
			DragData doc = read(rtf(), formats[k]);
			assertEquals("Plain |bold red|Second|", text(doc));
			TextAttributeCollector run = (TextAttributeCollector) runs(doc).get(1);
			assertTrue(run.bold && run.italic);
			assertEquals(Color.RED, run.fontColor);
			assertEquals(24, run.fontSize);
			assertEquals("Courier New", run.fontName);
			// Block 1 is the centred paragraph "Second".
			assertEquals("center", ((BlockElement) doc.blocks.get(1)).align);
		}
	}

	@Test
	void readsOnePageASlideWithItsTextBoxes() throws Exception {
		SlideShow[] shows = { new HSLFSlideShow(), new XMLSlideShow() };
		String[] formats = { "ppt", "pptx" };
		for (int k = 0; k < shows.length; k++) {
			// Two slides, each with one bold 24 pt text box at 30,60 sized 300x90.
			for (int i = 1; i <= 2; i++) {
				TextBox box = shows[k].createSlide().createTextBox();
				box.setAnchor(new Rectangle(30, 60, 300, 90));
				TextRun run = box.setText("Slide " + i);
				run.setFontSize(24.0);
				run.setBold(true);
			}
			// a group's box is placed by its interior frame
			GroupShape group = ((Slide) shows[k].getSlides().get(0)).createGroup();
			// The group frame of 200x100 shows an interior of 100x50, a factor of 2, so the inner
			// box at 50,0 sized 50x50 lands at 400,150 sized 100x100 on the slide; times 4/3 that
			// is 533,200 sized 133x133.
			group.setAnchor(new Rectangle(300, 150, 200, 100));
			group.setInteriorAnchor(new Rectangle(0, 0, 100, 50));
			TextBox inner = group.createTextBox();
			inner.setAnchor(new Rectangle(50, 0, 50, 50));
			inner.setText("In a group");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			shows[k].write(out);
			DragData doc = read(out.toByteArray(), formats[k]);
			// Each slide becomes one block holding a Figure as tall as the page.
			assertEquals(960, doc.getPageSetup().width, formats[k]);
			assertEquals(2, doc.blocks.size());
			Figure page = (Figure) ((BlockElement) doc.blocks.get(1)).children.get(0);
			assertEquals(doc.getPageSetup().height, page.height);
			Figure box = (Figure) page.children.get(0);
			// 30,60 sized 300x90 times 4/3 gives 40,80 sized 400x120.
			assertEquals(new Rectangle(40, 80, 400, 120), box.getBounds());
			TextAttributeCollector run = (TextAttributeCollector) runs(box).get(0);
			assertEquals("Slide 2", run.text);
			// 24 * 4 / 3 = 32.
			assertEquals(32, run.fontSize);
			assertTrue(run.bold);
			Figure first = (Figure) ((BlockElement) doc.blocks.get(0)).children.get(0);
			assertEquals(new Rectangle(533, 200, 133, 133), ((Figure) first.children.get(1)).getBounds(), formats[k]);
			HashMap options = new HashMap();
			options.put("_firstpage", "true");
			// The _firstpage option reads only the first slide, so only one block comes back.
			assertEquals(1, DocExporter.readDocumentFromStreamFull(new ByteArrayInputStream(out.toByteArray()), formats[k], "", options).blocks.size());
		}
	}

	/**
	 * A base64 PNG, inlined as data URIs in the html and markdown inputs.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

	@Test
	void readsHtmlAndMarkdown() throws Exception {
		DragData html = DocExporter.readDocument("<html><head><title>Page</title></head><body><h2>Head</h2>"
				+ "<p style='text-align:center'>A <span style='font-weight:bold;color:#00ff00'>b<i>i</i></span> <a href='http://x.test/'>link</a></p>"
				+ "<table><tr><td rowspan=2>R</td><td>1</td></tr><tr><th>2</th></tr></table>"
				+ "<img src='data:image/png;base64," + PNG + "' width=10 height=20><ol><li>x<li>y</ol></body></html>");
		assertEquals("Page", html.getString("title"));
		assertEquals(2, ((BlockElement) html.blocks.get(0)).headingLevel);
		assertEquals("center", ((BlockElement) html.blocks.get(1)).align);
		// The runs are Head, "A ", b, i, " " and link, so index 3 is the italic run inside the
		// styled span and index 5 is the link.
		TextAttributeCollector i = (TextAttributeCollector) runs(html).get(3), link = (TextAttributeCollector) runs(html).get(5);
		assertTrue(i.bold && i.italic && i.fontColor.equals(Color.GREEN), "the span's style goes on inside");
		assertEquals("http://x.test/", link.href);
		ElementBuilder table = table(html, 2);
		// Since R spans two rows, the th cell of the second row lands at row 1, column 1.
		RowElement two = (RowElement) table.children.get(2);
		assertEquals(2, ((RowElement) table.children.get(0)).rowSpan);
		assertEquals(1, two.row);
		assertEquals(1, two.col);
		assertTrue(((TextAttributeCollector) runs(two).get(0)).bold);
		// Blocks are heading, paragraph, table, image and the two list items, so block 5 is the
		// second item, numbered "2.".
		assertEquals("2.", ((BlockElement) html.blocks.get(5)).bullet);
		ImageElement img = (ImageElement) ((BlockElement) html.blocks.get(3)).children.get(0);
		assertEquals(new Rectangle(0, 0, 10, 20), img.getBounds());
		assertTrue(img.getImage() != null);
		assertEquals("a|in|", text(DocExporter.readDocument("<html><body><table><tbody><tr><td>a</td>"
				+ "<td><table><tr><td>in</td></tr></table></td></tr></tbody></table></body></html>")), "a table in a cell adds no rows");

		DragData md = DocExporter.readDocumentWithHint("text:# Title\n\nSome *em*\n\n| a | b |\n|---|---|\n| 1 | 2 |\n\n"
				+ "![i](data:image/png;base64," + PNG + ")\n", "md");
		assertEquals("Title", md.getString("title"));
		assertTrue(((TextAttributeCollector) runs(md).get(2)).italic);
		assertEquals("Title|Some |em|a|b|1|2|", text(md));
		// Four cells, a and b from the header row and 1 and 2 from the body; the delimiter row
		// adds none.
		assertEquals(4, table(md, 2).children.size());
		assertInstanceOf(ImageElement.class, ((BlockElement) md.blocks.get(3)).children.get(0));
	}

	@Test
	void readsSvgAndSourceCode() throws Exception {
		// The whole SVG is kept as one SvgElement holding the source text, with bounds from width
		// and height; its title becomes the document's title.
		DragData svg = read("<svg xmlns='http://www.w3.org/2000/svg' width='200' height='100'><title>Box</title><rect width='200' height='100'/></svg>"
				.getBytes("UTF-8"), "svg");
		SvgElement pic = (SvgElement) ((BlockElement) svg.blocks.get(0)).children.get(0);
		assertEquals(new Rectangle(0, 0, 200, 100), pic.getBounds());
		assertTrue(pic.text.startsWith("<svg"));
		assertEquals("Box", svg.getString("title"));

		// A block comment spans two source lines and is followed by a string literal; each source
		// line becomes a block.
		DragData java = read("class A { /* a\nb */ String s = \"x\"; }\n".getBytes("UTF-8"), "java");
		assertEquals("java", java.getString("title"));
		assertEquals(2, java.blocks.size());
		List first = runs((BlockElement) java.blocks.get(0));
		// The first run, the keyword, is bold in SourceCodeReader.FONT.
		TextAttributeCollector keyword = (TextAttributeCollector) first.get(0);
		assertTrue(keyword.bold);
		assertEquals(SourceCodeReader.FONT, keyword.fontName);
		// the comment goes on in the next line, then a string
		List second = runs((BlockElement) java.blocks.get(1));
		assertEquals("b */", ((TextAttributeCollector) second.get(0)).text);
		assertEquals(Color.GRAY, ((TextAttributeCollector) second.get(0)).fontColor);
		assertEquals("\"x\"", ((TextAttributeCollector) second.get(2)).text);
		DragData sql = read("SELECT a FROM t -- all".getBytes("UTF-8"), "sql");
		// Keywords, the plain text between them and the -- comment each form their own run.
		assertEquals("SELECT| a |FROM| t |-- all|", text(sql));
		// The extension txt has no source language.
		assertNull(SourceCodeReader.getLanguage("txt"));
	}

	static DragData sample() throws Exception {
		return DocExporter.readDocument("<html><body><p>Intro <b>bold</b></p><table><tr><td colspan=2>Wide</td></tr>"
				+ "<tr><td>1</td><td>2.5</td></tr></table></body></html>");
	}

	@Test
	void writesXlsPptDocAndRtfThatReadBack() throws Exception {
		DragData doc = sample();
		// In table view only the table is written, so after the first run only the table's cells
		// remain.
		doc.setView("table");
		DragData xls = read(write(doc, "xls"), "xls");
		ElementBuilder grid = table(xls, 1);
		// Drops everything up to the first '|', which is the first run, and compares what is left
		// with the table's cells.
		assertEquals("Wide|1|2.5|", text(xls).substring(text(xls).indexOf('|') + 1));
		assertEquals(2, ((RowElement) grid.children.get(0)).colSpan);
		doc.setView("page");
		// In page view the paragraph comes through as one "Intro bold" cell ahead of the table.
		assertTrue(text(read(write(doc, "xls"), "xls")).contains("Intro bold|Wide|1|2.5|"));

		DragData ppt = read(write(doc, "ppt"), "ppt");
		String slide = text(ppt);
		assertTrue(slide.startsWith("Intro |bold|Wide|1|2.5|"), slide);
		Figure page = (Figure) ((BlockElement) ppt.blocks.get(0)).children.get(0);
		// The first box on the slide lies to the right of x 0.
		assertTrue(((Figure) page.children.get(0)).x > 0);

		for (String format : new String[] { "doc", "rtf" }) {
			DragData back = read(write(doc, format), format);
			// Read back from doc or rtf, a table row is one run with a tab after each cell, e.g.
			// "1\t2.5\t".
			assertEquals("Intro |bold|Wide\t|1\t2.5\t|", text(back), format);
			assertTrue(((TextAttributeCollector) runs(back).get(1)).bold);
		}
	}

	@Test
	void writesPdfThroughItext() throws Exception {
		DragData doc = DocExporter.readDocument("<html><body><p>Intro <a href='http://x.test/'>go</a></p></body></html>");
		for (String format : new String[] { "pdf", "s.pdf" }) {
			byte[] pdf = write(doc, format);
			PdfReader reader = new PdfReader(pdf);
			assertTrue(((String) reader.getInfo().get("Producer")).contains("iText"), format);
			// The link must appear as a URI entry in the raw bytes; ISO-8859-1 maps each byte to
			// one char.
			assertTrue(new String(pdf, "ISO-8859-1").contains("/URI(http://x.test/)"));
			assertEquals(1, reader.getNumberOfPages());
			// pdf draws the text as shapes, s.pdf keeps it as text
			assertEquals(format.equals("s.pdf"), new PdfTextExtractor(reader).getTextFromPage(1).contains("Intro"), format);
			// Reading the pdf back gives the same runs as the source document.
			assertEquals(text(doc), text(read(pdf, "pdf")));
		}
	}

	@Test
	void readsQuotedCsvFields() throws Exception {
		// Covers a quoted comma, a doubled quote, a quoted newline, CRLF and LF row ends, and an
		// empty first field.
		DragData doc = read("a,\"b,c\"\r\n\"x\"\"y\",\"two\nlines\"\n,last".getBytes("UTF-8"), "csv");
		ElementBuilder table = table(doc, 0);
		// The empty first field of the last row adds no run, because runs skips empty text.
		assertEquals("a|b,c|x\"y|two\nlines|last|", text(doc));
		assertEquals(3, ElementBuilder.toSizes(table.rowHeights, 0).length);
		// Six cells, three rows of two, the empty field included.
		assertEquals(6, table.children.size());
	}

	/** The document read from the file, written as png: the first doc.maxImgPage pages one below the other. */
	static BufferedImage png(File file, int pages) throws Exception {
		// The property sets how many pages are stacked in the png; finally resets it even when the
		// export throws.
		SysMgr.setProperty("doc.maxImgPage", String.valueOf(pages));
		try {
			return ImageIO.read(new ByteArrayInputStream(write(DocExporter.readDocument(file.getPath()), "png")));
		} finally {
			SysMgr.setProperty("doc.maxImgPage", null);
		}
	}

	@Test
	void svgReadIsDrawnInThePng() throws Exception {
		File svg = new File(dir, "shapes.svg");
		Files.writeString(svg.toPath(), "<svg xmlns='http://www.w3.org/2000/svg' width='300' height='100'>"
				+ "<rect x='0' y='0' width='100' height='100' fill='#ff0000'/><circle cx='150' cy='50' r='40' fill='#0000ff'/>"
				+ "<text x='200' y='60' font-size='30' fill='#00ff00'>Hi</text></svg>");
		BufferedImage img = png(svg, 1);
		// Thresholds sit well under the shapes' areas: 10000 px for the square and about 5000 px
		// for the circle of radius 40.
		assertTrue(ExtEleJobsTest.count(img, 0, 0, img.getWidth(), img.getHeight(), 0xff0000) > 5000);
		assertTrue(ExtEleJobsTest.count(img, 0, 0, img.getWidth(), img.getHeight(), 0x0000ff) > 3000);
		assertTrue(ExtEleJobsTest.count(img, 0, 0, img.getWidth(), img.getHeight(), 0x00ff00) > 50);
	}

	@Test
	void plainPdfPagesAreDrawnInThePng() throws Exception {
		File pdf = new File(dir, "other.pdf");
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
		document.open();
		// Each page gets a paragraph and a red 4-unit stroke at y 400, drawn on the direct
		// content.
		for (int page = 0; page < 2; page++) {
			if (page > 0)
				document.newPage();
			document.add(new Paragraph("Page text " + page));
			PdfContentByte cb = writer.getDirectContent();
			cb.setRGBColorStroke(255, 0, 0);
			cb.setLineWidth(4);
			cb.moveTo(100, 400);
			cb.lineTo(400, 400);
			cb.stroke();
		}
		document.close();
		BufferedImage img = png(pdf, 2);
		// The png stacks both pages, so each half is checked for its red line and, in its top
		// quarter, for black text pixels.
		int h = img.getHeight() / 2;
		for (int page = 0; page < 2; page++) {
			assertTrue(ExtEleJobsTest.count(img, 0, page * h, img.getWidth(), h, 0xff0000) > 500, "line " + page);
			assertTrue(ExtEleJobsTest.count(img, 0, page * h, img.getWidth(), h / 4, 0) > 50, "text " + page);
		}
	}

	@Test
	void htmlFileFindsTheImageBesideIt() throws Exception {
		BufferedImage pic = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = pic.getGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 60, 40);
		ImageIO.write(pic, "png", new File(dir, "pic.png"));
		String text = "<html><body><h1>Head</h1><table><tr><td>a</td><td>b</td></tr></table><img src=\"pic.png\"></body></html>";
		File html = new File(dir, "page.html");
		Files.writeString(html.toPath(), text);
		BufferedImage img = png(html, 1);
		// The green picture of 60x40 covers 2400 px, so at least that many green pixels show that
		// the image beside the html file was found.
		assertTrue(ExtEleJobsTest.count(img, 0, 0, img.getWidth(), img.getHeight(), 0x00ff00) >= 2400);
		// Read from the same text rather than from the file, the document still gives heading
		// level 1 and the cell runs.
		DragData inline = DocExporter.readDocument(text);
		assertEquals(1, ((BlockElement) inline.blocks.get(0)).headingLevel);
		assertEquals("Head|a|b|", text(inline));
	}
}
