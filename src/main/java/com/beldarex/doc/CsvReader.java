package com.beldarex.doc;

import com.alvotec.util.StreamUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads comma-separated text as a document holding one table, a cell a field. A quoted field may
 * hold commas, line breaks and doubled quotes, as CsvExporter writes them.
 */
public class CsvReader {
	public DragData read(Reader in) throws IOException {
		String text = StreamUtil.readAll(in);
		ArrayList rows = new ArrayList();
		ArrayList row = new ArrayList();
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c != '"')
					field.append(c);
				else if (i + 1 < text.length() && text.charAt(i + 1) == '"')
					field.append(text.charAt(++i));
				else
					quoted = false;
			} else if (c == '"' && field.length() == 0)
				quoted = true;
			else if (c == ',' || c == '\n') {
				row.add(field.toString());
				field.setLength(0);
				if (c == '\n') {
					rows.add(row);
					row = new ArrayList();
				}
			} else if (c != '\r')
				field.append(c);
		}
		// the last row needs no line break
		if (field.length() > 0 || row.size() > 0) {
			row.add(field.toString());
			rows.add(row);
		}
		return toDocument(rows);
	}

	/** One table, as wide as the longest row; each field a cell with one paragraph. */
	private static DragData toDocument(ArrayList rows) {
		DragData doc = new DragData();
		int cols = 0;
		for (int i = 0; i < rows.size(); i++)
			cols = Math.max(cols, ((ArrayList) rows.get(i)).size());
		if (cols == 0)
			return doc;
		BlockElement block = new BlockElement(doc);
		doc.blocks.add(block);
		ElementBuilder table = new ElementBuilder(doc);
		block.children.add(table);
		StringBuffer heights = new StringBuffer(), widths = new StringBuffer();
		int colWidth = Math.max(doc.getPageSetup().getPrintableWidth() / cols, 48);
		for (int j = 0; j < cols; j++)
			widths.append(j > 0 ? "," : "").append(colWidth);
		for (int i = 0; i < rows.size(); i++) {
			heights.append(i > 0 ? "," : "").append(24);
			ArrayList row = (ArrayList) rows.get(i);
			for (int j = 0; j < row.size(); j++) {
				RowElement cell = new RowElement(doc);
				cell.row = i;
				cell.col = j;
				BlockElement para = new BlockElement(doc);
				para.createText().setText((String) row.get(j));
				cell.children.add(para);
				table.children.add(cell);
			}
		}
		table.rowHeights = heights.toString();
		table.colWidths = widths.toString();
		table.initCells();
		return doc;
	}
}
