/*
 * Packs a document into an EPUB zip stream in a single call to write. The entries go in this
 * order: the mimetype entry, the embedded source if asked for, the container file, the chapter
 * XHTML pages built from the blocks, the PNG images gathered while those pages were built, the
 * cover, the package file and the NCX table of contents. writeBlock, writeRun, writeTable and
 * writeFigure build XHTML with dom4j into the current chapter body. writeFigure also appends to
 * the images list, and each image's 1-based position names both its file and its manifest id. The
 * zip and images fields carry the state of a write call between these methods.
 */
package com.beldarex.doc;

import com.alvotec.util.ColorUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes a document as an EPUB 2 book: a new chapter at each heading of level 1, paragraphs with
 * their styled runs, tables, and figures as PNG images; the information as the book's metadata
 * and the thumbnail as its cover. With the source embedded, XDOC/xdoc.xml holds the document,
 * which EpubReader reads in place of the chapters.
 */
public class EpubWriter {
	/**
	 * The namespace of each chapter page's html element.
	 */
	private static final String XHTML = "http://www.w3.org/1999/xhtml";
	/**
	 * The stream of the book being written; write sets it first, and both put methods write to it.
	 */
	private ZipOutputStream zip;
	/**
	 * Figure images in the order their img tags were written; the image at index i is written as
	 * images/(i+1).png, the name writeFigure gave it.
	 */
	private List images = new ArrayList();

	public void write(DragData doc, OutputStream out, Map options) throws Exception {
		zip = new ZipOutputStream(out);
		// the mimetype entry comes first and is stored, not compressed
		byte[] mime = "application/epub+zip".getBytes("US-ASCII");
		// EPUB readers expect this entry first and uncompressed; a STORED entry needs its size and
		// CRC set before putNextEntry, or ZipOutputStream throws a ZipException.
		ZipEntry entry = new ZipEntry("mimetype");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(mime.length);
		CRC32 crc = new CRC32();
		crc.update(mime);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(mime);
		// The source goes under a path outside OPS, so the manifest does not list it.
		if (DocUtils.isSourceIncluded(options)) {
			ByteArrayOutputStream src = new ByteArrayOutputStream();
			TransferUtil.write(doc, src);
			put("XDOC/xdoc.xml", src.toByteArray());
		}
		// The container names OPS/content.opf as the package file, which is written further down
		// under that exact path.
		Document container = DocumentHelper.createDocument();
		Element rootfile = container.addElement("container", "urn:oasis:names:tc:opendocument:xmlns:container")
				.addAttribute("version", "1.0").addElement("rootfiles").addElement("rootfile");
		rootfile.addAttribute("full-path", "OPS/content.opf").addAttribute("media-type", "application/oebps-package+xml");
		put("META-INF/container.xml", container);

		// chapters
		List chapters = new ArrayList(), titles = new ArrayList();
		// The body of the chapter being filled; null until the first block.
		Element body = null;
		for (int i = 0; i < doc.blocks.size(); i++) {
			BlockElement block = (BlockElement) doc.blocks.get(i);
			// A level 1 heading starts a new chapter unless the current body is still empty, so a
			// book that opens with such a heading gets no empty first chapter. Blocks [h1 A, p, h1
			// B] give chapters titled A and B; a leading plain paragraph instead gives a first
			// chapter titled by the document's title.
			if (body == null || block.headingLevel == 1 && body.elements().size() > 0) {
				body = newChapter(chapters, doc.getString("title"));
				titles.add(block.headingLevel == 1 ? textOf(block) : doc.getString("title"));
			}
			writeBlock(body, block);
		}
		// A document with no blocks still gets one chapter, which also takes the figures below.
		if (body == null) {
			body = newChapter(chapters, doc.getString("title"));
			titles.add(doc.getString("title"));
		}
		// Figures outside the paragraphs go at the end of the last chapter, each in its own
		// paragraph.
		for (int i = 0; i < doc.figures.size(); i++)
			writeFigure(body.addElement("p"), (Figure) doc.figures.get(i));
		for (int i = 0; i < chapters.size(); i++)
			put("OPS/chapter" + (i + 1) + ".xhtml", (Document) chapters.get(i));
		// Images are written after the chapters, since writeFigure fills the list while the pages
		// are built.
		for (int i = 0; i < images.size(); i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write((BufferedImage) images.get(i), "png", png);
			put("OPS/images/" + (i + 1) + ".png", png.toByteArray());
		}
		BufferedImage thumb = doc.getThumbnail();
		if (thumb != null) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(thumb, "png", png);
			put("OPS/cover.png", png.toByteArray());
		}
		// One random id per book, shared by the package's dc:identifier and the NCX's dtb:uid.
		String uid = "urn:uuid:" + UUID.randomUUID();

