package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;
import com.report.swing.ToolbarButton;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A document as xdoc text, with a button that edits it in an editor of its own; when that closes,
 * the text is the document as it was left.
 */
public class XDocField extends ToolbarButton {
	private Document2 editor;

	public XDocField(Document2 editor) {
		this.editor = editor;
		setIcon(Resource.getIcon("xdoc&edit"));
	}

	protected void execute() {
		try {
			DragData doc = getValue().trim().length() > 0 ? TransferUtil.parse(getValue()) : new DragData();
			JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(editor), true);
			Document2 sub = new Document2();
			sub.setEmbedded(true);
			sub.addDocument(doc);
			dialog.getContentPane().add(sub, BorderLayout.CENTER);
			dialog.setSize(800, 600);
			dialog.setLocationRelativeTo(editor);
			dialog.setVisible(true);
			setValue(TransferUtil.toXml(sub.getDragData(), true));
		} catch (HgException e) {
			ErrorLogger.showError(this, e);
		}
	}
}
