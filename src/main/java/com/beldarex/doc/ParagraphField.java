package com.beldarex.doc;

import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * The field of a figure that holds text: a text box of paragraphs, a static text or word art. A
 * double click on a text box edits its paragraphs in place (RunEditor), with brackets and quotes
 * closed as they are typed; Escape or a click elsewhere ends the editing. Its detail page is the
 * first.
 */
public class ParagraphField extends FieldInstance {
	private RunEditor editor;

	public ParagraphField(Document2 document, Figure figure) {
		super(document, figure);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					startEditing();
			}
		});
	}

	protected String getTypeName() {
		return model.tag.equals("rect") ? "text" : model.tag;
	}

	protected void attachView() {
		document.getPanel(0).showFor(this);
	}

	/**
	 * The text: the paragraphs' lines, or the static text's content.
	 */
	public String getValue() {
		if (model instanceof StaticTextElement)
			return ((StaticTextElement) model).content;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < model.children.size(); i++)
			if (model.children.get(i) instanceof BlockElement)
				sb.append(sb.length() > 0 ? "\n" : "").append(((BlockElement) model.children.get(i)).toString());
		return sb.toString();
	}

	/**
	 * The text replaces the paragraphs (one a line, in the style of the first run) or the static
	 * text's content; the other properties go as for any field.
	 */
	public void setProperty(String key, Object value) {
		if (!key.equals("text") || isLocked()) {
			super.setProperty(key, value);
			return;
		}
		if (model instanceof StaticTextElement) {
			((StaticTextElement) model).content = String.valueOf(value);
			return;
		}
		List runs = getTextRuns();
		TextAttributeCollector style = runs.isEmpty() ? null : (TextAttributeCollector) runs.get(0);
		for (int i = model.children.size() - 1; i >= 0; i--)
			if (model.children.get(i) instanceof BlockElement)
				model.children.remove(i);
		String[] lines = String.valueOf(value).split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			BlockElement block = new BlockElement(model.context);
			TextAttributeCollector run = style != null ? (TextAttributeCollector) style.clone() : new TextAttributeCollector(model.context);
			run.text = lines[i];
			block.children.add(run);
			model.children.add(i, block);
		}
	}

	public boolean isEditing() {
		return editor != null;
	}

	/**
	 * Edits the paragraphs in place, over the field.
	 */
	public void startEditing() {
		if (editor != null || isLocked() || !(getParent() instanceof DocPane) || model instanceof StaticTextElement
				|| model instanceof TextArtFigure)
			return;
		final DocPane pane = (DocPane) getParent();
		editor = new RunEditor((Figure) model, document);
		BracketPairKeyListener.install(document, editor);
		Rectangle r = getBounds();
		r.grow(-HANDLE / 2, -HANDLE / 2);
		r.height = Math.max(r.height, editor.getPreferredSize().height);
		r.width = Math.max(r.width, editor.getPreferredSize().width);
		editor.setBounds(r);
		editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "stop");
		editor.getActionMap().put("stop", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				stopEditing();
			}
		});
		editor.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary())
					stopEditing();
			}
		});
		pane.add(editor, 0);
		pane.repaint();
		editor.requestFocusInWindow();
	}

	/**
	 * Writes the edited paragraphs to the figure, as a change of the document.
	 */
	public void stopEditing() {
		if (editor == null)
			return;
		RunEditor ed = editor;
		editor = null;
		DocPane pane = (DocPane) ed.getParent();
		ed.commit();
		if (pane != null) {
			pane.remove(ed);
			pane.changed();
		}
	}

	public RunEditor getEditor() {
		return editor;
	}

	/**
	 * While editing, the run at the caret; else the field.
	 */
	public Object getContent() {
		return editor != null ? (Object) editor.getRunAt(editor.getCaretPosition()) : this;
	}

	/**
	 * While editing, a run of the selected text in the style of its first run (the whole text when
	 * nothing is selected and whole is true), trimmed when trim is; else null.
	 */
	public TextRun getSelection(boolean whole, boolean trim) {
		if (editor == null)
			return null;
		int start = editor.getSelectionStart(), end = editor.getSelectionEnd();
		if (start == end && whole) {
			start = 0;
			end = editor.getText().length();
		}
		TextRun sel = new TextRun(editor.getRunAt(start));
		String text = editor.getText().substring(start, end);
		sel.setText(trim ? text.trim() : text);
		return sel;
	}

	/**
	 * While editing, the selected text takes the attribute; else every run.
	 */
	public void setTextAttr(String key, String value) {
		if (editor != null)
			editor.applyAttribute(key, value);
		else
			applyText(key, value);
	}
}
