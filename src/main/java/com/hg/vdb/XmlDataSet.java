package com.hg.vdb;

import com.hg.data.AttributeField;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.sql.Database;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;
import com.alvotec.util.XmlUtil;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * A table kept in an XML file: a root element named as the table holds one ROW element a row. A
 * field is an attribute of ROW when it is an AttributeField of KIND_ROW, else a child element;
 * an AttributeField names its attribute or element by its value, other fields by their name.
 */
public class XmlDataSet extends FileDataSet {

	public XmlDataSet(String name, Database db, ArrayList fields) {
		super(name, db, fields);
	}

	private static String nodeName(Field f) {
		return f instanceof AttributeField ? ((AttributeField) f).value : f.name;
	}

	private static boolean isAttribute(Field f) {
		return f instanceof AttributeField && ((AttributeField) f).kind == AttributeField.KIND_ROW;
	}

	/** A missing file gives no rows */
	protected RowSet readData(Connection2 conn) throws HgException {
		RowSet rowSet = new RowSet((ArrayList) fields.clone());
		Reader reader;
		try {
			reader = openReader(conn);
		} catch (FileNotFoundException ex) {
			return rowSet;
		}
		try {
			Document doc = XmlUtil.createSAXReader().read(reader);
			for (Iterator it = doc.getRootElement().elementIterator("ROW"); it.hasNext();) {
				Element e = (Element) it.next();
				Row row = rowSet.add();
				for (int i = 0; i < rowSet.fieldSize(); i++) {
					Field f = rowSet.fieldAt(i);
					String s = isAttribute(f) ? e.attributeValue(nodeName(f)) : e.elementText(nodeName(f));
					row.set(f.name, RowConverter.convert(s == null ? "" : s, f.type));
				}
			}
			return rowSet;
		} catch (Exception ex) {
			throw new HgException("读取XML数据集错误", ex);
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
			}
		}
	}

	/** Backs up the file, then rewrites all of it */
	protected void writeData(Connection2 conn, RowSet rowSet) throws HgException {
		Element root = DocumentHelper.createElement(name);
		for (int i = 0; i < rowSet.size(); i++) {
			Row row = rowSet.get(i);
			Element e = root.addElement("ROW");
			for (int j = 0; j < rowSet.fieldSize(); j++) {
				Field f = rowSet.fieldAt(j);
				String s = RowConverter.toText(row.get(f.name));
				if (isAttribute(f))
					e.addAttribute(nodeName(f), s);
				else
					e.addElement(nodeName(f)).setText(s);
			}
		}
		try {
			backupFile();
			Writer wr = openWriter(conn);
			try {
				XMLWriter xw = new XMLWriter(wr, new OutputFormat("  ", true, "UTF-8"));
				xw.write(DocumentHelper.createDocument(root));
				xw.close();
			} finally {
				try {
					wr.close();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			throw new HgException("保存XML数据集错误", ex);
		}
	}
}
