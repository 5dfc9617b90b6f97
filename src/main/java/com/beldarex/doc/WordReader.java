package com.beldarex.doc;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.model.StyleDescription;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

/**
 * Reads Word 97 documents (doc, dot, and wps saved in that format): paragraphs with their
 * alignment, indents, headings and page breaks, runs with their fonts, tables with merged cells,
 * and inline pictures. A file that holds RTF, as WordExporter writes for "doc", is read by
 * RtfReader.
 */
public class WordReader {
	public DragData read(InputStream in, Map options) throws Exception {
		BufferedInputStream bin = new BufferedInputStream(in);
		bin.mark(8);
		byte[] head = new byte[5];
		int n = bin.read(head);
		bin.reset();
		if (n == 5 && new String(head, "ISO-8859-1").equals("{\\rtf"))
			return RtfReader.read(bin);
		HWPFDocument word = new HWPFDocument(bin);
		DragData doc = new DragData();
		SummaryInformation info = word.getSummaryInformation();
		if (info != null) {
			if (info.getTitle() != null)
				doc.attributes.put("title", info.getTitle());
			if (info.getAuthor() != null)
				doc.attributes.put("author", info.getAuthor());
		}
		Range range = word.getRange();
		for (int i = 0; i < range.numParagraphs(); i++) {
			Paragraph p = range.getParagraph(i);
			// a break before this paragraph is a break after the one before
			if (p.pageBreakBefore() && doc.blocks.size() > 0)
				((BlockElement) doc.blocks.get(doc.blocks.size() - 1)).pageBreak = true;
			if (p.isInTable() && p.getTableLevel() == 1) {
				Table t = range.getTable(p);
				BlockElement block = new BlockElement(doc);
				block.children.add(toTable(doc, word, t));
				doc.blocks.add(block);
				i += t.numParagraphs() - 1;
			} else
				doc.blocks.add(toBlock(doc, word, p));
		}
		return doc;
	}

	private BlockElement toBlock(DragData doc, HWPFDocument word, Paragraph p) {
		BlockElement block = new BlockElement(doc);
		int align = p.getJustification();
		block.align = align == 1 ? "center" : align == 2 ? "right" : align == 3 ? "distribute" : "left";
		// twips to pixels
		block.leftIndent = p.getIndentFromLeft() / 15;
		block.rightIndent = p.getIndentFromRight() / 15;
		StyleDescription style = word.getStyleSheet().getStyleDescription(p.getStyleIndex());
		String styleName = style == null || style.getName() == null ? "" : style.getName().toLowerCase();
		if (styleName.startsWith("heading ") && styleName.length() == 9)
			block.headingLevel = styleName.charAt(8) - '0';
		else if (p.getLvl() >= 0 && p.getLvl() < 9)
			block.headingLevel = p.getLvl() + 1;
		PicturesTable pictures = word.getPicturesTable();
		StringBuffer fields = new StringBuffer();
		for (int i = 0; i < p.numCharacterRuns(); i++) {
			CharacterRun r = p.getCharacterRun(i);
			if (pictures.hasPicture(r)) {
				block.children.add(toImage(doc, pictures.extractPicture(r, false)));
				continue;
			}
			String text = toText(r.text(), fields);
			if (text.length() == 0)
				continue;
			TextAttributeCollector run = new TextAttributeCollector(doc);
			run.setText(text);
			run.fontName = XFont.toInnerName(r.getFontName());
			// half points to pixels
			run.fontSize = Math.round(r.getFontSize() / 1.5f);
			run.bold = r.isBold();
			run.italic = r.isItalic();
			run.strike = r.isStrikeThrough() || r.isDoubleStrikeThrough();
			run.underline = r.getUnderlineCode() != 0 ? 1 : 0;
			int rgb = r.getIco24();
			if (rgb != -1)
				run.fontColor = new Color(rgb & 0xff, (rgb >> 8) & 0xff, (rgb >> 16) & 0xff);
			if (r.getSubSuperScriptIndex() != 0) {
				run.fontSize /= 2;
				run.vAlign = r.getSubSuperScriptIndex() == 1 ? "top" : "bottom";
			}
			block.children.add(run);
		}
		if (block.children.size() == 0)
			block.createText();
		if (block.headingLevel > 0)
			DocUtils.setHeading(block, block.headingLevel);
		return block;
	}

