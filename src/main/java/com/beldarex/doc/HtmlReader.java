/*
 * Builds a document from parsed HTML in one recursive walk. addContent goes through an element's
 * child nodes and carries down a style map that toStyle derives from each element's tag and
 * attributes; text becomes styled runs. The field current holds the paragraph that runs and inline
 * images are appended to: block tags set it to null before and after their content, so whatever
 * follows opens a new paragraph, and paragraph creates one on demand. Tables are built cell by
 * cell, with current saved and restored around them, and pre elements are handed to
 * SourceCodeReader.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.FileUtil;
import com.alvotec.util.MimeTypes;
import com.alvotec.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

/**
 * Reads HTML as a document: paragraphs, headings, lists, preformatted code, rules, tables and
 * images, with the text styles of the inline tags and of their style attributes.
 */
public class HtmlReader {
	/**
	 * The tag lists are wrapped in commas and searched for the tag with a comma on each side, so
	 * only whole names match: "p" finds ",p," but "a" doesn't match inside ",aside,".
	 */
	private static final String BLOCKS = ",p,div,section,article,header,footer,main,nav,aside,blockquote,center,form,dd,dt,dl,figure,figcaption,address,";
	private static final String SKIPPED = ",head,script,style,title,noscript,template,";
	/** h1 to h6 in pixels */
	private static final int[] HEADING_SIZES = { 29, 24, 21, 19, 16, 14 };

	private DragData doc;
	/** the paragraph that inline content goes into; null starts a new one */
	private BlockElement current;
	/**
	 * the folder of the file read: its images are embedded as data: URIs, so the document keeps
	 * them when the files are gone; null for text
	 */
	private File folder;

	/**
	 * hint names the resource the HTML comes from (a URL, or a path taken as its file: URL):
	 * relative image paths are taken from there.
	 */
	public static DragData read(Reader in, String hint) throws IOException {
		String base = hint == null ? "" : hint;
		if (base.length() > 0 && base.indexOf(':') < 2)
			base = new File(base).toURI().toString();
		// folder is null here, so images keep their src or resolved URL rather than being
		// embedded.
		return read(Jsoup.parse(StreamUtil.readAll(in), base), null);
	}

	/** Reads an XHTML file (an EPUB chapter) as XML; links stay as they are written. */
	public static DragData read(String path) throws IOException {
		File file = new File(path).getAbsoluteFile();
		// With an empty base, absUrl gives an empty string for relative links, so src and href
		// stay as written; the parent folder lets toImage embed the images.
		return read(Jsoup.parse(file, null, "", Parser.xmlParser()), file.getParentFile());
	}

	private static DragData read(org.jsoup.nodes.Document page, File folder) {
		HtmlReader reader = new HtmlReader();
		reader.folder = folder;
		reader.doc = new DragData();
		reader.doc.setView("web");
		if (page.title().length() > 0)
			reader.doc.attributes.put("title", page.title());
		// Only the body is walked, starting with an empty style and a list depth of 0.
		reader.addContent(page.body(), reader.doc.blocks, new HashMap(), 0);
		return reader.doc;
	}

