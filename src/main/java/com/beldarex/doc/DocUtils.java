package com.beldarex.doc;

import com.alvotec.util.CharsetUtil;
import com.alvotec.util.HgConfig;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.RowConverter;
import com.alvotec.util.SysMgr;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DocUtils {
	/** what exported files name as their creator, after the product */
	public static String creatorSuffix = "";
	/** the keywords that docx files carry */
	public static String keywords = "";
	/** where documents are published when the setting doc.server is empty: the document server stand-in's default address */
	public static String defaultServer = "http://localhost:9720/";
	/** the settings file, xdoc.conf */
	public static HgConfig config = new HgConfig();
	/** set when the editor runs as the hosted service's applet (the applet's saas parameter) */
	public static boolean saas;

	private static final List TEXT_FORMATS = Arrays.asList(new String[] { "txt", "text", "log", "ini", "properties" });

	/**
	 * Makes the configured charset (sys.charset) the one that text decoding reads from the
	 * file.encoding property.
	 */
	public static void applyCharset() {
		if (CharsetUtil.charset != null && CharsetUtil.charset.length() > 0)
			System.setProperty("file.encoding", CharsetUtil.charset);
	}

	/** The most passes a loop of a template may make (doc.maxLoop); 0 for no limit. */
	public static int getMaxLoop() {
		return RowConverter.toInt(SysMgr.getProperty("doc.maxLoop", "10000"), 10000);
	}

	/** The text to show, or nullText where there is none (null or empty). */
	public static String formatText(String text, String nullText) {
		return text == null || text.length() == 0 ? nullText : text;
	}

	/** Formats written as plain text. */
	public static boolean isTextFormat(String format) {
		return TEXT_FORMATS.contains(format.toLowerCase());
	}

	/**
	 * Whether a written file carries the xdoc source: the option "_withsource", else the setting
	 * doc.withSource, which is on unless "false".
	 */
	public static boolean isSourceIncluded(Map options) {
		return MapUtil.getBoolean(options, "_withsource", !"false".equals(SysMgr.getProperty("doc.withSource")));
	}

	/** Whether only the first page is read or made: the option "_firstpage". */
	public static boolean isFirstPageOnly(Map options) {
		return MapUtil.getBoolean(options, "_firstpage", false);
	}

	/**
	 * The format of a stream from its first bytes, which are read and reset: zip-based formats by
	 * their first entry, pdf, the images, jdoc, xdoc, html and svg; anything else is txt.
	 */
	public static String detectFormat(BufferedInputStream in) throws IOException {
		in.mark(4096);
		byte[] head = new byte[4096];
		int n = 0, r;
		while (n < head.length && (r = in.read(head, n, head.length - n)) > 0)
			n += r;
		in.reset();
		String text = new String(head, 0, Math.max(n, 0), "ISO-8859-1");
		if (text.startsWith("PK")) {
			in.mark(1 << 20);
			ZipEntry first = new ZipInputStream(in).getNextEntry();
			in.reset();
			String name = first == null ? "" : first.getName();
			if (name.equals("mimetype") && text.indexOf("epub") > 0)
				return "epub";
			if (name.equals("[Content_Types].xml") || name.startsWith("word/") || name.startsWith("_rels/"))
				return text.indexOf("xl/") > 0 ? "xlsx" : text.indexOf("ppt/") > 0 ? "pptx" : "docx";
			return "zip";
		}
		if (text.startsWith("%PDF"))
			return "pdf";
		if (text.startsWith("\u0089PNG"))
			return "png";
		if (text.startsWith("\u00ff\u00d8"))
			return "jpg";
		if (text.startsWith("GIF8"))
			return "gif";
		if (text.startsWith("BM"))
			return "bmp";
		String t = text.trim();
		if (t.startsWith("{") || t.startsWith("["))
			return "jdoc";
		if (t.startsWith("<")) {
			String lower = t.toLowerCase();
			if (lower.indexOf("<xdoc") >= 0)
				return "xdoc";
			if (lower.indexOf("<svg") >= 0)
				return "svg";
			if (lower.indexOf("<html") >= 0 || lower.indexOf("<!doctype html") >= 0)
				return "html";
			return "xdoc";
		}
		return "txt";
	}

	/** A document that shows the error: its message in red. */
	public static DragData errorDocument(Exception e) {
		DragData doc = new DragData();
		BlockElement block = new BlockElement(doc);
		TextAttributeCollector text = block.createText();
		text.setText(e.getMessage() != null ? e.getMessage() : e.toString());
		text.fontColor = Color.RED;
		doc.blocks.add(block);
		return doc;
	}

	/** Makes the paragraph a heading of the level: 0 makes it body text again. */
	public static void setHeading(BlockElement block, int level) {
		block.headingLevel = level;
		for (int i = 0; i < block.children.size(); i++)
			if (block.children.get(i) instanceof TextAttributeCollector)
				((TextAttributeCollector) block.children.get(i)).bold = level > 0;
	}

	/**
	 * The figure of the name, ignoring case, in the document's content, layers and references; null
	 * when there is none.
	 */
	public static Figure findFigure(DragData doc, String name) {
		List[] lists = { doc.figures, doc.blocks, doc.back.children, doc.front.children, doc.layout.elements, doc.references };
		for (int i = 0; i < lists.length; i++) {
			for (int j = 0; j < lists[i].size(); j++) {
				Element2 el = ((Element2) lists[i].get(j)).findByName(name);
				if (el instanceof Figure)
					return (Figure) el;
			}
		}
		return null;
	}

	/** A file, URL or cloud path to read. */
	public static InputStream openStream(String path) throws IOException {
		return new ResourceLocator(path).getInputStream();
	}

	/** Reads the document at a file, URL or cloud path, in the format its name gives. */
	public static DragData openUrl(String url) throws Exception {
		return DocExporter.readDocument(url);
	}

	/**
	 * True when the path names a local file: a path, or a file: URL, but no other URL.
	 */
	public static boolean isFilePath(String path) {
		return path.startsWith("file:") || path.indexOf("://") < 0;
	}

	/**
	 * The file that a path or a file: URL names.
	 */
	public static File toFile(String path) {
		if (path.startsWith("file:"))
			return new File(java.net.URI.create(path));
		return new File(path);
	}

	/**
	 * Reads a document file in the format that its extension names.
	 */
	public static DragData readDocument(File file) throws Exception {
		return openUrl(file.getPath());
	}

	// the document client

	/** The extensions of the documents that the client uploads to the document server. */
	public static String[] getExtensions() {
		return new String[] { ".xdoc", ".jdoc", ".zip", ".pdf", ".docx", ".doc", ".rtf", ".xls", ".xlsx", ".ppt",
				".pptx", ".epub", ".html", ".txt", ".csv" };
	}

	/** Whether the editor edits the files of the extension: the document's own formats. */
	public static boolean isEditable(String ext) {
		ext = ext.toLowerCase();
		return ext.equals("xdoc") || ext.equals("jdoc");
	}

	/** Whether the settings name a document server (serverUrl) to work with. */
	public static boolean isServerMode() {
		return SysMgr.getProperty("serverUrl").length() > 0;
	}

	/** The name with the characters that a file name can't hold made "_". */
	public static String toFileName(String name) {
		return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static void setSaas(boolean isSaas) {
		saas = isSaas;
	}

	/** Reads the document at a file, URL or cloud path in the format, or by its name for "". */
	public static DragData createDocument(String url, String format) throws Exception {
		return DocExporter.readDocumentWithHint(url, format);
	}

	/**
	 * True when the file exists and can't be written: an editor doesn't change it.
	 */
	public static boolean isLocked(String path) {
		File file = path == null || path.length() == 0 || !isFilePath(path) ? null : toFile(path);
		return file != null && file.exists() && !file.canWrite();
	}

	/**
	 * Writes the document to the file, in the format that its extension names.
	 */
	public static void save(DragData doc, String path) throws HgException {
		DocExporter.exportToTarget(doc, path);
	}

	/**
	 * The figure of xdoc markup (an element such as &lt;rect&gt; or &lt;img&gt;) in the document;
	 * null when the markup is no figure.
	 */
	public static Figure parseFigure(DragData doc, String xml) {
		try {
			Element2 el = TransferUtil.readElement(doc, com.alvotec.util.XmlUtil.parseText(xml).getRootElement());
			return el instanceof Figure ? (Figure) el : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A snapshot as an image: an image as it is, a figure as it is drawn; else null.
	 */
	public static java.awt.Image toImage(Object snapshot) {
		if (snapshot instanceof java.awt.Image)
			return (java.awt.Image) snapshot;
		if (snapshot instanceof Figure)
			return Figure.toImage((Figure) snapshot);
		return null;
	}

	/**
	 * The kinds of files that documents are opened from.
	 */
	public static String[] getOpenFilters() {
		return new String[] { "xdoc", "jdoc", "json", "zip", "docx", "doc", "rtf", "pdf", "epub", "html", "htm", "txt", "csv" };
	}

	/**
	 * The document that the source text gives in the format ("" or "xdoc" for xdoc).
	 */
	public static DragData parseSource(String source, String format) throws Exception {
		return DocExporter.readDocumentFromStream(new java.io.ByteArrayInputStream(source.getBytes("utf-8")), format);
	}

	/**
	 * True for an element whose content is a link rather than its own: an image of a linked file.
	 */
	public static boolean isLinked(Element2 el) {
		return el instanceof ImageElement && ImageElement.LINK_KIND.equals(((ImageElement) el).sourceType);
	}

	/**
	 * The figure made ready in the document: placed in it, and sized to its content.
	 */
	public static Element2 build(DragData doc, Figure fig) {
		fig.setContext(doc);
		fig.relayout();
		return fig;
	}
}
