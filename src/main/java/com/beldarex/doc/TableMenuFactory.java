package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.hg.data.RowSet;
import com.hg.doc.TableField;
import com.hg.sql.Connection2;
import com.report.swing.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The items of the table menu besides its table submenu: copy, cut and paste of cells, select all,
 * the kind of the selected cells, equal widths and heights, an Excel sheet, and the rows of a query.
 * Each acts on the active table editor, then refreshes the editor.
 */
public class TableMenuFactory {
	private Document2 owner;

	public TableMenuFactory(Document2 owner) {
		this.owner = owner;
	}

	public ArrayList createMenuItems() {
		ArrayList items = new ArrayList();
		String[] commands = { "swing.Copy", "swing.Cut", "swing.Paste", "swing.SelectAll", "doc.EqualWidth",
				"doc.EqualHeight", "doc.ImportExcel", "doc.a.Sql" };
		for (int i = 0; i < commands.length; i++)
			items.add(item(LocaleSettings.getString(commands[i]), commands[i]));
		JMenu types = new JMenu(LocaleSettings.getString("doc.CellType"));
		for (int i = 0; i < FieldInstance.ELEMENT_TYPES.length; i++)
			types.add(item(FieldInstance.ELEMENT_TYPES[i], FieldInstance.ELEMENT_TYPES[i]));
		items.add(types);
		return items;
	}

	private JMenuItem item(String label, final String command) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run((TableField) owner.getActiveField(), command);
				owner.refresh();
			}
		});
		return item;
	}

	/**
	 * Runs the command on the table; a command that is no other one is the kind the selected cells
	 * take.
	 */
	void run(TableField table, String command) {
		if (command.equals("swing.Copy"))
			table.copySelection();
		else if (command.equals("swing.Cut"))
			table.cutSelection();
		else if (command.equals("swing.Paste"))
			table.paste();
		else if (command.equals("swing.SelectAll"))
			table.selectAll();
		else if (command.equals("doc.EqualWidth"))
			table.equalizeColumns();
		else if (command.equals("doc.EqualHeight"))
			table.equalizeRows();
		else if (command.equals("doc.ImportExcel"))
			table.importExcel();
		else if (command.equals("doc.a.Sql")) {
			ElementBuilder builder = (ElementBuilder) table.model;
			String sql = owner.promptText(builder.source);
			if (sql != null) {
				builder.source = sql;
				fill(table);
			}
		} else
			table.applyElementType(command);
	}

	/**
	 * The table shows the rows of its query under a row of the field names, from its first cell.
	 */
	void fill(TableField table) {
		Connection2 connection = null;
		try {
			connection = DocTemplate.createConnection(table.model.context);
			RowSet rows = table.executeQuery(connection);
			table.ensureRows(rows.size() + 1);
			table.ensureColumns(rows.fieldSize());
			for (int c = 0; c < rows.fieldSize(); c++) {
				table.setCellContent(0, c, rows.fieldAt(c).name);
				for (int r = 0; r < rows.size(); r++) {
					Object value = rows.getCellValue(r, c);
					table.setCellContent(r + 1, c, value == null ? "" : value.toString());
				}
			}
		} catch (Exception e) {
			ErrorLogger.showError(owner, e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					// the rows are already shown or the error already reported
				}
			}
		}
	}
}