		// package
		Document opf = DocumentHelper.createDocument();
		Element pkg = opf.addElement("package", "http://www.idpf.org/2007/opf");
		pkg.addAttribute("version", "2.0").addAttribute("unique-identifier", "uid");
		Element meta = pkg.addElement("metadata");
		meta.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
		meta.addElement("dc:identifier").addAttribute("id", "uid").setText(uid);
		meta.addElement("dc:title").setText(doc.getString("title", "XDOC"));
		meta.addElement("dc:language").setText(doc.getString("lang", "zh-CN"));
		// Pairs of a document info key and the Dublin Core element it becomes; an empty value
		// writes no element.
		String[][] props = { { "author", "creator" }, { "desc", "description" }, { "createDate", "date" }, { "org", "publisher" } };
		for (int i = 0; i < props.length; i++)
			if (doc.getString(props[i][0]).length() > 0)
				meta.addElement("dc:" + props[i][1]).setText(doc.getString(props[i][0]));
		// The cover meta names the manifest item with id cover, which is added below only when
		// there is a thumbnail.
		if (thumb != null)
			meta.addElement("meta").addAttribute("name", "cover").addAttribute("content", "cover");
		Element manifest = pkg.addElement("manifest");
		item(manifest, "ncx", "toc.ncx", "application/x-dtbncx+xml");
		for (int i = 0; i < chapters.size(); i++)
			item(manifest, "chapter" + (i + 1), "chapter" + (i + 1) + ".xhtml", "application/xhtml+xml");
		for (int i = 0; i < images.size(); i++)
			item(manifest, "image" + (i + 1), "images/" + (i + 1) + ".png", "image/png");
		if (thumb != null)
			item(manifest, "cover", "cover.png", "image/png");
		// The spine reads the chapters in the order they were made and names the NCX item as its
		// table of contents.
		Element spine = pkg.addElement("spine").addAttribute("toc", "ncx");
		for (int i = 0; i < chapters.size(); i++)
			spine.addElement("itemref").addAttribute("idref", "chapter" + (i + 1));
		put("OPS/content.opf", opf);

