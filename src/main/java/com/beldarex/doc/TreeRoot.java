package com.beldarex.doc;

import com.alvotec.util.Config;
import com.alvotec.util.LocaleSettings;
import com.report.swing.EditableCombo;
import com.report.swing.ErrorLogger;
import com.report.swing.FormField;
import com.report.swing.InputField;
import com.report.swing.TextEditor;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A group of the data panel's tree (DesignTree): the document's parameters ("params"), row sets
 * ("rowsets") or connections ("dbconns"), one child node an item, whose user object is the
 * OptionItem, GroupNode or Config itself. It adds and edits the items of its group.
 */
public class TreeRoot extends DefaultMutableTreeNode {
	/** the input types of a parameter */
	static final String[] PARAM_TYPES = { "text", "password", "textarea", "date", "list", "combo", "radio", "check",
			"select", "hidden", "data", "image", "file", "color" };

	public String kind;
	private Document2 editor;
	private DragData document;

	public TreeRoot(Document2 editor, DragData document, String kind) {
		super(LocaleSettings.getString(kind.equals("params") ? "doc.Param" : kind.equals("rowsets") ? "doc.RowSet" : "doc.Conn"));
		this.editor = editor;
		this.document = document;
		this.kind = kind;
	}

	/** A group shows its arrow while empty too, so that expanding it loads it. */
	public boolean isLeaf() {
		return false;
	}

	/**
	 * Makes the children the group's items as the document holds them now: the parameters in their
	 * order, the row sets and connections by name. Then the editor records what was changed.
	 */
	public void load() throws Exception {
		removeAllChildren();
		if (kind.equals("params")) {
			for (int i = 0; i < document.params.size(); i++)
				add(new DefaultMutableTreeNode(document.params.get(i), false));
		} else {
			ArrayList names = new ArrayList((kind.equals("rowsets") ? document.groups : document.connections).keySet());
			Collections.sort(names);
			for (Iterator it = names.iterator(); it.hasNext();)
				add(new DefaultMutableTreeNode((kind.equals("rowsets") ? document.groups : document.connections).get(it.next()),
						false));
		}
		fireChanged();
	}

	/**
	 * Tells the editor that the document's data may have changed, so that a change is kept for
	 * undo and saving.
	 */
	public void fireChanged() {
		for (int i = 0; i < editor.getDocCount(); i++)
			if (editor.getPane(i).getDocument() == document)
				editor.getPane(i).syncChanges();
	}

	/**
	 * Asks for a new item of the group and adds it: a parameter after the others; a row set (in
	 * RowSetDialog) or a connection under its name, replacing one of that name.
	 */
	public void addItem() throws Exception {
		if (kind.equals("params")) {
			OptionItem param = new OptionItem();
			if (editParam(param)) {
				document.params.add(param);
				document.updateParams();
			}
		} else if (kind.equals("rowsets")) {
			RowSetDialog dialog = new RowSetDialog(editor);
			dialog.showNew(document);
			if (dialog.rowSet != null)
				document.groups.put(dialog.rowSet.name, dialog.rowSet);
		} else {
			Config conn = new Config();
			if (editConnection(conn))
				document.connections.put(conn.name, conn);
		}
		load();
	}

	/**
	 * Edits the item in the dialog of its kind; a row set or connection whose name changed is kept
	 * under its new name.
	 */
	public void editItem(Object item) {
		if (item instanceof OptionItem) {
			if (editParam((OptionItem) item))
				document.updateParams();
		} else if (item instanceof GroupNode) {
			RowSetDialog dialog = new RowSetDialog(editor);
			dialog.rowSet = (GroupNode) item;
			dialog.showEdit();
			document.groups.values().remove(item);
			document.groups.put(dialog.rowSet.name, dialog.rowSet);
		} else if (item instanceof Config) {
			if (editConnection((Config) item))
				document.updateConnections();
		}
		try {
			load();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/** The parameter's name, default value, input type, list items (one a line) and hint. */
	private boolean editParam(OptionItem param) {
		TextEditor items = new TextEditor();
		items.setText(param.items);
		FormField[] fields = { new FormField("label", LocaleSettings.getString("swing.Name"), new InputField()),
				new FormField("key", LocaleSettings.getString("doc.a.Value"), new InputField()),
				new FormField("type", LocaleSettings.getString("doc.ParamType"), EditableCombo.createCombo(PARAM_TYPES, param.type)),
				new FormField("items", LocaleSettings.getString("doc.ParamItems"), new JScrollPane(items)),
				new FormField("hint", LocaleSettings.getString("doc.ParamHint"), new InputField()) };
		fields[3].height = 80;
		String[] values = { param.label, param.key, param.type, param.items, param.hint };
		if (!showForm(LocaleSettings.getString("doc.Param"), fields, values))
			return false;
		param.label = values[0];
		param.key = values[1];
		param.type = values[2];
		param.items = items.getText();
		param.hint = values[4];
		return true;
	}

	/** The connection's name, JDBC driver class, URL, user and password. */
	private boolean editConnection(Config conn) {
		FormField[] fields = { new FormField("name", LocaleSettings.getString("swing.Name"), new InputField()),
				new FormField("driver", LocaleSettings.getString("doc.Driver"), new InputField()),
				new FormField("url", "URL", new InputField()),
				new FormField("user", LocaleSettings.getString("doc.User"), new InputField()),
				new FormField("password", LocaleSettings.getString("doc.Password"), new JPasswordField()) };
		String[] values = { conn.name, conn.driver, conn.url, conn.user, conn.password };
		if (!showForm(LocaleSettings.getString("doc.Conn"), fields, values))
			return false;
		conn.name = values[0];
		conn.driver = values[1];
		conn.url = values[2];
		conn.user = values[3];
		conn.password = values[4];
		return true;
	}

	/**
	 * Shows the fields with the values in a modal dialog; OK, with the first field (the name)
	 * filled, writes the fields' values back into values and gives true.
	 */
	private boolean showForm(String title, FormField[] form, final String[] values) {
		final boolean[] ok = { false };
		BaseDialog dialog = new BaseDialog(editor) {
			{
				getContentPane().add(createContent(), BorderLayout.CENTER);
				getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
			}

			public void accept() {
				if (isItemEmpty(((FormField) fields.get(0)).name))
					return;
				for (int i = 0; i < values.length; i++)
					values[i] = getItemValue(((FormField) fields.get(i)).name);
				ok[0] = true;
				super.accept();
			}
		};
		dialog.setTitle(title);
		for (int i = 0; i < form.length; i++) {
			dialog.fields.add(form[i]);
			form[i].setValue(values[i]);
		}
		dialog.layoutFields();
		dialog.setSize(360, 100 + 30 * form.length);
		dialog.setLocationRelativeTo(editor);
		dialog.setVisible(true);
		return ok[0];
	}
}
