package com.beldarex.doc;

import com.report.swing.ComboItem;
import com.report.swing.EditableCombo;
import com.report.swing.FormField;
import com.report.swing.FormPanel;
import com.alvotec.util.LocaleSettings;

class LinkPropertiesPanel extends FormPanel {
	private EditableCombo hrefBox = new EditableCombo();
	private EditableCombo targetBox;
	private EditableCombo methodBox;

	public LinkPropertiesPanel() {
		hrefBox.setEditable(true);
		hrefBox.addItem("");
		hrefBox.addItem("http://");
		addField(new FormField("href", LocaleSettings.getString("doc.HrefURL"), hrefBox));
		targetBox = new EditableCombo();
		targetBox.setEditable(true);
		// The empty value is listed first, so a blank target shows the label fetched under
		// doc.HrefTargetBlank.
		targetBox.addItem(new ComboItem("", LocaleSettings.getString("doc.HrefTargetBlank")));
		targetBox.addItem(new ComboItem("_self", LocaleSettings.getString("doc.HrefTargetSelf")));
		targetBox.addItem(new ComboItem("_parent", LocaleSettings.getString("doc.HrefTargetParent")));
		targetBox.addItem(new ComboItem("_top", LocaleSettings.getString("doc.HrefTargetTop")));
		targetBox.addItem(new ComboItem("_alert", LocaleSettings.getString("doc.HrefTargetAlert")));
		addField(new FormField("target", LocaleSettings.getString("doc.HrefTarget"), targetBox));
		// Unlike the other two boxes, this one is never made editable here.
		methodBox = new EditableCombo();
		methodBox.addItem("_xdata");
		methodBox.addItem("xml");
		methodBox.addItem("json");
		methodBox.addItem("csv");
		methodBox.addItem("post");
		methodBox.addItem("get");
		addField(new FormField("method", LocaleSettings.getString("doc.HrefMethod"), methodBox));
		layoutFields();
	}
}
