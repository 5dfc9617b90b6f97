/*
 * Builds a form with a filter menu and a strength spinner, which setFilter fills from an element's
 * current values. On accept, both values are written to the editor's selected element, the editor
 * is asked to update it, and the dialog closes.
 */
package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.report.swing.ComboItem;
import com.report.swing.EditableCombo;
import com.report.swing.FormField;

import java.awt.BorderLayout;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A dialog that sets the filter of the selected element and its strength.
 */
public class FilterDialog extends BaseDialog {
	private Document2 editor;
	private EditableCombo filterBox = new EditableCombo();
	/**
	 * The strength runs from 0 to 100 in steps of 1 and starts at 3.
	 */
	private JSpinner param = new JSpinner(new SpinnerNumberModel(3, 0, 100, 1));

	public FilterDialog(Document2 editor) {
		super(editor);
		this.editor = editor;
		setTitle(LocaleSettings.getString("doc.FilterParam"));
		// This first item's value is the empty string and stands for no filter, so accepting it
		// stores "" as the filter.
		filterBox.addItem(new ComboItem("", LocaleSettings.getString("doc.Filter.none")));
		for (int i = 0; i < ImageUtil.FILTERS.length; i++)
			filterBox.addItem(new ComboItem(ImageUtil.FILTERS[i], LocaleSettings.getString("doc.Filter." + ImageUtil.FILTERS[i])));
		form.addField(new FormField("filter", LocaleSettings.getString("doc.Filter"), filterBox));
		form.addField(new FormField("param", LocaleSettings.getString("doc.FilterParam"), param));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createContent(), BorderLayout.CENTER);
		layoutFields();
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(editor);
	}

	/**
	 * Shows the filter and its strength; an empty or unknown strength shows the filter's own.
	 */
	public void setFilter(String filter, String value) {
		setItemValue("filter", filter == null ? "" : filter);
		// An unparsable strength falls back by filter: for "blur" the spinner shows 3, and for any
		// other filter it shows 30.
		param.setValue(Integer.valueOf(com.alvotec.util.RowConverter.toInt(value, "blur".equals(filter) ? 3 : 30)));
	}

	/**
	 * Gives the selected element the filter and its strength.
	 */
	public void accept() {
		DocItem item = editor.getSelection();
		// With nothing selected, nothing is written, but the dialog still closes through
		// super.accept().
		if (item != null) {
			item.setProperty("filter", getItemValue("filter"));
			// The spinner's Integer is stored as decimal text, so a strength of 3 becomes "3".
			item.setProperty("filterParam", String.valueOf(param.getValue()));
			editor.updateItem(item, true);
		}
		super.accept();
	}
}
