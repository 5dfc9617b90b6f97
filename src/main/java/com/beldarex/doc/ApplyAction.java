package com.beldarex.doc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The context of the text runs of a paragraph editor (TextRun.context): the editor, whose document
 * the runs belong to, and the editor window, whose zoom they are drawn at. As an action it gives
 * the selected text an attribute, or switches a style flag when it has no value.
 */
public class ApplyAction extends AbstractAction {
	public RunEditor editor;
	public Document2 view;
	private String attribute;
	private Object value;

	public ApplyAction(RunEditor editor, Document2 view, String attribute, Object value) {
		this.editor = editor;
		this.view = view;
		this.attribute = attribute;
		this.value = value;
	}

	public void actionPerformed(ActionEvent e) {
		Object v = value;
		if (v == null) {
			TextRun run = editor.getRunAt(editor.getSelectionStart());
			String flag = run == null ? "" : run.attributes.getProperty(attribute.substring(4).toLowerCase());
			if (attribute.equals("fontUnderline"))
				v = run != null && run.getUnderline() > 0 ? "0" : "1";
			else
				v = String.valueOf(!flag.equals("true"));
		}
		editor.applyAttribute(attribute, v);
	}
}
