package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog that makes a line of text: the text typed is laid along the line, as the preview shows.
 * After OK, styleText is the line style ("@" and the text).
 */
public class LineStyleDialog extends BaseDialog {
	public boolean accepted;
	public String styleText = "";
	private JTextField text = new JTextField("*");
	private ShapeStyleToolbar.StrokePreview preview = new ShapeStyleToolbar.StrokePreview("@*", false);

	public LineStyleDialog(Document2 editor) {
		super(editor);
		setTitle(LocaleSettings.getString("doc.LineStyle"));
		preview.setPreferredSize(new Dimension(240, 32));
		text.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			public void removeUpdate(DocumentEvent e) {
				update();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		getContentPane().setLayout(new BorderLayout(6, 6));
		getContentPane().add(text, BorderLayout.NORTH);
		getContentPane().add(preview, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(editor);
	}

	private void update() {
		preview.setText("@" + text.getText());
		preview.repaint();
	}

	/**
	 * Shows the dialog and waits until it closes.
	 */
	public void display() {
		accepted = false;
		setVisible(true);
	}

	public void accept() {
		accepted = text.getText().length() > 0;
		styleText = "@" + text.getText();
		super.accept();
	}
}
