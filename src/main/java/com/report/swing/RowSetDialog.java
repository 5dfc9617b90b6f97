/*
 * A modal dialog that shows a RowSet in a table with an OK button that hides it. The static show
 * method builds one dialog lazily, reuses it for each call and swaps in a fresh RowSetTableModel
 * each time.
 */
package com.report.swing;

import com.beldarex.doc.BaseDialog;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Use a dialog to display a RowSet.
 */
public class RowSetDialog extends BaseDialog {
	public JTable table = new JTable();
	/**
	 * Created on the first show that needs a table and reused for later calls.
	 */
	private static RowSetDialog instance;

	protected JPanel createButtonPanel(){
		JPanel buttonPanel = new JPanel();
		JButton ok = new JButton(LocaleSettings.getString("swing.OK"),Resource.getIcon("ok"));
		ok.addActionListener(new BaseActionListener(this){
			public void actionPerformed(ActionEvent e){
				((RowSetDialog)target).setVisible(false);
			}
		});
		buttonPanel.add(ok);
		
		return buttonPanel;
	}

	public RowSetDialog(){
		super();
		// Columns keep their own widths instead of shrinking to the dialog, so wide row sets
		// scroll sideways in the scroll pane.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		getContentPane().add(new JScrollPane(table),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		setSize(380,230);
		centerWindow();
		setTitle(LocaleSettings.getString("doc.RowSet"));
		setModal(true);
	}
	
	public static void show(RowSet rs) throws HgException{
		// A 1x1 result is shown as a plain message instead of a table; a null cell is shown as "null".
		if(rs.fieldSize()==1&&rs.size()==1){
			ErrorLogger.showMessage(
				String.valueOf(rs.getCellValue(0,0)));
		}else{
			if(instance==null)
				instance = new RowSetDialog();
			instance.table.setModel(new RowSetTableModel(rs));
			// The dialog is modal, so this call returns only after the user closes it.
			instance.setVisible(true);
		}
	}
}
