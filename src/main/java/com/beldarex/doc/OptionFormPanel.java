/*
 * Turns a list of OptionItem descriptors into a form, one field per item keyed by its label, and
 * moves the whole form's contents to and from a single encoded string. buildForm must run before
 * getValue and setValue touch any field; until then setValue only stores the text, and getValue
 * hands that same text back.
 */
package com.beldarex.doc;

import com.report.swing.ColorPopup;
import com.report.swing.ComboItem;
import com.report.swing.EditableCombo;
import com.report.swing.FileField;
import com.report.swing.FormContainer;
import com.report.swing.FormField;
import com.report.swing.FormPanel;
import com.report.swing.InputField;
import com.alvotec.util.MapUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("deprecation")
public class OptionFormPanel extends JPanel implements FormContainer {
	private FormPanel formPanel;
	private Document2 context;
	private List fields;
	private String fallbackText;
	public OptionFormPanel(Document2 context) {
		super(new BorderLayout());
		this.context = context;
	}

	public void buildForm(List fields) {
		// Rebuilding clears the old form, so calling buildForm again replaces every field rather
		// than appending.
		this.removeAll();
		this.fields = fields;
		formPanel = new FormPanel();
		int h = 0;
		for (int i = 0; i < fields.size(); i++) {
			OptionItem x = (OptionItem) fields.get(i);
			JComponent component;
			if (x.type.equals("textarea")) {
				component = new TextAreaField(context);
			} else if (x.type.equals("list") || x.type.equals("combo") || x.type.equals("select")
			        || x.type.equals("radio") || x.type.equals("check")) {
				// Each line is one choice written as value,label; a line without a comma uses its
				// text for both, so "a,Alpha" shows Alpha and "b" shows b.
				String[] items = x.items.split("\n");
				EditableCombo combo = new EditableCombo();
				combo.setEditable(true);
				// An item list starting with "sql:" leaves the combo with no preset choices.
				if (!x.items.startsWith("sql:")) {
					for (int j = 0; j < items.length; j++) {
						String[] pair = items[j].split(",");
						combo.addItem(new ComboItem(pair[0], pair[pair.length > 1 ? 1 : 0]));
					}
				}
				component = combo;
			} else if (x.type.equals("file")) {
				component = new FileField(0);
			} else if (x.type.equals("image")) {
				component = new ImageField(context);
			} else if (x.type.equals("color")) {
				component = new ColorPopup(Color.BLACK);
			} else if (x.type.equals("shape")) {
				component = new ShapeField(context);
			} else if (x.type.equals("xdoc")) {
				component = new XDocField(context);
			} else if (x.type.equals("data")) {
				component = new DataField(context);
			} else if (x.type.equals("xdata")) {
				component = new XDataField(context);
			} else if (x.type.equals("font")) {
				component = new FontField();
			} else if (x.type.equals("colorRange")) {
				component = new ColorRangeField();
			} else if (x.type.equals("hidden")) {
				component = new InputField();
				component.setVisible(false);
			} else {
				component = new InputField();
			}
			FormField f = new FormField(x.label, x.getSubmitValue(), component, x.hint);
			f.setWidth(x.key);
			// Text areas and xdoc fields get an 80-pixel preferred height and a field height of
			// 100; shape fields keep their own height but still add a flat 80 to the total; hidden
			// fields add nothing.
			if (x.type.equals("textarea") || x.type.equals("xdoc")) {
				component.setPreferredSize(new Dimension(0, 80));
				f.height = 100;
				h += 80;
			} else if (x.type.equals("shape")) {
				int hh = (int) component.getPreferredSize().getHeight();
				component.setPreferredSize(new Dimension(0, hh));
				f.height = hh;
				h += 80;
			} else if (!x.type.equals("hidden")) {
				h += component.getPreferredSize().height;
			}
			formPanel.addField(f);
		}
		formPanel.layoutFields();
		this.setPreferredSize(new Dimension(0, h));
		this.add(formPanel, BorderLayout.CENTER);
	}

	public FormPanel getFormPanel() {
		return formPanel;
	}

	public String getValue() {
		if (formPanel != null) {
			// Keys are the item labels, so two items sharing a label end up as one entry.
			HashMap map = new HashMap();
			for (int i = 0; i < fields.size(); i++) {
				OptionItem x = (OptionItem) fields.get(i);
				map.put(x.label, formPanel.getValue(x.label));
			}
			return OptionItem.encodeMap(map);
		}
		return fallbackText;
	}

	/**
	 * Labels absent from s are set to whatever MapUtil.getString returns for them.
	 */
	public void setValue(String s) {
		if (formPanel != null) {
			HashMap map = new HashMap();
			// Decodes s into a label-to-value map, then pushes each value into the field with the
			// same label.
			EntityData.decodeInto(map, s);
			for (int i = 0; i < fields.size(); i++) {
				OptionItem x = (OptionItem) fields.get(i);
				formPanel.setValue(x.label, MapUtil.getString(map, x.label));
			}
		} else {
			fallbackText = s;
		}
	}

	/**
	 * Once a form exists its size is reported; before buildForm the panel's own size is used.
	 */
	public Dimension getPreferredSize() {
		if (formPanel != null) {
			return formPanel.getPreferredSize();
		} else {
			return super.getPreferredSize();
		}
	}
}
