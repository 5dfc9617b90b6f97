package com.beldarex.doc;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A dialog that asks for values: a form of the option items (OptionFormPanel), started from value
 * ("label=value" lines). After OK, getResult gives the value of an item by its label.
 */
public class ValueDialog extends BaseDialog {
	public boolean confirmed;
	private OptionFormPanel form;

	public ValueDialog(ArrayList<OptionItem> items, String value, Document2 editor) {
		super(editor);
		form = new OptionFormPanel(editor);
		form.buildForm(items);
		form.setValue(value);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		pack();
	}

	/**
	 * The value of the item of the label, "" when it has none.
	 */
	public String getResult(String label) {
		HashMap map = new HashMap();
		EntityData.decodeInto(map, form.getValue());
		Object v = map.get(label);
		return v == null ? "" : v.toString();
	}

	public void accept() {
		confirmed = true;
		super.accept();
	}
}
