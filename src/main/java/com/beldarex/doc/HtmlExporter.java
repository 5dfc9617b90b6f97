/*
 * Turns a document into one HTML page. write builds the whole page in a buffer: the blocks go in
 * flow inside a centred container as wide as the printable width, then each floating figure goes
 * in an absolutely placed div at its x and y. writeBlock, writeFigure and writeContent call one
 * another, so paragraphs inside boxes and table cells, and figures inside paragraphs, come out
 * nested the same way. Tables go through writeTable, images keep their src, plain boxes become
 * styled divs, and any other figure is painted to an image and embedded as a data URL.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.ColorUtil;

import java.awt.Color;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Writes a document as HTML: the paragraphs as p (headings as h1 to h6) with styled spans and
 * links, tables as table, images as img, text boxes as div, and the other figures as PNG images;
 * the floating figures are placed over the page's body.
 */
public class HtmlExporter {
	/** Writes the page as UTF-8; the stream is flushed, not closed. */
	public void write(DragData doc, OutputStream out) throws Exception {
		// The writer is never closed, so the caller keeps its stream; the flush at the end is what
		// pushes the buffered characters out to it.
		Writer w = new OutputStreamWriter(out, "UTF-8");
		StringBuffer sb = new StringBuffer();
		PageSetup setup = doc.getPageSetup();
		sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>").append(escape(doc.getString("title")))
				.append("</title>\n</head>\n<body>\n<div style=\"position:relative;margin:auto;width:").append(setup.getPrintableWidth())
				.append("px\">\n");
		for (int i = 0; i < doc.blocks.size(); i++)
			writeBlock(sb, (BlockElement) doc.blocks.get(i));
		// Figures come after all the blocks. The container is position:relative, so each absolute
		// left and top is measured from the container's corner, not from the page.
		for (int i = 0; i < doc.figures.size(); i++) {
			Figure fig = (Figure) doc.figures.get(i);
			sb.append("<div style=\"position:absolute;left:").append(fig.x).append("px;top:").append(fig.y).append("px\">");
			writeFigure(sb, fig);
			sb.append("</div>\n");
		}
		sb.append("</div>\n</body>\n</html>\n");
		w.write(sb.toString());
		w.flush();
	}

	/** The figure as an HTML fragment. */
	public String toHtml(Figure fig) {
		StringBuffer sb = new StringBuffer();
		writeFigure(sb, fig);
		return sb.toString();
	}

	/**
	 * & is replaced first, so the & of the entities added afterwards isn't escaped again: a<b
	 * becomes a&lt;b, not a&amp;lt;b. Only &, < and " are replaced.
	 */
	private static String escape(String s) {
		return Base64Codec.replace(Base64Codec.replace(Base64Codec.replace(s, "&", "&amp;"), "<", "&lt;"), "\"", "&quot;");
	}

	private static String color(Color c) {
		return ColorUtil.toHex(c, false);
	}

	private void writeBlock(StringBuffer sb, BlockElement block) {
		// Levels above 6 are capped, so headingLevel 8 gives h6; 0 or below gives p.
		String tag = block.headingLevel > 0 ? "h" + Math.min(block.headingLevel, 6) : "p";
		sb.append('<').append(tag).append(" style=\"margin:0");
		// left is the browser's default, so it is left out; distribute has no CSS value and is
		// written as justify.
		if (!block.align.equals("left"))
			sb.append(";text-align:").append(block.align.equals("distribute") ? "justify" : block.align);
		if (block.leftIndent > 0)
			sb.append(";padding-left:").append(block.leftIndent).append("px");
		if (block.rightIndent > 0)
			sb.append(";padding-right:").append(block.rightIndent).append("px");
		if (block.firstIndent > 0)
			sb.append(";text-indent:").append(block.firstIndent).append("em");
		if (block.backColor != null)
			sb.append(";background:").append(color(block.backColor));
		if (block.pageBreak)
			sb.append(";page-break-before:always");
		sb.append("\">");
		// n is the buffer length right after the opening tag. If neither a bullet nor any child
		// added text, a non-breaking space is written, because an empty paragraph would otherwise
		// collapse to no height.
		int n = sb.length();
		if (block.bullet.length() > 0)
			sb.append(escape(block.bullet)).append(' ');
		for (int i = 0; i < block.children.size(); i++) {
			Object child = block.children.get(i);
			if (child instanceof TextAttributeCollector)
				writeRun(sb, (TextAttributeCollector) child);
			else if (child instanceof Figure)
				writeFigure(sb, (Figure) child);
		}
		if (sb.length() == n)
			sb.append("&nbsp;");
		sb.append("</").append(tag).append(">\n");
	}

