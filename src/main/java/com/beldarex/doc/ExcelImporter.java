package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

/**
 * Reads an Excel workbook (xls or xlsx, through Apache POI) into a table: the first sheet's cells,
 * with their text, style, merges and sizes.
 */
public class ExcelImporter {
	public static ElementBuilder load(DragData context, String path) throws Exception {
		DragData book = DocExporter.readDocument(path);
		for (int i = 0; i < book.blocks.size(); i++) {
			Element2 block = (Element2) book.blocks.get(i);
			for (int j = 0; j < block.children.size(); j++)
				if (block.children.get(j) instanceof ElementBuilder) {
					ElementBuilder table = (ElementBuilder) block.children.get(j);
					table.setContext(context);
					return table;
				}
		}
		throw new HgException(LocaleSettings.getString("doc.NoTable", path));
	}
}
