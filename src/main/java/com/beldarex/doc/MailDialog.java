/*
 * A modal mail dialog with recipient, subject, body and attachment format fields. fillFromSource
 * fills them from the owning document's DragData and the saved user options, then shows the
 * dialog. On Send, accept exports the DragData to a temporary file in the chosen format and mails
 * it as an attachment in a background task. It then closes the dialog, reports success and saves
 * the recipient and format for next time.
 */
package com.beldarex.doc;

import com.alvotec.util.ClsUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MailUtil;
import com.alvotec.util.FileUtil;
import com.report.swing.BackgroundTask;
import com.report.swing.EditableCombo;
import com.report.swing.ErrorLogger;
import com.report.swing.FormField;
import com.report.swing.TextEditor;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JButton;

public class MailDialog extends BaseDialog {
	private Document2 document;
	DragData dragData;

	public MailDialog(Document2 owner) {
		super(owner);
		document = owner;
		setTitle(LocaleSettings.getString("doc.SendMail"));
		buildFields();
		setModal(true);
	}

	public void buildFields() {
		EditableCombo toField = new EditableCombo();
		toField.setEditable(true);
		toField.addItem("");
		toField.addItem("feedback@mail.example");
		fields.add(new FormField("to", LocaleSettings.getString("doc.mail.To"), toField));
		EditableCombo subjectField = new EditableCombo();
		subjectField.setEditable(true);
		subjectField.addItem("");
		subjectField.addItem(LocaleSettings.getString("doc.mail.Suggestions"));
		subjectField.addItem(LocaleSettings.getString("doc.mail.Help"));
		subjectField.addItem(LocaleSettings.getString("doc.mail.Error"));
		fields.add(new FormField("subject", LocaleSettings.getString("doc.mail.Subject"), subjectField));
		findField("to").component.requestFocus();
		TextEditor contentField = new TextEditor();
		FormField field = new FormField("content", LocaleSettings.getString("doc.mail.Body"), contentField);
		field.rows = 100;
		fields.add(field);		
		EditableCombo formatField = new EditableCombo();
		formatField.addItem("xdoc");
		formatField.addItem("pdf");
		formatField.addItem("epub");
		formatField.addItem("docx");
		formatField.addItem("png");
		fields.add(new FormField("format", LocaleSettings.getString("doc.mail.Format"), formatField));
		getContentPane().add(createContent(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(400, 260);
		layoutFields();
	}

	/**
	 * This must run before accept, because it sets the dragData that the export uses.
	 */
	public void fillFromSource() {
		dragData = document.getDragData();
		setItemValue("to", UserOptions.get("mailto"));
		setItemValue("subject", dragData.getString("title"));
		setItemValue("content", dragData.getString("desc"));
		setItemValue("format", UserOptions.get("mailformat", "pdf"));
		setVisible(true);
	}

	protected ArrayList createButtons() {
		ArrayList buttons = super.createButtons();
		((JButton) buttons.get(0)).setText(LocaleSettings.getString("doc.mail.Send"));
		return buttons;
	}

	public void accept() {
		// With an empty recipient the dialog just stays open and nothing is sent.
		if (isItemEmpty("to"))
			return;
		// The field values are read on the calling thread, before the background task starts, and
		// are captured as finals for it.
		final String format = getItemValue("format");
		final String to = getItemValue("to");
		final String subject = getItemValue("subject");
		final String content = getItemValue("content");
		new BackgroundTask(getRootPane()) {
			public void execute() throws Exception {
				// The temporary file is named for the chosen format and is deleted in the finally
				// block, whether the send works or fails.
				String filepath = FileUtil.getTempName(format);
				try {
					ClsUtil.checkLib("mail");
					FileOutputStream out = new FileOutputStream(filepath);
					try {
						DocExporter.writeToStream(dragData, out, format);
					} finally {
						out.close();
					}
					MailUtil.sendEms("noreply@mail.example", to,
									 subject, content,
									 new String[] {filepath});
				} catch (Exception ex) {
					// Any failure, whether the library check, the export or the send, is rethrown
					// as an HgException with a localized send-error message.
					throw new HgException(LocaleSettings.getString("doc.mail.SendError"), ex);
				}
				finally {
					(new File(filepath)).delete();
				}
			}

			// This closes the dialog through the base accept, shows the success message and saves
			// the recipient and format as the next defaults.
			public void finished() {
				MailDialog.super.accept();
				ErrorLogger.showMessage(MailDialog.this, LocaleSettings.getString("doc.mail.SendSuccess"));
				UserOptions.put("mailto", to);
				UserOptions.put("mailformat", format);
			}
		}.launch();
	}
}