	private void writeRun(StringBuffer sb, TextAttributeCollector run) {
		// Only the first line of href is used as the link target, so "page.html\nmore" links to
		// page.html.
		if (run.href.length() > 0)
			sb.append("<a href=\"").append(escape(run.href.split("\n")[0])).append("\">");
		sb.append("<span style=\"font-family:'").append(escape(run.fontName)).append("';font-size:").append(run.fontSize).append("px");
		if (run.fontColor != null && !run.fontColor.equals(Color.BLACK))
			sb.append(";color:").append(color(run.fontColor));
		if (run.backColor != null)
			sb.append(";background:").append(color(run.backColor));
		if (run.bold)
			sb.append(";font-weight:bold");
		if (run.italic)
			sb.append(";font-style:italic");
		// Underline and strike share one text-decoration value: both give "underline
		// line-through", one of them gives just its own word.
		if (run.underline > 0 || run.strike)
			sb.append(";text-decoration:").append(run.underline > 0 ? "underline" : "").append(run.underline > 0 && run.strike ? " " : "")
					.append(run.strike ? "line-through" : "");
		// top becomes super and bottom sub; any other vAlign adds nothing.
		if (run.vAlign.equals("top") || run.vAlign.equals("bottom"))
			sb.append(";vertical-align:").append(run.vAlign.equals("top") ? "super" : "sub");
		sb.append('"');
		if (run.tooltip.length() > 0)
			sb.append(" title=\"").append(escape(run.tooltip)).append('"');
		// Line breaks become br tags after escaping, so the tags themselves aren't escaped.
		sb.append('>').append(Base64Codec.replace(escape(run.getDisplayText()), "\n", "<br>")).append("</span>");
		if (run.href.length() > 0)
			sb.append("</a>");
	}

	private void writeFigure(StringBuffer sb, Figure fig) {
		// A row element whose content is another figure is written as that content, so the link,
		// the tooltip and the kind of output all come from the content.
		if (fig instanceof RowElement && ((RowElement) fig).getContent() != fig)
			fig = ((RowElement) fig).getContent();
		if (fig.href.length() > 0)
			sb.append("<a href=\"").append(escape(fig.href.split("\n")[0])).append("\">");
		if (fig instanceof ElementBuilder)
			writeTable(sb, (ElementBuilder) fig);
		else if (fig instanceof ImageElement && ((ImageElement) fig).src.length() > 0) {
			String src = ((ImageElement) fig).src;
			if (!src.startsWith("data:") && src.indexOf(':') <= 1 && !src.startsWith("/") && !src.startsWith("."))
				src = "data:image/png;base64," + src;
			sb.append("<img src=\"").append(escape(src)).append("\" width=\"").append(fig.width).append("\" height=\"").append(fig.height)
					.append("\"").append(title(fig)).append(">");
		} else if (fig.getClass() == Figure.class || fig.getClass() == RowElement.class) {
			sb.append("<div style=\"box-sizing:border-box;overflow:hidden;width:").append(fig.width).append("px;height:").append(fig.height)
					.append("px;padding:").append(fig.padding).append("px");
			if (fig.fillColor != null)
				sb.append(";background:").append(color(fig.fillColor));
			appendBorder(sb, fig);
			sb.append("\"").append(title(fig)).append(">");
			writeContent(sb, fig);
			sb.append("</div>");
		} else
			sb.append("<img src=\"").append(ImageUtil.toDataUrl(Figure.toImage(fig))).append("\" width=\"").append(fig.width)
					.append("\" height=\"").append(fig.height).append("\"").append(title(fig)).append(">");
		if (fig.href.length() > 0)
			sb.append("</a>");
	}

