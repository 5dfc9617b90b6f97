/*
 * Turns an RTF stream into a DragData of paragraphs (BlockElement) with their styled runs. The
 * JDK's RTF kit builds a styled document, and each of its paragraph elements and their leaves is
 * walked in turn. Sizes and indents go from points to pixels, and a paragraph without text still
 * gets one empty run.
 */
package com.beldarex.doc;

import com.alvotec.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Reads RTF through the JDK's RTF kit: paragraphs with their alignment and indents, runs with
 * their font, size, style and colours.
 */
public class RtfReader {
	public static DragData read(InputStream in) throws Exception {
		// the kit knows no tables: a cell ends with a tab, a row with a paragraph
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StreamUtil.copy(in, bytes);
		// ISO-8859-1 maps each byte to one char and back, so the bytes pass through unchanged. The
		// lookahead spares longer control words such as \cellx or \rowd.
		String rtfText = bytes.toString("ISO-8859-1").replaceAll("\\\\cell(?![a-z])", "\\\\tab").replaceAll("\\\\row(?![a-z])", "\\\\par");
		DefaultStyledDocument rtf = new DefaultStyledDocument();
		new RTFEditorKit().read(new ByteArrayInputStream(rtfText.getBytes("ISO-8859-1")), rtf, 0);
		DragData doc = new DragData();
		Element root = rtf.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element p = root.getElement(i);
			// the kit ends the text with an empty paragraph of its own
			if (i == root.getElementCount() - 1 && i > 0 && p.getEndOffset() - p.getStartOffset() <= 1)
				break;
			BlockElement block = new BlockElement(doc);
			AttributeSet pa = p.getAttributes();
			int align = StyleConstants.getAlignment(pa);
			block.align = align == StyleConstants.ALIGN_CENTER ? "center" : align == StyleConstants.ALIGN_RIGHT ? "right"
					: align == StyleConstants.ALIGN_JUSTIFIED ? "distribute" : "left";
			// points to pixels
			block.leftIndent = Math.round(StyleConstants.getLeftIndent(pa) * 4 / 3);
			block.rightIndent = Math.round(StyleConstants.getRightIndent(pa) * 4 / 3);
			for (int j = 0; j < p.getElementCount(); j++) {
				Element leaf = p.getElement(j);
				// A leaf's text can end with the paragraph's newline, which is cut off; leaves
				// left empty make no run.
				String text = rtf.getText(leaf.getStartOffset(), leaf.getEndOffset() - leaf.getStartOffset());
				if (text.endsWith("\n"))
					text = text.substring(0, text.length() - 1);
				if (text.length() == 0)
					continue;
				AttributeSet a = leaf.getAttributes();
				TextAttributeCollector run = block.createText();
				run.setText(text);
				run.fontName = XFont.toInnerName(StyleConstants.getFontFamily(a));
				// Points times 4/3, rounded: 12 pt gives 16 pixels and 10.5 pt gives 14.
				run.fontSize = Math.round(StyleConstants.getFontSize(a) * 4f / 3);
				run.bold = StyleConstants.isBold(a);
				run.italic = StyleConstants.isItalic(a);
				run.underline = StyleConstants.isUnderline(a) ? 1 : 0;
				run.strike = StyleConstants.isStrikeThrough(a);
				// A colour the RTF doesn't set is left as the new run has it.
				if (a.isDefined(StyleConstants.Foreground))
					run.fontColor = StyleConstants.getForeground(a);
				if (a.isDefined(StyleConstants.Background))
					run.backColor = StyleConstants.getBackground(a);
				if (StyleConstants.isSuperscript(a) || StyleConstants.isSubscript(a)) {
					// Super- and subscript halve the pixel size with integer division: 16 becomes
					// 8, 15 becomes 7.
					run.fontSize /= 2;
					run.vAlign = StyleConstants.isSuperscript(a) ? "top" : "bottom";
				}
			}
			if (block.children.size() == 0)
				block.createText();
			doc.blocks.add(block);
		}
		return doc;
	}
}
