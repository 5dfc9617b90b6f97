/*
 * Modal dialog for creating or editing a GroupNode: a name field sits above two tabs, one for
 * connection and SQL and one for inline data. showNew and showEdit set result to choose the mode,
 * and accept either builds a new GroupNode from the DragData given to showNew or writes the fields
 * back into the existing rowSet, which showEdit requires to be set beforehand. The SQL button
 * opens a cached query builder whose accepted SQL lands in the sql field.
 */
package com.beldarex.doc;

import com.report.swing.ConnectionModel;
import com.report.swing.EditableCombo;
import com.report.swing.ErrorLogger;
import com.report.swing.FormField;
import com.report.swing.FormPanel;
import com.report.swing.Resource;
import com.report.swing.SqlBuilderDialog;
import com.report.swing.ToolbarButton;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowSetUtil;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

@SuppressWarnings("deprecation")
public class RowSetDialog extends BaseDialog {
	private Document2 context;
	private SqlBuilderDialog sqlBuilder = null;
	public GroupNode rowSet;
	private DragData source;

	public RowSetDialog(Document2 context) {
		super(context);
		this.context = context;
		buildItems();
		setTitle(LocaleSettings.getString("doc.RowSet"));
		setModal(true);
	}

	public void openQueryBuilder() throws HgException {
		String conn = getItemValue("conn");
		// With a connection name, the cached builder is reused only when its connection equals the
		// one the context returns for that name; otherwise a new builder is made for it. Without
		// one, the builder gets no connection model and is handed the root element of the
		// context's document when there is one.
		if (conn.length() > 0) {
			Connection con = context.getConnection(conn);
			if (sqlBuilder == null || sqlBuilder.connectionModel == null
			        || !con.equals(sqlBuilder.connectionModel.getConnection())) {
				ConnectionModel model = new ConnectionModel(con);
				sqlBuilder = new SqlBuilderDialog(model);
			}
		} else {
			if (sqlBuilder == null) {
				sqlBuilder = new SqlBuilderDialog(null);
			}
			if (context.getDragData().document != null) {
				sqlBuilder.setDocument(context.getDragData().document.getRootElement());
			}
		}
		sqlBuilder.setVisible(true);
		// accepted is read after setVisible returns; a builder closed without accepting leaves the
		// sql field unchanged.
		if (sqlBuilder.accepted) {
			setItemValue("sql", sqlBuilder.getSql());
		}
	}

	public void buildItems() {
		fields.add(new FormField("name", LocaleSettings.getString("swing.Name"),
		        EditableCombo.createCombo(new String[] { "", "_xdata" }, "")));
		if (DocHelper.isDbEnabled()) {
			fields.add(new FormField("conn", LocaleSettings.getString("doc.Conn"), new ConnectionChooser(context)));
		}
		SqlBuilderButton sqlField = new SqlBuilderButton(this, context);
		FormField field = new FormField("sql", LocaleSettings.getString("doc.a.Sql"), sqlField);
		field.height = 100;
		fields.add(field);
		fields.add(new FormField("data", LocaleSettings.getString("doc.a.Data"), new DataEditButton(this, context, this)));
		// buildTabs looks fields up by name, so every field must already be in fields before it
		// runs.
		getContentPane().add(buildTabs(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(350, 240);
		layoutFields();
	}

	protected JPanel buildTabs() {
		FormPanel form1 = new FormPanel();
		form1.fields = new ArrayList<FormField>();
		form1.fields.add(findField("name"));
		form1.layoutFields();
		FormPanel form2 = new FormPanel();
		form2.fields = new ArrayList<FormField>();
		form2.fields.add(findField("conn"));
		form2.fields.add(findField("sql"));
		form2.layoutFields();
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form1, BorderLayout.NORTH);
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(LocaleSettings.getString("doc.a.Sql"), form2);
		// The data button's component is placed directly as the second tab's content rather than
		// inside a form.
		tabs.add(LocaleSettings.getString("doc.a.Data"), findField("data").component);
		panel.add(tabs, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
		return panel;
	}

	public void showNew(DragData doc) {
		source = doc;
		// 0: create a new row set, 1: edit the existing one
		result = 0;
		setVisible(true);
	}

	public void showEdit() {
		// Fills every field from rowSet, so rowSet must be non-null here.
		result = 1;
		setItemValue("name", rowSet.name);
		setItemValue("conn", rowSet.getConnection());
		setItemValue("sql", rowSet.getQuery());
		setItemValue("data", rowSet.getPageSize());
		setVisible(true);
	}

	/**
	 * An empty name, or a name that passThrough rejects, returns before super.accept, so nothing is
	 * stored. Otherwise the name is replaced by the passThrough result first.
	 */
	public void accept() {
		if (isItemEmpty("name")) {
			return;
		}
		try {
			setItemValue("name", DocHelper.passThrough(context, getItemValue("name")));
		} catch (Exception e) {
			return;
		}
		// Result 0 comes from showNew and creates a GroupNode attached to source; result 1 comes
		// from showEdit and updates rowSet in place, so existing references to it see the new
		// values.
		if (result == 0) {
			rowSet = new GroupNode(source, getItemValue("name"), getItemValue("sql"), getItemValue("conn"),
			        getItemValue("data"));
		} else {
			rowSet.name = getItemValue("name");
			rowSet.setQuery(getItemValue("sql"));
			rowSet.setConnection(getItemValue("conn"));
			rowSet.setPageSize(getItemValue("data"));
		}
		super.accept();
	}

	/**
	 * execute cannot pass HgException on, so a failure opening the builder is logged instead.
	 */
	static class SqlBuilderButton extends ToolbarButton {
		final RowSetDialog owner;

		public SqlBuilderButton(RowSetDialog owner, Document2 context) {
			this.owner = owner;
			setIcon(Resource.getIcon("qrybld"));
			BracketPairKeyListener.install(context, valueField);
		}

		protected void execute() {
			try {
				owner.openQueryBuilder();
			} catch (HgException e) {
				ErrorLogger.log(null, e);
			}
		}
	}

	static class DataEditButton extends ToolbarButton {
		private Document2 context;
		private RowSetDialog dialog;
		/**
		 * owner and dialog are both given this by buildItems.
		 */
		final RowSetDialog owner;

		public DataEditButton(RowSetDialog owner, Document2 context, RowSetDialog dialog) {
			this.owner = owner;
			this.context = context;
			this.dialog = dialog;
			setIcon(Resource.getIcon("edit"));
		}

		protected void execute() {
			editData();
		}

		/**
		 * Opens a text editor on the data field as parsed by RowSetUtil.parseRowSet; when the
		 * editor reports confirmation, its text replaces the data field.
		 */
		public void editData() {
			TextEditDialog dlg = new TextEditDialog(context);
			dlg.setContent(RowSetUtil.parseRowSet(dialog.getItemValue("data")));
			if (dlg.confirmed) {
				String str = dlg.getText();
				dialog.setItemValue("data", str);
			}
		}
	}
}