	private static String title(Figure fig) {
		return fig.tooltip.length() > 0 ? " title=\"" + escape(fig.tooltip) + "\"" : "";
	}

	/** The border sides that borderSides draws (top, right, bottom, left), in the line colour. */
	private static void appendBorder(StringBuffer sb, Figure fig) {
		// There is no border without a line colour or with a width of 0 or less. Widths are
		// rounded but kept at least 1px: 0.3 gives 1px and 2.6 gives 3px. A dashStyle of "0" is
		// solid; any other value is dashed.
		if (fig.strokeColor == null || fig.lineWidth <= 0)
			return;
		String[] sides = { "top", "right", "bottom", "left" };
		String line = Math.max((int) Math.round(fig.lineWidth), 1) + "px " + (fig.dashStyle.equals("0") ? "solid" : "dashed") + " "
				+ color(fig.strokeColor);
		// borderSides is read as flags in the order top, right, bottom, left: "1010" draws top and
		// bottom, and a string shorter than four leaves the sides after its end without a border.
		for (int i = 0; i < sides.length; i++)
			if (i < fig.borderSides.length() && fig.borderSides.charAt(i) == '1')
				sb.append(";border-").append(sides[i]).append(':').append(line);
	}

	private void writeContent(StringBuffer sb, Figure fig) {
		for (int i = 0; i < fig.children.size(); i++) {
			Object child = fig.children.get(i);
			if (child instanceof BlockElement)
				writeBlock(sb, (BlockElement) child);
			else if (child instanceof Figure)
				writeFigure(sb, (Figure) child);
		}
	}

	private void writeTable(StringBuffer sb, ElementBuilder table) {
		table.prepare();
		int[] heights = ElementBuilder.toSizes(table.rowHeights, 24);
		ArrayList cells = new ArrayList(table.children);
		// Sorting by row, then by column, lets the loop below take the cells in one forward pass.
		Collections.sort(cells, new Comparator() {
			public int compare(Object a, Object b) {
				Figure f1 = (Figure) a, f2 = (Figure) b;
				return f1.row != f2.row ? f1.row - f2.row : f1.col - f2.col;
			}
		});
		sb.append("<table style=\"border-collapse:collapse;table-layout:fixed;width:").append(table.width).append("px\">");
		int k = 0;
		for (int r = 0; r < heights.length; r++) {
			sb.append("<tr style=\"height:").append(heights[r]).append("px\">");
			// k carries over from the previous row, so each cell is visited once; the inner loop
			// stops at the first cell of a later row.
			for (; k < cells.size() && ((Figure) cells.get(k)).row <= r; k++) {
				Figure cell = (Figure) cells.get(k);
				if (cell.row < r)
					continue;
				// Spans and width come from the cell; padding, alignment, fill and border come
				// from its content.
				Figure content = cell instanceof RowElement ? ((RowElement) cell).getContent() : cell;
				sb.append("<td");
				if (cell.rowSpan > 1)
					sb.append(" rowspan=\"").append(cell.rowSpan).append('"');
				if (cell.colSpan > 1)
					sb.append(" colspan=\"").append(cell.colSpan).append('"');
				sb.append(" style=\"width:").append(cell.width).append("px;padding:").append(content.padding).append("px;vertical-align:")
						.append(content.vAlign.equals("center") || content.vAlign.equals("middle") ? "middle" : content.vAlign);
				if (content.fillColor != null)
					sb.append(";background:").append(color(content.fillColor));
				appendBorder(sb, content);
				sb.append("\">");
				writeContent(sb, content);
				sb.append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
	}
}
