/*
 * Exercises the writers and readers behind DocExporter for docx, epub, pdf, jpd and jar, plus the
 * web form's HtmlPageWriter and FormRequest. sample builds one document holding the features each
 * format must carry: styles, a link, an image, merged cells, page fields and a header. write and
 * read run DocExporter on byte arrays, while zip and unzip build and open containers so single
 * parts can be inspected. Documents are compared as xml after removing generated names. request
 * fakes a servlet request with a dynamic proxy so FormRequest can be tested without a container.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alvotec.util.SysMgr;
import com.hg.jpdviewer.Document2;
import com.hg.jpdviewer.JpdViewer;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the formats: docx, epub, pdf, jpd and jar, and the web form page. */
class FormatsJobsTest {
	/**
	 * A fresh temporary folder for each test, used for the jpd and jar files.
	 */
	@TempDir
	File dir;

	/**
	 * The image is black except for a red top-left pixel. The readers check that pixel to show the
	 * image bytes came through.
	 */
	static String png(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xff0000);
		return ImageUtil.toBase64(img);
	}

	/** Paragraphs with styled runs, a table with merged cells, an image and a header with page fields. */
	static String sample() {
		// The table is 3 columns by 2 rows. A spans columns 0 and 1, B at column 2 spans both
		// rows, and C fills row 1, column 0. $[page] and $[pages] are page fields, and back holds
		// the header.
		return "<xdoc version=\"10.7.8\"><meta title=\"Report\" author=\"Ann\"/><body>"
				+ "<para align=\"center\" headingLevel=\"1\"><text bold=\"true\" fontSize=\"24\">Title</text></para>"
				+ "<para><text>Plain </text><text italic=\"true\" fontColor=\"#ff0000\">red</text>"
				+ "<text href=\"http://example.com/\">link</text></para>"
				+ "<para><img width=\"40\" height=\"20\" src=\"data:image/png;base64," + png(40, 20) + "\"/></para>"
				+ "<para><table colWidths=\"60,60,60\" rowHeights=\"24,24\">"
				+ "<cell colSpan=\"2\"><para><text>A</text></para></cell><cell col=\"2\" rowSpan=\"2\"><para><text>B</text></para></cell>"
				+ "<cell row=\"1\"><para><text>C</text></para></cell></table></para>"
				+ "<para><text>page $[page] of $[pages]</text></para>"
				+ "</body><back><para><text>Header $[page]</text></para></back></xdoc>";
	}

	/**
	 * Arguments are taken as key, value pairs, so an odd count throws when the last key has no
	 * value.
	 */
	static Map options(String... kv) {
		HashMap map = new HashMap();
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		return map;
	}

	static byte[] write(DragData doc, String format, Map options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocExporter.writeDocument(doc, out, format, options);
		return out.toByteArray();
	}

	static DragData read(byte[] data, String format) throws Exception {
		return DocExporter.readDocumentFromStream(new ByteArrayInputStream(data), format);
	}

	/** The xml without the names that elements get when the file gives none. */
	static String xml(DragData doc) {
		// Elements the file leaves unnamed get x plus digits on reading. Removing these names lets
		// a round trip compare equal.
		return TransferUtil.toXml(doc, true).replaceAll(" name=\"x\\d+\"", "");
	}

	static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		// LinkedHashMap keeps the zip's entry order, which the epub test relies on to find
		// mimetype first.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	/**
	 * Arguments alternate name and content. A String is stored as UTF-8, and anything else must be
	 * a byte[].
	 */
	static byte[] zip(Object... nameAndContent) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(b)) {
			for (int i = 0; i < nameAndContent.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) nameAndContent[i]));
				Object c = nameAndContent[i + 1];
				out.write(c instanceof String ? ((String) c).getBytes(StandardCharsets.UTF_8) : (byte[]) c);
			}
		}
		return b.toByteArray();
	}

	static Document parse(byte[] xml) throws Exception {
		// dom4j throws on markup that isn't well formed, which is what the docx test uses.
		return com.alvotec.util.XmlUtil.createSAXReader().read(new ByteArrayInputStream(xml));
	}

	static BlockElement block(DragData doc, int i) {
		return (BlockElement) doc.blocks.get(i);
	}

	static TextAttributeCollector run(DragData doc, int block, int i) {
		// The i-th child of the given body block, cast to a text run.
		return (TextAttributeCollector) block(doc, block).children.get(i);
	}

	@Test
	void docxIsWrittenAsWordprocessingMLAndReadBack() throws Exception {
		// An image added to back gives the header an image of its own, so it needs a relationship
		// and a media part.
		DragData doc = TransferUtil.parse(sample().replace("<back>", "<back><img width=\"4\" height=\"4\" src=\"data:image/png;base64," + png(4, 4) + "\"/>"));
		// Without the source, reading back must rebuild the document from the WordprocessingML
		// parts alone.
		byte[] docx = write(doc, "docx", options("_withsource", "false"));
		Map<String, byte[]> parts = unzip(docx);
		for (Map.Entry<String, byte[]> e : parts.entrySet())
			if (!e.getKey().endsWith(".png"))
				parse(e.getValue());
		String types = new String(parts.get("[Content_Types].xml"), StandardCharsets.UTF_8);
		assertTrue(types.contains("/word/header1.xml") && types.contains("Extension=\"png\""));
		assertEquals("Report", parse(parts.get("docProps/core.xml")).getRootElement().element("title").getText());
		String header = new String(parts.get("word/header1.xml"), StandardCharsets.UTF_8);
		// $[page] in the header is written as a PAGE field.
		assertTrue(header.contains("<w:instrText>PAGE</w:instrText>"), header);
		String body = new String(parts.get("word/document.xml"), StandardCharsets.UTF_8);
		// $[pages] becomes NUMPAGES. The colSpan of 2 becomes gridSpan, B's rowSpan starts a
		// vMerge, and the image is embedded through a relationship.
		assertTrue(body.contains("<w:instrText>NUMPAGES</w:instrText>") && body.contains("<w:gridSpan w:val=\"2\"/>")
				&& body.contains("<w:vMerge w:val=\"restart\"/>") && body.contains("r:embed=\"rId"), body);
		// Two media parts: the body image and the header image.
		assertEquals(2, parts.keySet().stream().filter(n -> n.startsWith("word/media/")).count());
		String headerRels = new String(parts.get("word/_rels/header1.xml.rels"), StandardCharsets.UTF_8);
		// The header's image gets its own relationship id, and its rels file does not point back
		// at the header.
		assertTrue(headerRels.contains("media/rId11.png") && !headerRels.contains("header1.xml"), headerRels);

		DragData back = read(docx, "docx");
		assertEquals("Report", back.getString("title"));
		assertEquals(1, block(back, 0).headingLevel);
		assertEquals("center", block(back, 0).align);
		assertTrue(run(back, 0, 0).bold);
		// Block 1's runs are "Plain ", "red" and "link", so index 1 is the italic red one.
		assertTrue(run(back, 1, 1).italic);
		assertEquals(0xff0000, run(back, 1, 1).fontColor.getRGB() & 0xffffff);
		assertEquals("http://example.com/", run(back, 1, 2).href);
		ImageElement img = (ImageElement) block(back, 2).children.get(0);
		assertEquals(40, img.width);
		assertEquals(0xff0000, ((BufferedImage) img.image).getRGB(0, 0) & 0xffffff);
		// The table comes back as an ElementBuilder whose first cell keeps colSpan 2 and second
		// cell rowSpan 2.
		ElementBuilder table = (ElementBuilder) block(back, 3).children.get(0);
		assertEquals(2, ((Figure) table.children.get(0)).colSpan);
		assertEquals(2, ((Figure) table.children.get(1)).rowSpan);

		// with its source, the docx reads back as the document that was written
		DragData laidOut = TransferUtil.parse(sample());
		// The document read back with its source equals a prepared one, so the expected side is
		// prepared before the comparison.
		DocPreparer.prepare(laidOut);
		assertEquals(xml(laidOut), xml(read(write(TransferUtil.parse(sample()), "docx", options()), "docx")));
	}

	@Test
	void docxWritesEachLineOfARunWithAFieldOnce() throws Exception {
		// A single run holds a page field and a line break (&#10;) before "next".
		DragData doc = TransferUtil.parse("<xdoc><body><para><text>p $[page]&#10;next</text></para></body></xdoc>");
		String body = new String(unzip(write(doc, "docx", options("_withsource", "false"))).get("word/document.xml"), StandardCharsets.UTF_8);
		// Splitting with limit -1 keeps trailing pieces, so the piece count minus one is how many
		// times "next</w:t>" appears.
		assertEquals(1, body.split("next</w:t>", -1).length - 1, body);
	}

	@Test
	void fillPlaceholdersReplacesTheTextsOfADocx() throws Exception {
		// Two runs: one whose whole text is name, and one using #name#, ${name} and #n#.
		String w = "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
				+ "<w:p><w:r><w:t>name</w:t></w:r><w:r><w:t>Dear #name#, ${name} #n#</w:t></w:r></w:p></w:body></w:document>";
		byte[] in = zip("word/document.xml", w, "word/styles.xml", "<x>#name#</x>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HashMap params = new HashMap();
		params.put("name", "Li");
		// A value that isn't a String is written as its text, here 3.
		params.put("n", Integer.valueOf(3));
		DocxConverter.fillPlaceholders(new ByteArrayInputStream(in), out, params);
		Map<String, byte[]> parts = unzip(out.toByteArray());
		Element p = parse(parts.get("word/document.xml")).getRootElement().element("body").element("p");
		// The first run's text, which is exactly the key, becomes Li.
		assertEquals("Li", ((Element) p.elements("r").get(0)).elementText("t"));
		// Only the #key# form is filled; ${name} is left as written.
		assertEquals("Dear Li, ${name} 3", ((Element) p.elements("r").get(1)).elementText("t"));
		// Parts other than document.xml come through unchanged, even when they contain a
		// placeholder.
		assertEquals("<x>#name#</x>", new String(parts.get("word/styles.xml"), StandardCharsets.UTF_8));
	}

	/**
	 * The container points readers at OEBPS/content.opf.
	 */
	static final String CONTAINER = "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
			+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";

	/**
	 * The manifest order is chapter one, the cover and chapter two, so the cover image must not
	 * become a chapter. Chapter one refers to its image as ../img/a.png, relative to its text
	 * folder.
	 */
	static byte[] epub(String metadata) throws Exception {
		ByteArrayOutputStream cover = new ByteArrayOutputStream();
		// A 300 by 400 cover, which the reader scales for the thumbnail.
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", cover);
		String opf = "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">" + metadata
				+ "<manifest><item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>"
				+ "<item id=\"c2\" href=\"text/two.xhtml\" media-type=\"application/xhtml+xml\"/></manifest></package>";
		String one = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title/></head><body><h1>Chapter</h1>"
				+ "<p>Some <b>bold</b> and <i>italic</i><br/>text</p><p><img src=\"../img/a.png\"/></p></body></html>";
		String two = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p style=\"color:#0000ff\">Second</p></body></html>";
		return zip("mimetype", "application/epub+zip", "META-INF/container.xml", CONTAINER, "OEBPS/content.opf", opf,
				"OEBPS/text/one.xhtml", one, "OEBPS/text/two.xhtml", two, "OEBPS/img/a.png",
				java.util.Base64.getDecoder().decode(png(30, 10)), "OEBPS/cover.png", cover.toByteArray());
	}

	@Test
	void epubChaptersAndEmbeddedXdocAreReadAndEpubWriterReadsBack() throws Exception {
		DragData book = read(epub("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Book</dc:title>"
				+ "<dc:creator>Ann</dc:creator><meta name=\"cover\" content=\"cover\"/></metadata>"), "epub");
		assertEquals("Book", book.getString("title"));
		assertEquals("Ann", book.getString("author"));
		// The 300 by 400 cover comes back scaled to 180 high.
		assertEquals(180, book.getThumbnail().getHeight(), "the cover, scaled");
		// Four blocks: the heading, the mixed paragraph, the image paragraph and chapter two's
		// paragraph.
		assertEquals(4, book.blocks.size());
		assertEquals(1, block(book, 0).headingLevel);
		// Runs of block 1: "Some ", "bold", " and ", "italic", then the br as "\n", then "text".
		assertEquals("Some ", run(book, 1, 0).text);
		assertTrue(run(book, 1, 1).bold);
		assertTrue(run(book, 1, 3).italic);
		assertEquals("\n", run(book, 1, 4).text);
		ImageElement img = (ImageElement) block(book, 2).children.get(0);
		assertEquals(30, img.width);
		// The image path is resolved against the chapter's folder and its bytes embedded, so src
		// holds the data itself.
		assertEquals(0xff0000, ImageElement.decode(img.src).getRGB(0, 0) & 0xffffff, "embedded: the chapter's folder is gone");
		assertEquals(0x0000ff, run(book, 3, 0).fontColor.getRGB() & 0xffffff);

		DragData doc = TransferUtil.parse(sample());
		// There is no content.opf, so this document can come only from XDOC/xdoc.xml.
		byte[] withXdoc = zip("mimetype", "application/epub+zip", "XDOC/xdoc.xml", xml(doc), "META-INF/container.xml", CONTAINER);
		assertEquals(xml(doc), xml(read(withXdoc, "epub")));

		String source = xml(doc);
		byte[] written = write(doc, "epub", options());
		Map<String, byte[]> parts = unzip(written);
		// The written epub must store mimetype as its first entry.
		assertEquals("mimetype", parts.keySet().iterator().next());
		assertTrue(parts.containsKey("XDOC/xdoc.xml") && parts.containsKey("OPS/toc.ncx"));
		assertEquals(source, xml(read(written, "epub")));
		// Without the source, reading works from the chapters, which still carry the title,
		// heading, italic run and colSpan.
		DragData chapters = read(write(doc, "epub", options("_withsource", "false")), "epub");
		assertEquals("Report", chapters.getString("title"));
		assertEquals(1, block(chapters, 0).headingLevel);
		assertEquals("Title", run(chapters, 0, 0).text);
		assertTrue(run(chapters, 1, 1).italic);
		assertEquals(2, ((Figure) ((ElementBuilder) block(chapters, 3).children.get(0)).children.get(0)).colSpan);
	}

	@Test
	void pdfWithItsXdocReadsBackAndAPlainPdfGivesOneSvgAPage() throws Exception {
		DragData doc = TransferUtil.parse(sample());
		// A page break before block 4 gives the document two pages.
		block(doc, 4).pageBreak = true;
		byte[] pdf = write(doc, "pdf", options());
		assertEquals(xml(doc), xml(read(pdf, "pdf")));

		// The property is restored to true in finally so later writes keep their source.
		SysMgr.setProperty("doc.withSource", "false");
		byte[] plain;
		try {
			plain = write(doc, "pdf", options());
		} finally {
			SysMgr.setProperty("doc.withSource", "true");
		}
		// A plain pdf reads back as one block per page, each holding an SvgElement.
		DragData pages = read(plain, "pdf");
		assertEquals(2, pages.blocks.size());
		SvgElement svg = (SvgElement) block(pages, 1).children.get(0);
		// The expected width is the page width times both factors, truncated by the int cast.
		assertEquals((int) (doc.getPageSetup().width * 0.75 * 1.33), svg.width);
		assertTrue(svg.text.contains("<svg"), svg.text);
		// The page read back has no left margin.
		assertEquals(0, pages.getPageSetup().getLeftMargin());
	}

	@Test
	void jpdOpensInTheViewerTheJarRunsAndTheJpdReadsBack() throws Exception {
		DragData doc = TransferUtil.parse(sample());
		File jpd = new File(dir, "doc.jpd");
		// exportToTarget picks the format from the file's extension.
		DocExporter.exportToTarget(doc, jpd.getPath());
		Map<String, byte[]> entries = unzip(Files.readAllBytes(jpd.toPath()));
		assertTrue(!entries.containsKey("META-INF/MANIFEST.MF"), "a .jpd has no viewer");
		// Document2 reads the pages from the entries under com/hg/jpd/0/, and its count must match
		// the source's.
		Document2 pages = new Document2(new HashMap(entries), "com/hg/jpd/0/");
		assertEquals(doc.pageCount, pages.pageCount);
		assertEquals("Report", pages.title);
		assertEquals(xml(doc), xml(DocExporter.readDocument(jpd.getPath())));

		File jar = new File(dir, "doc.jar");
		DocExporter.exportToTarget(doc, jar.getPath());
		try (JarFile j = new JarFile(jar)) {
			// The jar names the viewer as its main class, so java -jar starts it.
			assertEquals("com.hg.jpdviewer.JpdFrame", j.getManifest().getMainAttributes().getValue("Main-Class"));
		}
		// The viewer and the launched jar need a display, so the rest is skipped when the
		// environment is headless.
		assumeFalse(GraphicsEnvironment.isHeadless());
		JpdViewer viewer = new JpdViewer();
		viewer.open(jpd.getPath());
		assertEquals("Report", viewer.getCurrentView().getTitle());
		// The jar is started with the running JVM's java, with error output merged into standard
		// output.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getPath())
				.redirectErrorStream(true).start();
		try {
			// Still running after 4 seconds means the viewer did not exit. exitValue is only read
			// when it did stop.
			assertTrue(!p.waitFor(4, TimeUnit.SECONDS), () -> "the viewer stopped: " + p.exitValue());
			// Nothing may have been printed, including errors, since both streams are merged.
			assertEquals(0, p.getInputStream().available(), "nothing is reported");
		} finally {
			// The process is killed in every case, so no viewer outlives the test.
			p.destroyForcibly();
		}
	}

	/** A request as a servlet container gives it: a url-encoded body becomes parameters. */
	static HttpServletRequest request(String contentType, byte[] body) {
		// Parameters are only parsed for url-encoded bodies. Each pair must hold '=', or substring
		// throws.
		Map<String, String> params = new HashMap<>();
		if (contentType.startsWith("application/x-www-form-urlencoded"))
			for (String kv : new String(body, StandardCharsets.UTF_8).split("&"))
				params.put(java.net.URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
						java.net.URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		InputStream in = new ByteArrayInputStream(body);
		// A minimal stream over the body; isFinished always answers false and isReady true.
		ServletInputStream sin = new ServletInputStream() {
			public int read() throws IOException {
				return in.read();
			}

			public boolean isFinished() {
				return false;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener l) {
			}
		};
		// The proxy answers four methods and returns null for every other one.
		return (HttpServletRequest) Proxy.newProxyInstance(FormatsJobsTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getContentType":
						return contentType;
					case "getParameter":
						return params.get(args[0]);
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getInputStream":
						return sin;
					default:
						return null;
					}
				});
	}

	@Test
	void webFormIsWrittenAndItsPostParsedUrlEncodedAndMultipart() throws Exception {
		DragData doc = TransferUtil.parse("<xdoc><meta title=\"Form\"/><body><para><text>Name </text>"
				+ "<input name=\"who\" type=\"text\" placeholder=\"your name\"/></para>"
				+ "<para><input name=\"photo\" type=\"image\"/></para></body></xdoc>");
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Arguments include the context path /app and the options, whose who=Li fills the field's
		// value. The last one is the form's path.
		new HtmlPageWriter().writeHtml(doc, page, "/app", "k", "/res", options("who", "Li"), "forms/a.xdoc");
		String html = page.toString("UTF-8");
		// The form posts to the context path plus /xdoc.
		assertTrue(html.contains("<form id=\"xform\" name=\"xform\" action=\"/app/xdoc\" method=\"post\">"), html);
		assertTrue(html.contains("<input class=\"form-control\" id=\"who\" name=\"who\" placeholder=\"your name\" type=\"text\" value=\"Li\""), html);
		// An image input is written as a hidden field with class ximage.
		assertTrue(html.contains("id=\"photo\" name=\"photo\" class=\"ximage\" type=\"hidden\""), html);
		// The form's path is sent back in _xdoc, prefixed with ./.
		assertTrue(html.contains("name=\"_xdoc\" type=\"hidden\" value=\"./forms/a.xdoc\""), html);
		// a script that the request names is loaded from this site only
		page.reset();
		// A script given as a full URL on another host is left out of the page.
		new HtmlPageWriter().writeHtml(doc, page, "/app", "k", "/res", options("_script", "http://x.test/a.js"), "");
		assertFalse(page.toString("UTF-8").contains("x.test"));
		page.reset();
		// A relative script path is written as a script tag.
		new HtmlPageWriter().writeHtml(doc, page, "/app", "k", "/res", options("_script", "form/js/extra.js"), "");
		assertTrue(page.toString("UTF-8").contains("<script src=\"form/js/extra.js\"></script>"));

		// + decodes to a space and %2F to a slash.
		FormRequest post = new FormRequest(request("application/x-www-form-urlencoded",
				"who=Li+Lei&_runinput=true&_xdoc=.%2Fforms%2Fa.xdoc".getBytes(StandardCharsets.UTF_8)));
		assertEquals("Li Lei", post.getString("who"));
		// toMap leaves out the underscore parameters _runinput and _xdoc.
		assertEquals(Map.of("who", "Li Lei"), post.toMap());

		String b = "----x1";
		// Two parts: a text field, and a file part whose filename has a Windows path.
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"who\"\r\n\r\nLi\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"C:\\pics\\me.png\"\r\nContent-Type: image/png\r\n\r\nPNG\r\n--"
				+ b + "--\r\n";
		FormRequest multi = new FormRequest(request("multipart/form-data; boundary=" + b, body.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Li", multi.getString("who"));
		// The file part comes back as a data URL built from its content type and its bytes in
		// base64.
		assertEquals("data:image/png;base64,UE5H", multi.getString("photo"));
	}
}