	/**
	 * Drops the paragraph and cell marks, field codes and other control characters; a vertical tab
	 * is a line break. fields carries the open fields from run to run: 'i' while a field's
	 * instruction is read, 'r' once its result begins.
	 */
	private static String toText(String s, StringBuffer fields) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 0x13)
				fields.append('i');
			else if (c == 0x14 && fields.length() > 0)
				fields.setCharAt(fields.length() - 1, 'r');
			else if (c == 0x15 && fields.length() > 0)
				fields.setLength(fields.length() - 1);
			else if (fields.indexOf("i") >= 0)
				continue;
			else if (c == 0x0b)
				sb.append('\n');
			else if (c >= 0x20 || c == '\t')
				sb.append(c);
		}
		return sb.toString();
	}

	private static ImageElement toImage(DragData doc, Picture picture) {
		ImageElement image = new ImageElement(doc);
		image.src = "data:" + picture.getMimeType() + ";base64," + Base64.getEncoder().encodeToString(picture.getContent());
		// twips to pixels, with the picture's scaling in thousandths
		image.width = picture.getDxaGoal() * picture.getHorizontalScalingFactor() / 15000;
		image.height = picture.getDyaGoal() * picture.getVerticalScalingFactor() / 15000;
		if (image.width <= 0 || image.height <= 0) {
			image.sizeMode = "autosize";
			image.load();
		}
		return image;
	}

	/**
	 * The table's grid columns lie between the cell edges of all its rows; a cell spans the
	 * columns between its edges. A cell merged into the one before widens it; a vertically merged
	 * one lengthens the cell above it.
	 */
	private ElementBuilder toTable(DragData doc, HWPFDocument word, Table t) {
		ElementBuilder table = new ElementBuilder(doc);
		TreeSet edgeSet = new TreeSet();
		for (int i = 0; i < t.numRows(); i++)
			for (int j = 0; j < t.getRow(i).numCells(); j++) {
				TableCell c = t.getRow(i).getCell(j);
				edgeSet.add(Integer.valueOf(c.getLeftEdge()));
				edgeSet.add(Integer.valueOf(c.getLeftEdge() + c.getWidth()));
			}
		ArrayList edges = new ArrayList(edgeSet);
		StringBuffer heights = new StringBuffer(), widths = new StringBuffer();
		for (int k = 0; k + 1 < edges.size(); k++)
			widths.append(k > 0 ? "," : "").append(Math.max((((Integer) edges.get(k + 1)).intValue() - ((Integer) edges.get(k)).intValue()) / 15, 1));
		HashMap above = new HashMap();
		for (int i = 0; i < t.numRows(); i++) {
			TableRow row = t.getRow(i);
			heights.append(i > 0 ? "," : "").append(Math.max(Math.abs(row.getRowHeight()) / 15, 24));
			RowElement last = null;
			for (int j = 0; j < row.numCells(); j++) {
				TableCell c = row.getCell(j);
				int col = edges.indexOf(Integer.valueOf(c.getLeftEdge()));
				int span = edges.indexOf(Integer.valueOf(c.getLeftEdge() + c.getWidth())) - col;
				if (c.isMerged() && !c.isFirstMerged() && last != null) {
					last.colSpan += span;
					continue;
				}
				if (c.isVerticallyMerged() && !c.isFirstVerticallyMerged() && above.containsKey(Integer.valueOf(col))) {
					((RowElement) above.get(Integer.valueOf(col))).rowSpan++;
					last = null;
					continue;
				}
				RowElement cell = new RowElement(doc);
				cell.row = i;
				cell.col = col;
				cell.colSpan = Math.max(span, 1);
				for (int k = 0; k < c.numParagraphs(); k++)
					cell.children.add(toBlock(doc, word, c.getParagraph(k)));
				table.children.add(cell);
				above.put(Integer.valueOf(col), cell);
				last = cell;
			}
		}
		table.rowHeights = heights.toString();
		table.colWidths = widths.toString();
		table.initCells();
		return table;
	}
}
