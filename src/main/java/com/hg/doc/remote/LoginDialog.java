package com.hg.doc.remote;

import com.alvotec.util.HgLogger;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.SysMgr;
import com.beldarex.doc.BaseDialog;
import com.beldarex.doc.DocClient;
import com.report.swing.ErrorLogger;
import com.report.swing.FormField;

import java.awt.BorderLayout;

import javax.swing.JPasswordField;

/**
 * Logs the document client in to the document server with a key. The dialog stays open until
 * the server takes the key or the user cancels.
 */
public class LoginDialog extends BaseDialog {
	private DocClient client;

	public LoginDialog(DocClient client) {
		super(client);
		this.client = client;
		setTitle(LocaleSettings.getString("doc.Login"));
		fields.add(new FormField("key", LocaleSettings.getString("doc.Key"), new JPasswordField()));
		getContentPane().add(createContent(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(320, 120);
		layoutFields();
	}

	/**
	 * Logs in. On the first run the key of the setting serverKey, when there is one, logs in
	 * without asking; otherwise, or when the server refuses it, the dialog asks for the key.
	 */
	public void refresh(boolean firstRun) {
		String key = SysMgr.getProperty("serverKey");
		if (firstRun && key.length() > 0) {
			try {
				client.connection.login(key);
				return;
			} catch (Exception e) {
				HgLogger.warn(e.getMessage());
			}
		}
		centerWindow();
		setVisible(true);
	}

	/**
	 * Closes the dialog once the server has taken the key; a refused key shows the server's
	 * message, and the dialog stays.
	 */
	public void accept() {
		if (isItemEmpty("key"))
			return;
		try {
			client.connection.login(getItemValue("key"));
			super.accept();
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}
}
