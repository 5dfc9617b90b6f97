/*
 * Builds a dialog with one editable combo for the look and feel, listing "cross", "system" and
 * each installed look-and-feel class name, and preselects the saved user option ("cross" if none).
 * On accept, the choice is stored in the user options and as a system property, then applied, and
 * the editor saves its options before the base dialog's accept runs.
 */
package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.alvotec.util.SysMgr;
import com.report.swing.EditableCombo;
import com.report.swing.FormField;

import java.awt.BorderLayout;

import javax.swing.UIManager;

/**
 * The editor's preferences: the look and feel ("cross", "system" or a look-and-feel class). OK
 * applies it at once and keeps it in the user's options.
 */
public class PreferencesDialog extends BaseDialog {
	private Document2 editor;
	private EditableCombo lafField = new EditableCombo();

	public PreferencesDialog(Document2 owner) {
		super(owner);
		editor = owner;
		setTitle(LocaleSettings.getString("doc.Preferences"));
		lafField.addItem("cross");
		lafField.addItem("system");
		UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();
		for (int i = 0; i < installed.length; i++)
			lafField.addItem(installed[i].getClassName());
		lafField.setSelectedItem(UserOptions.get("lookAndFeel", "cross"));
		fields.add(new FormField("lookAndFeel", LocaleSettings.getString("doc.LookAndFeel"), lafField));
		getContentPane().add(createContent(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		layoutFields();
		// The window is packed before it is centred, so centring works from its final size.
		pack();
		centerWindow();
	}

	public void accept() {
		String laf = String.valueOf(lafField.getSelectedItem());
		UserOptions.put("lookAndFeel", laf);
		SysMgr.setProperty("userLookAndFeel", laf);
		SysMgr.initLookAndFeel();
		editor.saveOptions();
		super.accept();
	}
}
