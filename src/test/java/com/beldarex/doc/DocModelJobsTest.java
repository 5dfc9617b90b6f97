/*
 * Checks how the document model loads and saves. An XDoc built from a file path, a file URL, an
 * HTTP address or xml text must give the same xml. The jdoc json must carry the same document, and
 * DocExporter must write and read every file kind. copyTree must copy every element type, and the
 * text exporters must give the document's text. sample() builds one xml document holding most
 * element kinds, and most tests compare xml after a round trip.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.hg.xdoc.XDoc;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The model's jobs: loading xdoc and jdoc, reading and writing through DocExporter, copying, text. */
class DocModelJobsTest {
	@TempDir
	Path dir;

	static String sample() {
		// Only pixel 0,0 is set to red; the loaded image is checked at that pixel.
		BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xff0000);
		String png = ImageUtil.toBase64(img);
		// The body has three paragraphs and two floating elements, the rect and the group, which
		// the counts below expect.
		return "<xdoc version=\"10.7.8\"><meta title=\"Report\" author=\"Ann\"/><paper width=\"600\" topMargin=\"48\"/><body>"
				+ "<para align=\"center\" headingLevel=\"1\"><text bold=\"true\" fontSize=\"20\">Title</text></para>"
				+ "<para><text>Plain </text><text italic=\"true\" fontColor=\"#ff0000\">red</text>"
				+ "<img width=\"2\" height=\"2\" src=\"data:image/png;base64," + png + "\"/></para>"
				+ "<para><table colWidths=\"50,50,50\" rowHeights=\"20,20\">"
				+ "<cell col=\"0\" colSpan=\"2\"><para><text>A</text></para></cell>"
				+ "<cell col=\"2\"><para><text>B</text></para></cell>"
				+ "<cell row=\"1\" rowSpan=\"1\"><para><text>C</text></para></cell></table></para>"
				+ "<rect x=\"10\" y=\"10\" width=\"100\" fillColor=\"#00ff00\" name=\"box\"><para><text>box</text></para></rect>"
				+ "<group x=\"5\" kind=\"1\"><shape typeName=\"ellipse\" width=\"20\"/><path pathData=\"M 0 0 L 10 10\"/></group>"
				+ "</body></xdoc>";
	}

	/** The xml without the names that elements get when the file gives none. */
	static String same(String xml) {
		// For example, name="x12" is removed while name="box" stays.
		return xml.replaceAll(" name=\"x\\d+\"", "");
	}

	/**
	 * Exposes the loaded DragData to the test through doc().
	 */
	static class Doc extends XDoc {
		Doc(String url) throws Exception {
			super(url);
		}

		DragData doc() {
			return getDoc();
		}
	}

	@Test
	void xdocLoadsFromPathUrlHttpAndTextAndItsXmlReadsBackTheSame() throws Exception {
		File file = dir.resolve("a.xdoc").toFile();
		Files.write(file.toPath(), sample().getBytes(StandardCharsets.UTF_8));
		// Port 0 picks a free port, and the handler sends the sample on every request to
		// /doc.xdoc.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/doc.xdoc", ex -> {
			byte[] b = sample().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		server.start();
		try {
			String http = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.xdoc";
			String xml = new Doc(sample()).toXml();
			for (String url : new String[] { file.getPath(), file.toURI().toString(), http }) {
				// Path, file URL and HTTP URL must all give the reference xml once generated names
				// are dropped; the url is the failure message.
				assertEquals(same(xml), same(new Doc(url).toXml()), url);
			}
			// Loading xml written by toXml gives it back exactly, generated names included.
			assertEquals(xml, new Doc(xml).toXml());
			DragData doc = new Doc(xml).doc();
			assertEquals("Report", doc.getString("title"));
			assertEquals(600, doc.getPageSetup().width);
			assertEquals(48, doc.getPageSetup().getTopMargin());
			assertEquals(3, doc.blocks.size());
			assertEquals(2, doc.figures.size());
			// Child 1 of paragraph 1 is the red italic run; the mask drops alpha before comparing.
			TextAttributeCollector red = (TextAttributeCollector) ((BlockElement) doc.blocks.get(1)).children.get(1);
			assertTrue(red.italic);
			assertEquals(0xff0000, red.fontColor.getRGB() & 0xffffff);
			ImageElement img = (ImageElement) ((BlockElement) doc.blocks.get(1)).children.get(2);
			assertEquals(0xff0000, ((BufferedImage) img.getImage()).getRGB(0, 0) & 0xffffff);
			// Paragraph 2 wraps the table, whose first cell keeps colSpan 2.
			ElementBuilder table = (ElementBuilder) ((BlockElement) doc.blocks.get(2)).children.get(0);
			assertEquals(2, ((RowElement) table.children.get(0)).colSpan);
			assertEquals(1, doc.sections.size());
			// BOX finds the figure named box, so the lookup ignores case.
			assertEquals("box", DocUtils.findFigure(doc, "BOX").name);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void jdocCarriesTheSameDocument() throws Exception {
		Doc d = new Doc(sample());
		String json = d.toJson();
		assertTrue(json.startsWith("{"));
		// Reading the json back must give the document's own xml.
		assertEquals(d.toXml(), TransferUtil.toXml(DocExporter.readDocument(json), true));
		// Parsing the json and writing it again gives the same text.
		assertEquals(json, JsonConverter.toJson(JsonConverter.parse(json)));
		// A bare json array is read as the body's content.
		DragData content = DocExporter.readDocument("[{\"tag\":\"para\",\"children\":[{\"tag\":\"text\",\"text\":\"hi\"}]}]");
		assertEquals("hi", content.blocks.get(0).toString());
		// Loose text inside para and rect is kept as text too.
		DragData mixed = TransferUtil.parse("<xdoc><body><para>Hello <text bold=\"true\">you</text></para><rect>boxed</rect></body></xdoc>");
		assertEquals("Hello you", mixed.blocks.get(0).toString());
		assertEquals("boxed", TextExporter.toText((Element2) mixed.figures.get(0)).trim());
	}

	@Test
	void documentsRoundTripThroughFilesStreamsAndZip() throws Exception {
		DragData doc = TransferUtil.parse(sample());
		String xml = TransferUtil.toXml(doc, true);
		// Each extension picks a format, and reading the file back must give the same xml.
		for (String name : new String[] { "b.xdoc", "b.jdoc", "b.json", "x.zip" }) {
			String path = dir.resolve(name).toString();
			DocExporter.exportToTarget(doc, path);
			assertEquals(xml, TransferUtil.toXml(DocExporter.readDocument(path), true), name);
		}
		List entries = new ArrayList();
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(dir.resolve("x.zip").toFile()))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;)
				entries.add(e.getName());
		}
		// The zip holds xdoc.xdoc and then meta.xml.
		assertEquals(List.of("xdoc.xdoc", "meta.xml"), entries);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocExporter.writeDocument(doc, out, "jdoc", new HashMap());
		// The jdoc bytes written just before are read back through "*" to the same xml.
		DragData back = DocExporter.readDocumentFromStream(new ByteArrayInputStream(out.toByteArray()), "*");
		assertEquals(xml, TransferUtil.toXml(back, true));

		// An unknown format fails with the localized message naming it.
		HgException unknown = assertThrows(HgException.class, () -> DocExporter.writeDocument(doc, new ByteArrayOutputStream(), "abc", new HashMap()));
		assertEquals(LocaleSettings.getString("doc.OutputFormatNotSupport", "abc"), unknown.getMessage());
		Path broken = dir.resolve("broken.xdoc");
		// An unclosed document fails with HgException, whose cause is the dom4j parse error.
		Files.write(broken, "<xdoc><body><para>".getBytes(StandardCharsets.UTF_8));
		HgException bad = assertThrows(HgException.class, () -> DocExporter.readDocument(broken.toString()));
		assertInstanceOf(org.dom4j.DocumentException.class, bad.getCause());
	}

	@Test
	void aTextFileByItsAbsolutePathIsTitledByItsName() throws Exception {
		Path file = dir.resolve("notes.txt");
		Files.write(file, "first line".getBytes(StandardCharsets.UTF_8));
		// The title is the file name without its extension: notes.txt gives notes.
		assertEquals("notes", DocExporter.readDocument(file.toString()).getString("title"));
	}

	@Test
	void copyTreeCopiesEveryElementKindWithItsChildren() throws Exception {
		DragData from = new DragData(), to = new DragData();
		// Each type in TYPES gets one attribute and one child and is copied into another document;
		// the copy keeps its class and attributes, belongs to the target, and has a new child
		// object.
		for (Class cls : TransferUtil.TYPES) {
			Element2 el = (Element2) cls.getConstructor(DragData.class).newInstance(from);
			el.setAttribute("tooltip", "${tip}");
			el.children.add(new TextAttributeCollector(from));
			Element2 copy = Element2.copyTree(to, el);
			assertEquals(cls, copy.getClass());
			assertEquals(to, copy.context);
			assertEquals(el.getAttributes(), copy.getAttributes(), cls.getName());
			assertEquals(1, copy.children.size());
			assertTrue(copy.children.get(0) != el.children.get(0));
		}
	}

	@Test
	void textExportersGiveTheDocumentText() throws Exception {
		DragData doc = TransferUtil.parse(sample());
		StringWriter sw = new StringWriter();
		new TextExporter().writeDoc(doc, new PrintWriter(sw));
		String nl = System.lineSeparator();
		// Lines follow document order: the heading, the mixed paragraph, cells A, B and C, one
		// empty line, then the rect's text.
		assertEquals("Title" + nl + "Plain red" + nl + "A" + nl + "B" + nl + "C" + nl + nl + "box" + nl, sw.toString());
		assertEquals("Plain red" + nl, TextExporter.toText((Element2) doc.blocks.get(1)));
		// each child's text on its own line, an image's empty
		assertEquals("Title\nPlain \nred\n", DocTextExtractor.extractText(new Figure(doc) {
			{
				children.add(doc.blocks.get(0));
				children.add(doc.blocks.get(1));
			}
		}));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The txt format writes exactly what TextExporter writes.
		DocExporter.writeDocument(doc, out, "txt", new HashMap());
		assertEquals(sw.toString(), out.toString("UTF-8"));
		assertNotNull(doc.blocks.get(0).toString());
	}
}
