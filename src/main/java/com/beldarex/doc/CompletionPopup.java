package com.beldarex.doc;

import com.alvotec.util.HgLogger;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.sql.FunctionCall;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The names that may be typed at the caret of a text, as a popup menu: the one picked is inserted
 * at the caret. They follow what was typed (BracketPairKeyListener): after "${" the variables of
 * the document (its parameters, and the fields of its XML data row), after "$[" the page fields,
 * for "__FUNC_LIST__" (Ctrl+1) the SQL functions, and after the name of a row set and "." the
 * fields of that row set.
 */
public class CompletionPopup extends JPopupMenu {
	static final String[] PAGE_FIELDS = { "page", "pages", "pageno", "pagecount", "heading" };

	private Document2 owner;

	public CompletionPopup(Document2 owner) {
		this.owner = owner;
	}

	/** Shows the names for the prefix at x, y of the text; nothing when there are none. */
	public void showPopup(final JTextComponent text, String prefix, int x, int y) {
		List names = getNames(prefix);
		for (int i = 0; i < names.size(); i++) {
			final String name = (String) names.get(i);
			JMenuItem item = add(name);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					text.replaceSelection(name);
					text.requestFocus();
				}
			});
		}
		if (names.size() > 0)
			show(text, x, y);
	}

	/** The names offered after the prefix, sorted, each once. */
	public List getNames(String prefix) {
		ArrayList names = new ArrayList();
		DragData doc = owner == null ? null : owner.getDragData();
		if (prefix.equals("$[")) {
			Collections.addAll(names, PAGE_FIELDS);
		} else if (prefix.equals("__FUNC_LIST__")) {
			try {
				Class.forName(DocTemplate.class.getName());
			} catch (ClassNotFoundException e) {
			}
			for (Iterator it = FunctionCall.functions.keySet().iterator(); it.hasNext();)
				names.add(it.next().toString().toLowerCase() + "()");
		} else if (prefix.equals("${")) {
			if (doc != null) {
				for (int i = 0; i < doc.params.size(); i++)
					names.add(((OptionItem) doc.params.get(i)).label);
				Element row = doc.xdataRow();
				if (row != null) {
					for (Iterator it = row.elementIterator(); it.hasNext();)
						names.add(((Element) it.next()).getName());
					for (Iterator it = row.attributeIterator(); it.hasNext();)
						names.add(((Attribute) it.next()).getName());
				}
			}
		} else if (doc != null) {
			int end = prefix.length();
			int start = end;
			while (start > 0 && Character.isJavaIdentifierPart(prefix.charAt(start - 1)))
				start--;
			GroupNode rowSet = (GroupNode) doc.groups.get(prefix.substring(start, end));
			if (rowSet != null) {
				Connection2 conn = DocTemplate.createConnection(doc);
				try {
					RowSet rows = rowSet.getRowSet(conn, true);
					for (int i = 0; i < rows.fieldSize(); i++)
						names.add(rows.fieldAt(i).name);
				} catch (Exception e) {
					// a row set that can't be read offers no fields
					HgLogger.error(e);
				} finally {
					try {
						conn.close();
					} catch (Exception e) {
					}
				}
			}
		}
		ArrayList sorted = new ArrayList();
		for (int i = 0; i < names.size(); i++)
			if (!sorted.contains(names.get(i)))
				sorted.add(names.get(i));
		Collections.sort(sorted);
		return sorted;
	}
}
