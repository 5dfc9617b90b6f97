package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowSetUtil;
import com.hg.data.RowSet;
import com.report.swing.TextEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * A dialog that edits a text: option items one "value,label" a line, or rows as CSV (a line of
 * field names, then a line a row). Setting the content shows it and waits; confirmed tells whether
 * OK closed it.
 */
public class TextEditDialog extends BaseDialog {
	public boolean confirmed;
	private TextEditor text = new TextEditor();

	public TextEditDialog(Component owner) {
		super(owner);
		setTitle(LocaleSettings.getString("swing.Edit"));
		getContentPane().setLayout(new BorderLayout());
		JScrollPane scroller = new JScrollPane(text);
		scroller.setPreferredSize(new Dimension(360, 240));
		getContentPane().add(scroller, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		pack();
		if (owner != null)
			setLocationRelativeTo(owner);
	}

	/**
	 * Edits option items (RowSetUtil.parseItems): a line each, its value and its label.
	 */
	public void setItems(RowSet items) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			String value = String.valueOf(items.get(i).get(0)), label = String.valueOf(items.get(i).get(1));
			sb.append(i > 0 ? "\n" : "").append(value.equals(label) ? value : value + "," + label);
		}
		edit(sb.toString());
	}

	/**
	 * Edits rows as CSV.
	 */
	public void setContent(RowSet rows) {
		edit(RowSetUtil.toText(rows));
	}

	private void edit(String value) {
		text.setText(value);
		text.setCaretPosition(0);
		confirmed = false;
		setVisible(true);
	}

	public String getText() {
		return text.getText();
	}

	public void accept() {
		confirmed = true;
		super.accept();
	}
}
