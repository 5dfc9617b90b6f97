package com.beldarex.doc;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTextField;

/**
 * Edits the text of a field in place: a line of text over the field, in the one that holds it, in
 * the style of the element's first run. Enter or the loss of the focus writes the text to the
 * element, Escape drops it.
 */
public class InputService {
	private FieldInstance field;
	private JTextField input;

	public void startEditing(FieldInstance field) {
		if (this.field == field || !(field.model instanceof Figure) || field.getParent() == null)
			return;
		stopEditing(false);
		this.field = field;
		input = new JTextField(field.model.toString());
		List runs = field.getTextRuns();
		if (!runs.isEmpty()) {
			TextAttributeCollector run = (TextAttributeCollector) runs.get(0);
			input.setFont(run.createFont().deriveFont((float) field.document.toPixels(run.fontSize)));
		}
		Rectangle r = field.getBounds();
		r.grow(-FieldInstance.HANDLE / 2, -FieldInstance.HANDLE / 2);
		input.setBounds(r);
		input.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing(true);
			}
		});
		input.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					stopEditing(false);
			}
		});
		input.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary())
					stopEditing(true);
			}
		});
		field.getParent().add(input, 0);
		input.requestFocusInWindow();
	}

	public boolean isEditing() {
		return input != null;
	}

	/**
	 * Ends the editing; with commit the text goes to the element, as a change of the document.
	 */
	public void stopEditing(boolean commit) {
		if (input == null)
			return;
		FieldInstance edited = field;
		JTextField done = input;
		input = null;
		field = null;
		if (commit && !done.getText().equals(edited.model.toString())) {
			List runs = edited.getTextRuns();
			Figure fig = (Figure) edited.model;
			Figure.setText(fig, done.getText());
			if (!runs.isEmpty()) {
				TextAttributeCollector run = (TextAttributeCollector) ((TextAttributeCollector) runs.get(0)).clone();
				run.setText(done.getText());
				((BlockElement) fig.children.get(0)).children.set(0, run);
			}
			fig.cache = null;
		}
		Container parent = done.getParent();
		if (parent != null) {
			parent.remove(done);
			parent.repaint();
		}
		if (commit)
			edited.document.documentChanged();
	}
}
