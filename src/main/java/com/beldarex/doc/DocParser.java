package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.FileUtil;
import com.alvotec.util.MimeTypes;
import com.alvotec.util.RowConverter;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.XmlUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Reads XHTML (an EPUB chapter, the value of an "html" input field) into a document: paragraphs,
 * headings and list items with their styled runs, images and tables. The page is read as XML, so
 * it must be well formed; a fragment without one root is read as the content of a div. Images
 * of files beside the page are embedded as data: URIs, so the document keeps them when the files
 * are gone.
 */
public class DocParser {
	private static final String BLOCKS = ",p,div,h1,h2,h3,h4,h5,h6,li,pre,blockquote,ul,ol,dl,dt,dd,section,article,"
			+ "header,footer,nav,aside,main,body,center,address,figure,figcaption,";
	private static final String SKIPPED = ",head,script,style,title,";
	private static final double[] HEADING_SCALE = { 2, 1.5, 1.17, 1, 0.83, 0.67 };

	private DragData doc = new DragData();
	/** the folder of the page, ending in a separator; "" for text */
	private String base;

	private DocParser(String base) {
		this.base = base;
	}

	public static DragData parse(String path) throws Exception {
		Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
		try {
			return new DocParser(new File(path).getAbsoluteFile().getParent() + File.separator).read(in);
		} finally {
			in.close();
		}
	}

	public static DragData parse(Reader in) throws Exception {
		return new DocParser("").read(in);
	}

	private DragData read(Reader in) throws Exception {
		String text = StreamUtil.readAll(in).trim();
		if (!text.startsWith("<?xml") && !text.startsWith("<!") && !text.startsWith("<html"))
			text = "<div>" + text + "</div>";
		SAXReader reader = XmlUtil.createSAXReader();
		// the DTD of XHTML is not fetched
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		Element root = reader.read(new StringReader(text)).getRootElement();
		if (root.element("body") != null)
			root = root.element("body");
		readBlocks(root, doc.blocks, new Style(), null);
		return doc;
	}

	/** The style of the runs and paragraphs being read. */
	private static class Style implements Cloneable {
		boolean bold, italic, strike;
		int underline, fontSize = XFont.defaultFontSize, heading;
		Color fontColor = Color.BLACK, backColor;
		String href = "", vAlign = "", align = "left", bullet = "";

		Style copy() {
			try {
				return (Style) clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Reads the children of a block element into paragraphs appended to blocks. Inline content
	 * goes into the open paragraph, made when needed; a nested block closes it. Returns the open
	 * paragraph, or null.
	 */
	private BlockElement readBlocks(Element el, List blocks, Style st, BlockElement open) {
		int item = 0;
		for (Iterator it = el.nodeIterator(); it.hasNext();) {
			Node node = (Node) it.next();
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				String s = el.getName().equals("pre") ? node.getText() : node.getText().replaceAll("\\s+", " ");
				if (open == null && s.trim().length() == 0)
					continue;
				open = addRun(open, blocks, st, s);
				continue;
			}
			if (!(node instanceof Element))
				continue;
			Element child = (Element) node;
			String name = child.getName().toLowerCase();
			if (SKIPPED.indexOf("," + name + ",") >= 0)
				continue;
			Style st2 = st.copy();
			applyCss(child, st2);
			if (name.equals("table")) {
				BlockElement block = newBlock(blocks, st2);
				block.children.add(readTable(child, st2));
				open = null;
			}
			else if (BLOCKS.indexOf("," + name + ",") >= 0) {
				if (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1))) {
					st2.heading = name.charAt(1) - '0';
					st2.bold = true;
					st2.fontSize = (int) Math.round(XFont.defaultFontSize * HEADING_SCALE[Math.min(st2.heading, 6) - 1]);
				}
				else if (name.equals("li")) {
					item++;
					st2.bullet = el.getName().equals("ol") ? item + "." : "\u2022";
				}
				if (child.attributeValue("align") != null)
					st2.align = child.attributeValue("align");
				readBlocks(child, blocks, st2, null);
				open = null;
			}
			else if (name.equals("br")) {
				open = addRun(open, blocks, st, "\n");
			}
			else if (name.equals("img")) {
				if (open == null)
					open = newBlock(blocks, st);
				ImageElement img = readImage(child);
				if (img != null)
					open.children.add(img);
			}
			else {
				if (name.equals("b") || name.equals("strong") || name.equals("th"))
					st2.bold = true;
				else if (name.equals("i") || name.equals("em") || name.equals("cite"))
					st2.italic = true;
				else if (name.equals("u") || name.equals("ins"))
					st2.underline = 1;
				else if (name.equals("s") || name.equals("strike") || name.equals("del"))
					st2.strike = true;
				else if (name.equals("sup")) {
					st2.vAlign = "top";
					st2.fontSize /= 2;
				}
				else if (name.equals("sub"))
					st2.fontSize /= 2;
				else if (name.equals("a") && child.attributeValue("href") != null) {
					st2.href = child.attributeValue("href");
					st2.underline = 1;
					st2.fontColor = Color.BLUE;
				}
				else if (name.equals("font") && child.attributeValue("color") != null)
					st2.fontColor = ColorUtil.parseColor(child.attributeValue("color"), st2.fontColor);
				open = readBlocks(child, blocks, st2, open);
			}
		}
		return open;
	}

	private BlockElement newBlock(List blocks, Style st) {
		BlockElement block = new BlockElement(doc);
		block.align = st.align;
		block.headingLevel = st.heading;
		block.bullet = st.bullet;
		blocks.add(block);
		return block;
	}

