package com.beldarex.doc;

import com.alvotec.util.RowSetUtil;
import com.report.swing.Resource;
import com.report.swing.ToolbarButton;

/**
 * Rows of data as text (CSV, XML or JSON that RowSetUtil reads), with a button that edits them as
 * CSV.
 */
public class DataField extends ToolbarButton {
	private Document2 editor;

	public DataField(Document2 editor) {
		this.editor = editor;
		setIcon(Resource.getIcon("xtable"));
	}

	protected void execute() {
		TextEditDialog dlg = new TextEditDialog(editor);
		dlg.setContent(RowSetUtil.parseRowSet(getValue()));
		if (dlg.confirmed)
			setValue(dlg.getText());
	}
}