		// table of contents
		Document ncx = DocumentHelper.createDocument();
		Element root = ncx.addElement("ncx", "http://www.daisy.org/z3986/2005/ncx/").addAttribute("version", "2005-1");
		root.addElement("head").addElement("meta").addAttribute("name", "dtb:uid").addAttribute("content", uid);
		root.addElement("docTitle").addElement("text").setText(doc.getString("title", "XDOC"));
		Element navMap = root.addElement("navMap");
		// One nav point per chapter, with playOrder counting from 1; titles holds exactly one
		// entry per chapter.
		for (int i = 0; i < chapters.size(); i++) {
			Element point = navMap.addElement("navPoint").addAttribute("id", "nav" + (i + 1))
					.addAttribute("playOrder", String.valueOf(i + 1));
			point.addElement("navLabel").addElement("text").setText((String) titles.get(i));
			point.addElement("content").addAttribute("src", "chapter" + (i + 1) + ".xhtml");
		}
		put("OPS/toc.ncx", ncx);
		// Closing the zip writes its central directory and closes the output stream passed in.
		zip.close();
	}

	/**
	 * The joined display text of a block's text runs, trimmed, used as a chapter title.
	 */
	private static String textOf(BlockElement block) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < block.children.size(); i++)
			if (block.children.get(i) instanceof TextAttributeCollector)
				sb.append(((TextAttributeCollector) block.children.get(i)).getDisplayText());
		return sb.toString().trim();
	}

	private static void item(Element manifest, String id, String href, String type) {
		manifest.addElement("item").addAttribute("id", id).addAttribute("href", href).addAttribute("media-type", type);
	}

	private static Element newChapter(List chapters, String title) {
		Document page = DocumentHelper.createDocument();
		Element html = page.addElement("html", XHTML);
		html.addElement("head").addElement("title").setText(title);
		chapters.add(page);
		return html.addElement("body");
	}

	private void writeBlock(Element parent, BlockElement block) {
		// Heading levels 1 to 6 map to h1 to h6; any other level, including 0, gives a paragraph.
		Element p = parent.addElement(block.headingLevel > 0 && block.headingLevel < 7 ? "h" + block.headingLevel : "p");
		StringBuffer css = new StringBuffer();
		// Left is the default alignment, so it writes no style.
		if (!block.align.equals("left"))
			css.append("text-align:").append(block.align).append(";");
		if (block.backColor != null)
			css.append("background-color:").append(ColorUtil.toHex(block.backColor, false)).append(";");
		if (css.length() > 0)
			p.addAttribute("style", css.toString());
		for (int i = 0; i < block.children.size(); i++) {
			Object child = block.children.get(i);
			// A table is added to the parent rather than inside p, because XHTML allows no table
			// in a paragraph, so it follows p in the parent.
			if (child instanceof TextAttributeCollector)
				writeRun(p, (TextAttributeCollector) child);
			else if (child instanceof ElementBuilder)
				writeTable(parent, (ElementBuilder) child);
			else if (child instanceof Figure)
				writeFigure(p, (Figure) child);
		}
		// a paragraph that held only a table
		if (p.nodeCount() == 0 && block.children.size() > 0)
			parent.remove(p);
	}

	private void writeRun(Element p, TextAttributeCollector run) {
		// The limit -1 keeps trailing empty strings, so "a\nb\n" gives ["a","b",""] and ends with
		// a br, keeping the last line break.
		String[] lines = run.getDisplayText().split("\n", -1);
		Element el = p;
		// A link wraps the styled span.
		if (run.href.length() > 0)
			el = el.addElement("a").addAttribute("href", run.href);
		StringBuffer css = new StringBuffer();
		css.append("font-size:").append(run.fontSize).append("px;");
		if (run.fontColor != null)
			css.append("color:").append(ColorUtil.toHex(run.fontColor, false)).append(";");
		if (run.backColor != null)
			css.append("background-color:").append(ColorUtil.toHex(run.backColor, false)).append(";");
		if (run.bold)
			css.append("font-weight:bold;");
		if (run.italic)
			css.append("font-style:italic;");
		// Both flags give "underline line-through"; underline alone leaves a trailing space in the
		// value.
		if (run.underline > 0 || run.strike)
			css.append("text-decoration:").append(run.underline > 0 ? "underline " : "").append(run.strike ? "line-through" : "").append(";");
		el = el.addElement("span").addAttribute("style", css.toString());
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				el.addElement("br");
			el.addText(lines[i]);
		}
	}

	private void writeFigure(Element p, Figure fig) {
		// The image is added before its tag is written, so images.size() is already its 1-based
		// number.
		images.add(Figure.toImage(fig));
		p.addElement("img").addAttribute("src", "images/" + images.size() + ".png")
				.addAttribute("width", String.valueOf(fig.width)).addAttribute("height", String.valueOf(fig.height))
				.addAttribute("alt", fig.name == null ? "" : fig.name);
	}

	/** Cells in grid order; a cell covered by another's span is left out. */
	private void writeTable(Element parent, ElementBuilder table) {
		// prepare grows rowHeights and colWidths to hold every cell, so the grid sizes counted
		// from them cover each cell's place.
		table.prepare();
		int rows = ElementBuilder.toSizes(table.rowHeights, 24).length, cols = ElementBuilder.toSizes(table.colWidths, 96).length;
		Figure[][] grid = new Figure[rows][cols];
		boolean[][] covered = new boolean[rows][cols];
		for (int i = 0; i < table.children.size(); i++) {
			Figure cell = (Figure) table.children.get(i);
			// A cell off the grid, or at a place already covered by an earlier cell's span, is
			// left out.
			if (cell.row < 0 || cell.col < 0 || cell.row >= rows || cell.col >= cols || covered[cell.row][cell.col])
				continue;
			grid[cell.row][cell.col] = cell;
			// Each place of the span past the anchor is marked covered, but the anchor is not. A
			// cell at (0,0) with colSpan 2 marks (0,1), so row 0 gets one td with colspan 2. A
			// span of 0 or less marks nothing.
			for (int r = cell.row; r < Math.min(rows, cell.row + cell.rowSpan); r++)
				for (int c = cell.col; c < Math.min(cols, cell.col + cell.colSpan); c++)
					covered[r][c] = r > cell.row || c > cell.col;
		}
		Element el = parent.addElement("table").addAttribute("style", "border-collapse:collapse;");
		for (int r = 0; r < rows; r++) {
			Element tr = el.addElement("tr");
			for (int c = 0; c < cols; c++) {
				Figure cell = grid[r][c];
				// Places with no cell emit no td.
				if (cell == null || covered[r][c])
					continue;
				Element td = tr.addElement("td").addAttribute("style", "border:1px solid #000;");
				if (cell.rowSpan > 1)
					td.addAttribute("rowspan", String.valueOf(cell.rowSpan));
				if (cell.colSpan > 1)
					td.addAttribute("colspan", String.valueOf(cell.colSpan));
				// Only the cell's paragraphs are written; each becomes a p or heading inside the
				// td, and a table among them becomes a nested table.
				for (int k = 0; k < cell.children.size(); k++)
					if (cell.children.get(k) instanceof BlockElement)
						writeBlock(td, (BlockElement) cell.children.get(k));
			}
		}
	}

	private void put(String name, Document xml) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The compact format writes the XML without added indentation.
		XMLWriter writer = new XMLWriter(b, OutputFormat.createCompactFormat());
		writer.write(xml);
		writer.flush();
		put(name, b.toByteArray());
	}

	/**
	 * Entries here take ZipOutputStream's default method, deflated.
	 */
	private void put(String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
