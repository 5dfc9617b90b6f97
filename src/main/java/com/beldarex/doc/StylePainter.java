package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.report.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * The format painter. Switching it on takes the style of the selected element; the element that
 * is selected next takes that style, and the painter goes off. The style library sets the style
 * and applies it at once.
 */
public class StylePainter {
	public StyleItem style;
	public AbstractButton toggle;
	private Document2 editor;

	public StylePainter(Document2 editor) {
		this.editor = editor;
		toggle = new JToggleButton(Resource.getIcon("gen&brush"));
		toggle.setToolTipText(LocaleSettings.getString("doc.SetStyle"));
		toggle.setFocusable(false);
		toggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Figure selected = getValue(false);
				if (toggle.isSelected() && selected != null)
					style = new StyleItem(selected);
				else
					toggle.setSelected(false);
			}
		});
	}

	/**
	 * A copy of the selected figure, with its content or without; null when nothing is selected.
	 */
	public Figure getValue(boolean withContent) {
		FieldInstance field = editor.getActiveField();
		if (field == null || !(field.model instanceof Figure))
			return null;
		Figure copy = (Figure) new StyleItem((Figure) field.model).toNode(field.model.context);
		if (!withContent)
			copy.children.clear();
		return copy;
	}

	/**
	 * While the painter is on, gives the selected element the style, and goes off.
	 */
	public void apply() {
		FieldInstance field = editor.getActiveField();
		if (!toggle.isSelected() || style == null || field == null || field.isLocked())
			return;
		toggle.setSelected(false);
		style.applyTo(field);
		editor.updateItem(field, true);
	}
}