	private void addContent(Element parent, ArrayList target, HashMap style, int depth) {
		// Each call has its own count, so the items of an ordered list are numbered 1., 2., ...
		// and a nested list starts again at 1.
		int number = 0;
		for (int i = 0; i < parent.childNodeSize(); i++) {
			Node node = parent.childNode(i);
			if (node instanceof TextNode) {
				String text = ((TextNode) node).text();
				// TextNode.text() collapses runs of whitespace; leading whitespace is also dropped
				// where a paragraph begins, so "  Hello" opening a paragraph is stored as "Hello",
				// while a space between inline runs is kept.
				if (current == null)
					text = text.replaceAll("^\\s+", "");
				if (text.length() > 0)
					addRun(target, style, text);
				continue;
			}
			if (!(node instanceof Element))
				continue;
			Element e = (Element) node;
			String tag = e.normalName();
			if (SKIPPED.indexOf("," + tag + ",") >= 0)
				continue;
			HashMap inner = toStyle(e, style);
			// Headings are bold, in the size of their level: h2 gets 24. current is cleared on
			// both sides, so the heading is a paragraph of its own.
			if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
				int level = tag.charAt(1) - '0';
				inner.put("bold", "true");
				inner.put("fontSize", String.valueOf(HEADING_SIZES[level - 1]));
				current = null;
				addContent(e, target, inner, depth);
				// A heading with no content makes no paragraph, so there is nothing to mark.
				if (current != null)
					current.headingLevel = level;
				current = null;
			} else if (BLOCKS.indexOf("," + tag + ",") >= 0) {
				current = null;
				addContent(e, target, inner, depth);
				current = null;
			} else if (tag.equals("ul") || tag.equals("ol")) {
				current = null;
				// Each nested list adds one to depth; its items are indented 24 per level, so a
				// top-level item gets 24 and an item of a list inside it 48.
				addContent(e, target, inner, depth + 1);
				current = null;
			} else if (tag.equals("li")) {
				current = null;
				// parent is the list being walked, so items directly under ol get "1.", "2.", ...
				// and all others a bullet. The bullet goes on a fresh paragraph, which the item's
				// content then fills.
				paragraph(target, inner).bullet = parent.normalName().equals("ol") ? ++number + "." : "•";
				current.leftIndent = 24 * depth;
				addContent(e, target, inner, depth);
				current = null;
			} else if (tag.equals("pre")) {
				current = null;
				Element code = e.selectFirst("code[class^=language-]");
				// substring(9) drops "language-", and the first word remains: class "language-java
				// x" gives "java".
				String lang = code == null ? null : SourceCodeReader.getLanguage(code.className().substring(9).split(" ")[0]);
				String text = e.wholeText();
				// wholeText keeps the whitespace and line breaks as written; one trailing newline
				// is dropped before the text is split into blocks.
				target.addAll(SourceCodeReader.toBlocks(doc, text.endsWith("\n") ? text.substring(0, text.length() - 1) : text, lang));
			} else if (tag.equals("table")) {
				current = null;
				paragraph(target, inner).children.add(toTable(e, inner));
				current = null;
			} else if (tag.equals("hr")) {
				current = null;
				HorizontalRule rule = new HorizontalRule(doc);
				// The rule spans the printable width and is 8 high, so HorizontalRule draws it at
				// y 4.
				rule.width = doc.getPageSetup().getPrintableWidth();
				rule.height = 8;
				paragraph(target, inner).children.add(rule);
				current = null;
			} else if (tag.equals("br"))
				addRun(target, inner, "\n");
			else if (tag.equals("img"))
				paragraph(target, inner).children.add(toImage(e));
			else
				addContent(e, target, inner, depth);
		}
	}

	/**
	 * The paragraph is created lazily, and align is read only when it is created, from the style
	 * of the content that opened it.
	 */
	private BlockElement paragraph(ArrayList target, HashMap style) {
		if (current == null) {
			current = new BlockElement(doc);
			if (style.containsKey("align"))
				current.align = (String) style.get("align");
			target.add(current);
		}
		return current;
	}

	private void addRun(ArrayList target, HashMap style, String text) {
		BlockElement block = paragraph(target, style);
		TextAttributeCollector run = new TextAttributeCollector(doc, style);
		run.setText(text);
		block.children.add(run);
	}

	/** The run style inside the element: its tag's style, then its attributes'. */
	private static HashMap toStyle(Element e, HashMap outer) {
		// A copy, so what is set here reaches only this element's content and not its siblings;
		// name is not passed on.
		HashMap style = new HashMap(outer);
		style.remove("name");
		String tag = e.normalName();
		if (tag.equals("b") || tag.equals("strong") || tag.equals("th"))
			style.put("bold", "true");
		else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("var"))
			style.put("italic", "true");
		else if (tag.equals("u") || tag.equals("ins"))
			style.put("underline", "1");
		else if (tag.equals("s") || tag.equals("strike") || tag.equals("del"))
			style.put("strike", "true");
		else if (tag.equals("code") || tag.equals("tt") || tag.equals("kbd") || tag.equals("samp"))
			style.put("fontName", SourceCodeReader.FONT);
		else if (tag.equals("sup") || tag.equals("sub"))
			style.put("vAlign", tag.equals("sup") ? "top" : "bottom");
		else if (tag.equals("a") && e.hasAttr("href")) {
			// absUrl is empty when no base can resolve the link, as for XHTML read as XML; the raw
			// href is then kept. Links are also underlined and blue.
			style.put("href", e.absUrl("href").length() > 0 ? e.absUrl("href") : e.attr("href"));
			style.put("underline", "1");
			style.put("fontColor", "#0000ff");
		} else if (tag.equals("font")) {
			if (e.hasAttr("color"))
				style.put("fontColor", e.attr("color"));
			if (e.hasAttr("face"))
				style.put("fontName", XFont.toInnerName(e.attr("face").split(",")[0].trim()));
		}
		// The align attribute is read before the CSS, so a text-align in style wins when both are
		// present.
		if (e.hasAttr("align"))
			style.put("align", toAlign(e.attr("align")));
		String[] css = e.attr("style").split(";");
		for (int i = 0; i < css.length; i++) {
			int k = css[i].indexOf(':');
			if (k < 0)
				continue;
			String key = css[i].substring(0, k).trim().toLowerCase(), value = css[i].substring(k + 1).trim();
			// font-weight counts as bold for "bold" or a numeric weight such as 700; 400 is not
			// bold. font-family takes the first family without quotes: "'Open Sans', Arial" gives
			// Open Sans.
			if (key.equals("color"))
				style.put("fontColor", value);
			else if (key.equals("background-color") || key.equals("background"))
				style.put("backColor", value);
			else if (key.equals("font-weight"))
				style.put("bold", String.valueOf(value.equals("bold") || value.compareTo("600") >= 0 && Character.isDigit(value.charAt(0))));
			else if (key.equals("font-style"))
				style.put("italic", String.valueOf(value.equals("italic")));
			else if (key.equals("font-family"))
				style.put("fontName", XFont.toInnerName(value.split(",")[0].replace("'", "").replace("\"", "").trim()));
			else if (key.equals("font-size") && toPixels(value) > 0)
				style.put("fontSize", String.valueOf(toPixels(value)));
			else if (key.equals("text-decoration")) {
				// One value can set both underline and strike.
				if (value.indexOf("underline") >= 0)
					style.put("underline", "1");
				if (value.indexOf("line-through") >= 0)
					style.put("strike", "true");
			} else if (key.equals("text-align"))
				style.put("align", toAlign(value));
		}
		return style;
	}

	private static String toAlign(String s) {
		s = s.toLowerCase();
		// justify is stored as distribute, which HtmlExporter writes back as justify; any other
		// value gives left.
		return s.equals("center") || s.equals("right") ? s : s.equals("justify") ? "distribute" : "left";
	}

	/** "12pt", "16px" and "16" in pixels; 0 for other units. */
	private static int toPixels(String s) {
		try {
			// Points are converted at 4/3: "12pt" gives 16. An empty string, a percentage or any
			// other unit throws NumberFormatException and gives 0, which is how missing width or
			// span attributes show up.
			if (s.endsWith("pt"))
				return Math.round(Float.parseFloat(s.substring(0, s.length() - 2)) * 4 / 3);
			return Math.round(Float.parseFloat(s.endsWith("px") ? s.substring(0, s.length() - 2) : s));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private ImageElement toImage(Element e) {
		ImageElement image = new ImageElement(doc);
		String src = e.attr("src");
		// A data: URI, or a src that can't be made absolute, is kept as written; otherwise the
		// absolute URL is used.
		image.src = src.startsWith("data:") || e.absUrl("src").length() == 0 ? src : e.absUrl("src");
		// Only for a file read from disk and a src without a scheme: the file is read relative to
		// the folder and embedded with a MIME type taken from its extension.
		if (folder != null && src.indexOf(':') < 2)
			try {
				image.src = "data:" + MimeTypes.getMimeType(FileUtil.getExtension(src)) + ";base64,"
						+ Base64Codec.encodeBase64(Files.readAllBytes(Paths.get(folder.toURI().resolve(src))));
			} catch (Exception x) {
				// an image that can't be read keeps its path
			}
		// Missing or unreadable sizes come out as 0 from toPixels.
		image.width = toPixels(e.attr("width"));
		image.height = toPixels(e.attr("height"));
		// If either size is missing, the image is loaded in autosize so that it takes its own
		// size, then set back to normal so that later loads keep that size. If the image can't be
		// read, both sizes stay as they were given.
		if (image.width <= 0 || image.height <= 0) {
			image.sizeMode = "autosize";
			image.load();
			image.sizeMode = "normal";
		}
		int max = doc.getPageSetup().getPrintableWidth();
		// Wide images are scaled down to the printable width, keeping their ratio: 1200 by 900
		// with a limit of 600 becomes 600 by 450. height is computed first because it needs the
		// old width.
		if (image.width > max) {
			image.height = image.height * max / image.width;
			image.width = max;
		}
		if (e.hasAttr("alt"))
			image.tooltip = e.attr("alt");
		return image;
	}

	/**
	 * The rows of the table's own sections; a cell's place skips the places that row spans above
	 * it cover. The columns share the printable width, and the rows fit their content.
	 */
	private ElementBuilder toTable(Element e, HashMap style) {
		ElementBuilder table = new ElementBuilder(doc);
		ArrayList rows = new ArrayList();
		// Rows are the direct tr children and those of thead, tbody and tfoot, in the order
		// written; rows of nested tables aren't taken.
		for (Iterator it = e.children().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (child.normalName().equals("tr"))
				rows.add(child);
			else if (",thead,tbody,tfoot,".indexOf("," + child.normalName() + ",") >= 0)
				for (Iterator rt = child.children().iterator(); rt.hasNext();) {
					Element row = (Element) rt.next();
					if (row.normalName().equals("tr"))
						rows.add(row);
				}
		}
		// covered maps "row,col" to the cell that fills that place, spans included.
		HashMap covered = new HashMap();
		int cols = 0;
		BlockElement outer = current;
		for (int i = 0; i < rows.size(); i++) {
			int j = 0;
			for (Iterator it = ((Element) rows.get(i)).children().iterator(); it.hasNext();) {
				Element td = (Element) it.next();
				if (!td.normalName().equals("td") && !td.normalName().equals("th"))
					continue;
				// Places filled by an earlier span are skipped: with a rowspan 2 cell at column 0
				// of row 0, the first cell of row 1 goes to column 1.
				while (covered.containsKey(i + "," + j))
					j++;
				RowElement cell = new RowElement(doc);
				cell.row = i;
				cell.col = j;
				// toPixels also reads the span numbers; a missing or non-numeric span gives 0 and
				// is raised to 1.
				cell.rowSpan = Math.max(toPixels(td.attr("rowspan")), 1);
				cell.colSpan = Math.max(toPixels(td.attr("colspan")), 1);
				cell.padding = 2;
				cell.sizeMode = "autoheight";
				for (int r = i; r < i + cell.rowSpan; r++)
					for (int c = j; c < j + cell.colSpan; c++)
						covered.put(r + "," + c, cell);
				// Cleared so the cell's content starts its own paragraph in the cell's children.
				current = null;
				addContent(td, cell.children, toStyle(td, style), 0);
				// An empty cell still gets one empty paragraph.
				if (cell.children.size() == 0)
					paragraph(cell.children, style);
				table.children.add(cell);
				j += cell.colSpan;
				// cols is the widest row, spans included.
				cols = Math.max(cols, j);
			}
		}
		// Restores the paragraph that the caller created before calling, which the table goes
		// into.
		current = outer;
		StringBuffer heights = new StringBuffer(), widths = new StringBuffer();
		// Every row starts at 24; the columns share the printable width by integer division, so
		// 600 over 7 columns gives 85 each.
		for (int i = 0; i < rows.size(); i++)
			heights.append(i > 0 ? "," : "").append(24);
		for (int j = 0; j < cols; j++)
			widths.append(j > 0 ? "," : "").append(doc.getPageSetup().getPrintableWidth() / Math.max(cols, 1));
		table.rowHeights = heights.toString();
		table.colWidths = widths.toString();
		table.initCells();
		// fitHeight runs while sizeMode is autoheight, and the mode is then set back to normal.
		table.sizeMode = "autoheight";
		table.fitHeight();
		table.sizeMode = "normal";
		return table;
	}
}