	private BlockElement addRun(BlockElement open, List blocks, Style st, String text) {
		if (open == null)
			open = newBlock(blocks, st);
		TextAttributeCollector run = new TextAttributeCollector(doc);
		run.setText(text);
		run.bold = st.bold;
		run.italic = st.italic;
		run.strike = st.strike;
		run.underline = st.underline;
		run.fontSize = st.fontSize;
		run.fontColor = st.fontColor;
		run.backColor = st.backColor;
		run.href = st.href;
		run.vAlign = st.vAlign;
		open.children.add(run);
		return open;
	}

	/** The CSS of the style attribute that maps to runs and paragraphs. */
	private static void applyCss(Element el, Style st) {
		String css = el.attributeValue("style", "");
		String[] decls = css.split(";");
		for (int i = 0; i < decls.length; i++) {
			int k = decls[i].indexOf(':');
			if (k < 0)
				continue;
			String key = decls[i].substring(0, k).trim().toLowerCase();
			String value = decls[i].substring(k + 1).trim();
			if (key.equals("color"))
				st.fontColor = ColorUtil.parseColor(value, st.fontColor);
			else if (key.equals("background-color") || key.equals("background"))
				st.backColor = ColorUtil.parseColor(value, st.backColor);
			else if (key.equals("font-weight"))
				st.bold = value.equals("bold") || RowConverter.toInt((Object) value, 400) >= 600;
			else if (key.equals("font-style"))
				st.italic = value.equals("italic") || value.equals("oblique");
			else if (key.equals("text-decoration")) {
				st.underline = value.indexOf("underline") >= 0 ? 1 : st.underline;
				st.strike = value.indexOf("line-through") >= 0 || st.strike;
			}
			else if (key.equals("text-align"))
				st.align = value;
			else if (key.equals("font-size") && (value.endsWith("px") || value.endsWith("pt")))
				st.fontSize = (int) Math.round(RowConverter.toDouble(value.substring(0, value.length() - 2))
						* (value.endsWith("pt") ? 1.33 : 1));
		}
	}

	/** An image: a file beside the page is embedded; width and height attributes size it. */
	private ImageElement readImage(Element el) {
		String src = el.attributeValue("src", "");
		if (src.length() == 0)
			return null;
		ImageElement img = new ImageElement(doc);
		try {
			if (src.indexOf(':') < 2) {
				File file = new File(base + src);
				src = "data:" + MimeTypes.getMimeType(FileUtil.getExtension(file.getName())) + ";base64,"
						+ Base64Codec.encodeBase64(Files.readAllBytes(file.toPath()));
			}
		} catch (Exception e) {
			return null;
		}
		img.src = src;
		int w = RowConverter.toInt((Object) el.attributeValue("width", ""), 0);
		int h = RowConverter.toInt((Object) el.attributeValue("height", ""), 0);
		if (w > 0 && h > 0) {
			img.width = w;
			img.height = h;
		}
		else {
			img.sizeMode = "autosize";
			img.load();
			img.sizeMode = "normal";
		}
		return img;
	}

	/**
	 * A table on a grid of equal columns over the printable width. rowspan and colspan give the
	 * cells' spans; a cell goes to the first column of its row that no span above covers.
	 */
	private ElementBuilder readTable(Element el, Style st) {
		ElementBuilder table = new ElementBuilder(doc);
		List rows = new ArrayList();
		for (Iterator it = el.elementIterator(); it.hasNext();) {
			Element part = (Element) it.next();
			if (part.getName().equals("tr"))
				rows.add(part);
			else if (part.getName().equals("thead") || part.getName().equals("tbody") || part.getName().equals("tfoot"))
				rows.addAll(part.elements("tr"));
		}
		HashMap covered = new HashMap();
		int cols = 0;
		StringBuffer rowHeights = new StringBuffer();
		for (int r = 0; r < rows.size(); r++) {
			int c = 0;
			for (Iterator it = ((Element) rows.get(r)).elementIterator(); it.hasNext();) {
				Element td = (Element) it.next();
				if (!td.getName().equals("td") && !td.getName().equals("th"))
					continue;
				while (covered.containsKey(r + "," + c))
					c++;
				RowElement cell = new RowElement(doc);
				cell.row = r;
				cell.col = c;
				cell.rowSpan = Math.max(1, RowConverter.toInt((Object) td.attributeValue("rowspan", "1"), 1));
				cell.colSpan = Math.max(1, RowConverter.toInt((Object) td.attributeValue("colspan", "1"), 1));
				cell.sizeMode = "autoheight";
				for (int i = 0; i < cell.rowSpan; i++)
					for (int j = 0; j < cell.colSpan; j++)
						covered.put((r + i) + "," + (c + j), cell);
				Style st2 = st.copy();
				st2.bold = st2.bold || td.getName().equals("th");
				st2.heading = 0;
				st2.bullet = "";
				applyCss(td, st2);
				readBlocks(td, cell.children, st2, null);
				table.children.add(cell);
				c += cell.colSpan;
				cols = Math.max(cols, c);
			}
			rowHeights.append(r > 0 ? "," : "").append(24);
		}
		int width = doc.getPageSetup().getPrintableWidth();
		StringBuffer colWidths = new StringBuffer();
		for (int j = 0; j < cols; j++)
			colWidths.append(j > 0 ? "," : "").append(width / Math.max(cols, 1));
		table.rowHeights = rowHeights.toString();
		table.colWidths = colWidths.toString();
		table.initCells();
		table.sizeMode = "autoheight";
		table.fitHeight();
		table.sizeMode = "normal";
		return table;
	}
}
