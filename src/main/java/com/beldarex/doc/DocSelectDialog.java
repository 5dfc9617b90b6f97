/*
 * A modal checklist dialog: a two-column RowSet table with a checkbox column and an item column,
 * filled by setSelectedItems and read back by getSelectedItems as a comma-joined string.
 */
package com.beldarex.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.report.swing.CheckBoxRenderer;
import com.report.swing.HeaderRenderer;
import com.report.swing.RowSetTableModel;
import com.alvotec.util.LocaleSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class DocSelectDialog extends BaseDialog {
	private JTable table;
	private final static String SELECTED_FIELD="SEL";
	/**
	 * The item column's name is the localized string, read once when the class loads, so rows are
	 * written and read under that same key.
	 */
	private static String dataItemField=LocaleSettings.getString("doc.a.DataItem");
	public DocSelectDialog(Component owner,String[] items,String[] selected){
		super(owner);
		ArrayList list=new ArrayList();
		list.add(new Field(SELECTED_FIELD));
		list.add(new Field(dataItemField));
		RowSet rs=new RowSet(list);
		table=new SelectableTable(new RowSetTableModel(rs));
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JCheckBox()));
		table.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxRenderer());
		table.getTableHeader().setDefaultRenderer(new HeaderRenderer(table,true));
		table.setRowHeight(24);
		// Width 24 matches the row height of 24, keeping the checkbox column square.
		table.getColumnModel().getColumn(0).setMaxWidth(24);
		setSelectedItems(items,selected);
		Container container=getContentPane();
		container.setLayout(new BorderLayout());
		container.add(new JScrollPane(table),BorderLayout.CENTER);
		container.add(createButtonPanel(),BorderLayout.SOUTH);
		this.setSize(200,260);
		centerWindow();
		setTitle(LocaleSettings.getString("swing.Select"));
		setModal(true);
	}
	public String getSelectedItems(){
		StringBuffer buff=new StringBuffer();
		RowSet rs=((RowSetTableModel)table.getModel()).rowSet;
		for (int i = 0; i < rs.size(); i++) {
			Row row=rs.get(i);
			// Selection is held as the strings true and false, and results keep row order; e.g.
			// rows a, b, c with a and c checked give a,c.
			if(row.get(SELECTED_FIELD).equals("true")){
				if(buff.length()>0){
					buff.append(",");
				}
				buff.append(row.get(dataItemField));
			}
		}
		return buff.toString();
	}
	public void setSelectedItems(String[] items,String[] selected) {
		RowSet rs=((RowSetTableModel)table.getModel()).rowSet;
		// Clearing first makes each call replace the whole list rather than append to it.
		rs.clear();
		for (int i = 0; i < items.length; i++) {
			Row row=rs.add();
			row.set(SELECTED_FIELD,"false");
			for (int j = 0; j < selected.length; j++) {
				// Each item is checked if any selected entry equals it; duplicate items each get
				// their own row.
				if(selected[j].equals(items[i])){
					row.set(SELECTED_FIELD,"true");
				}
			}
			row.set(dataItemField,items[i]);
		}
		table.updateUI();
	}
}
