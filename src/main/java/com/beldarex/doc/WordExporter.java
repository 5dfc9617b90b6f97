package com.beldarex.doc;

import com.alvotec.util.HgException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.style.RtfFont;

/**
 * Writes a document as RTF through itext, which Word opens under the names doc, dot and wps too:
 * the page setup, paragraphs with their alignment and indents, runs with their fonts and colours,
 * tables with merged cells, images, the content of boxes, other figures drawn as images, and the
 * floating figures after the flow.
 */
public class WordExporter {
	public static void write(DragData doc, OutputStream out) throws HgException {
		try {
			PageSetup setup = doc.getPageSetup();
			// pixels at 96 dpi to points
			Document rtf = new Document(new Rectangle(setup.getWidth() * 0.75f, setup.getHeight() * 0.75f), setup.getLeftMargin() * 0.75f,
					setup.getRightMargin() * 0.75f, setup.getTopMargin() * 0.75f, setup.getBottomMargin() * 0.75f);
			RtfWriter2.getInstance(rtf, out);
			rtf.addTitle(doc.getString("title"));
			rtf.addAuthor(doc.getString("author"));
			rtf.open();
			for (int i = 0; i < doc.blocks.size(); i++) {
				BlockElement block = (BlockElement) doc.blocks.get(i);
				add(rtf, toElements(block));
				if (block.pageBreak)
					rtf.newPage();
			}
			for (int i = 0; i < doc.figures.size(); i++)
				add(rtf, toElements((Figure) doc.figures.get(i)));
			rtf.close();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * The paragraph, split where it holds a table or an image, which stand on their own. A figure
	 * that holds paragraphs gives those.
	 */
	private static List toElements(BlockElement block) throws Exception {
		ArrayList list = new ArrayList();
		Paragraph p = newParagraph(block);
		for (int i = 0; i < block.children.size(); i++) {
			Object child = block.children.get(i);
			if (child instanceof TextAttributeCollector) {
				TextAttributeCollector run = (TextAttributeCollector) child;
				// a link keeps its look; RTF readers other than Word drop the text of a link field
				Chunk chunk = new Chunk(run.getText(), toFont(run));
				if (run.backColor != null)
					chunk.setBackground(run.backColor);
				if (run.vAlign.equals("top") || run.vAlign.equals("bottom"))
					chunk.setTextRise(run.vAlign.equals("top") ? run.fontSize * 0.375f : -run.fontSize * 0.375f);
				p.add(chunk);
				continue;
			}
			if (!(child instanceof Figure))
				continue;
			// a figure stands on its own
			if (p.size() > 0)
				list.add(p);
			p = newParagraph(block);
			list.addAll(toElements((Figure) child));
		}
		if (p.size() > 0 || list.size() == 0)
			list.add(p);
		return list;
	}

	private static void add(Document rtf, List elements) throws Exception {
		for (int i = 0; i < elements.size(); i++)
			rtf.add((Element) elements.get(i));
	}

	/**
	 * A table or an image as such; a figure that holds paragraphs and figures gives those, and one
	 * that holds nothing is drawn as an image.
	 */
	private static List toElements(Figure fig) throws Exception {
		ArrayList list = new ArrayList();
		if (fig instanceof ElementBuilder)
			list.add(toTable((ElementBuilder) fig));
		else if (fig instanceof ImageElement || fig.children.size() == 0) {
			Image img = fig instanceof ImageElement ? ((ImageElement) fig).getImage() : Figure.toImage(fig);
			if (img != null)
				list.add(toImage(img, fig.width, fig.height));
		} else {
			for (int i = 0; i < fig.children.size(); i++) {
				Object child = fig.children.get(i);
				if (child instanceof BlockElement)
					list.addAll(toElements((BlockElement) child));
				else if (child instanceof Figure)
					list.addAll(toElements((Figure) child));
			}
		}
		return list;
	}

	private static Paragraph newParagraph(BlockElement block) {
		Paragraph p = new Paragraph();
		p.setAlignment(block.align.equals("center") ? Element.ALIGN_CENTER : block.align.equals("right") ? Element.ALIGN_RIGHT
				: block.align.equals("distribute") ? Element.ALIGN_JUSTIFIED : Element.ALIGN_LEFT);
		p.setIndentationLeft(block.leftIndent * 0.75f);
		p.setIndentationRight(block.rightIndent * 0.75f);
		return p;
	}

	private static Font toFont(TextAttributeCollector run) {
		int style = (run.bold ? Font.BOLD : 0) | (run.italic ? Font.ITALIC : 0) | (run.underline > 0 ? Font.UNDERLINE : 0)
				| (run.strike ? Font.STRIKETHRU : 0);
		return new RtfFont(XFont.toWinName(run.fontName), run.fontSize * 0.75f, style, run.fontColor);
	}

	/** The grid's widths in proportion, each cell at its place with its spans, fill and paragraphs. */
	private static Table toTable(ElementBuilder builder) throws Exception {
		builder.prepare();
		int[] widths = ElementBuilder.toSizes(builder.colWidths, 96);
		Table table = new Table(Math.max(widths.length, 1));
		if (widths.length > 0)
			table.setWidths(widths);
		table.setWidth(Math.min(100f, 100f * builder.width / Math.max(builder.context.getPageSetup().getPrintableWidth(), 1)));
		table.setPadding(2);
		for (int i = 0; i < builder.children.size(); i++) {
			Figure fig = (Figure) builder.children.get(i);
			Cell cell = new Cell();
			cell.setRowspan(Math.max(fig.rowSpan, 1));
			cell.setColspan(Math.max(fig.colSpan, 1));
			if (fig.fillColor != null)
				cell.setBackgroundColor(fig.fillColor);
			ArrayList paras = fig.getParagraphs();
			for (int j = 0; j < paras.size(); j++) {
				List elements = toElements((BlockElement) paras.get(j));
				for (int k = 0; k < elements.size(); k++)
					cell.addElement((Element) elements.get(k));
			}
			table.addCell(cell, new Point(fig.row, fig.col));
		}
		return table;
	}

	private static com.lowagie.text.Image toImage(Image img, int width, int height) throws Exception {
		BufferedImage buffered = new BufferedImage(Math.max(img.getWidth(null), 1), Math.max(img.getHeight(null), 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buffered.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(buffered, "png", png);
		com.lowagie.text.Image result = com.lowagie.text.Image.getInstance(png.toByteArray());
		result.scaleAbsolute(width * 0.75f, height * 0.75f);
		return result;
	}
}
