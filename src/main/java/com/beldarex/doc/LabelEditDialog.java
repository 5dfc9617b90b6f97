/*
 * Edits a label's text in a dialog whose right half copies the typed text into a centred JLabel,
 * so text that starts with <html> shows as the label would render it. Callers set the text with
 * setValue, call showDialog, then read confirmed and getValue.
 */
package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.report.swing.TextEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog that edits a label's text, which may be HTML, beside a preview of the label as it shows.
 */
public class LabelEditDialog extends BaseDialog {
	/**
	 * True only after accept has run; showDialog clears it before each showing, so a dialog closed
	 * any other way leaves it false.
	 */
	public boolean confirmed;
	private TextEditor text = new TextEditor();
	private JLabel preview = new JLabel("", SwingConstants.CENTER);

	public LabelEditDialog(Component owner) {
		super(owner);
		setTitle(LocaleSettings.getString("swing.Edit"));
		JPanel panel = new JPanel(new GridLayout(1, 2, 6, 6));
		panel.add(new JScrollPane(text));
		panel.add(new JScrollPane(preview));
		panel.setPreferredSize(new Dimension(480, 200));
		// Each insert or removal copies the whole text into the preview, so setValue refreshes the
		// preview as well; changedUpdate stays empty because it reports attribute changes, not
		// text changes.
		text.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				preview.setText(text.getText());
			}

			public void removeUpdate(DocumentEvent e) {
				preview.setText(text.getText());
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	public void setValue(String value) {
		text.setText(value);
	}

	public String getValue() {
		return text.getText();
	}

	/**
	 * Shows the dialog and waits until it closes.
	 */
	public void showDialog() {
		confirmed = false;
		setVisible(true);
	}

	public void accept() {
		// The flag is set before the base dialog's own accept handling runs.
		confirmed = true;
		super.accept();
	}
}
