/*
 * Offers the items in a single-selection list with the first one preselected. A double click on a
 * selected item accepts at once, and accept records in confirmed whether anything was selected
 * before handing over to the base dialog.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A dialog that chooses one of a list; a double click chooses at once.
 */
public class ChoiceListDialog extends BaseDialog {
	public boolean confirmed;
	private JList list;

	public ChoiceListDialog(String[] items, String title) {
		setTitle(title);
		list = new JList(items);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (items.length > 0)
			list.setSelectedIndex(0);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0)
					accept();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		pack();
	}

	/**
	 * The item chosen, or null.
	 */
	public String getSelected() {
		return (String) list.getSelectedValue();
	}

	public void accept() {
		// An empty list has no selection, so confirmed stays false and getSelected returns null.
		confirmed = list.getSelectedIndex() >= 0;
		super.accept();
	}
}
