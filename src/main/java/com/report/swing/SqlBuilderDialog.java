package com.report.swing;

import com.alvotec.util.LocaleSettings;
import com.beldarex.doc.DocDatabase;
import com.beldarex.doc.DocTemplate;
import com.beldarex.doc.DragData;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.swing.xml.XmlAttributeNode;
import com.hg.swing.xml.XmlElementWrapper;
import com.hg.swing.xml.XmlTree;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds a query by picking in a tree: with a connection (connectionModel), its tables and
 * columns; without one, the XML data (setDocument), whose elements are queried as XDATA('path').
 * Picking a table or an element writes the SQL that selects its rows, its picked columns (or
 * children and attributes) as the fields; the SQL can then be edited, and Run shows its rows. OK
 * sets accepted.
 */
public class SqlBuilderDialog extends JDialog {
	public ConnectionModel connectionModel;
	public boolean accepted;
	private Element data;
	private JTree tree;
	private JScrollPane treePane = new JScrollPane();
	private TextEditor sqlField = new TextEditor();
	private JTable result = new JTable();

	public SqlBuilderDialog(ConnectionModel model) {
		super(ComponentRegistry.getMainFrame(), LocaleSettings.getString("doc.SqlBuilder"), true);
		connectionModel = model;
		if (model != null) {
			setTree(new JTree(model));
			tree.addTreeWillExpandListener(new TreeWillExpandListener() {
				public void treeWillExpand(TreeExpansionEvent e) {
					try {
						connectionModel.loadColumns((DefaultMutableTreeNode) e.getPath().getLastPathComponent());
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}

				public void treeWillCollapse(TreeExpansionEvent e) {
				}
			});
		}
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(sqlField), new JScrollPane(result));
		right.setResizeWeight(0.4);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, right);
		split.setDividerLocation(180);
		getContentPane().add(split, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button(LocaleSettings.getString("doc.Run"), "gen", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run();
			}
		}));
		buttons.add(button(LocaleSettings.getString("swing.OK"), "ok", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = true;
				setVisible(false);
			}
		}));
		buttons.add(button(LocaleSettings.getString("swing.Cancel"), "cancel", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}));
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(640, 420);
		setLocationRelativeTo(getOwner());
	}

	private JButton button(String text, String icon, ActionListener action) {
		JButton button = new JButton(text, Resource.getIcon(icon));
		button.addActionListener(action);
		return button;
	}

	private void setTree(JTree tree) {
		this.tree = tree;
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				build();
			}
		});
		treePane.setViewportView(tree);
	}

	/** The XML data to query, by its root element, when there is no connection. */
	public void setDocument(Element root) {
		data = root;
		setTree(new XmlTree(root));
	}

	/** Shows the dialog, not yet accepted, until OK or Cancel. */
	public void setVisible(boolean visible) {
		if (visible)
			accepted = false;
		super.setVisible(visible);
	}

	public String getSql() {
		return sqlField.getText();
	}

	/**
	 * The SQL of the picked nodes: the first picked table (or element) and the picked columns (or
	 * children and attributes) under it, else all its fields. An element's path leaves out the
	 * root: /xdata/row is XDATA('row'), and the root is XDATA().
	 */
	public void build() {
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null || paths.length == 0)
			return;
		Object table = null;
		StringBuffer fields = new StringBuffer();
		for (int i = 0; i < paths.length; i++) {
			Object node = paths[i].getLastPathComponent();
			Object item = ((DefaultMutableTreeNode) node).getUserObject();
			boolean isTable = data != null ? item instanceof XmlElementWrapper : paths[i].getPathCount() == 2;
			Object parent = paths[i].getPathCount() > 1 ? paths[i].getParentPath().getLastPathComponent() : null;
			if (table == null && isTable)
				table = node;
			else if (table == null && parent != null && paths[i].getPathCount() > 2)
				table = parent;
			if (node != table && parent == table && item != null && item.toString().length() > 0) {
				if (fields.length() > 0)
					fields.append(", ");
				fields.append(item instanceof XmlAttributeNode ? ((XmlAttributeNode) item).attribute.getName()
						: item instanceof XmlElementWrapper ? ((XmlElementWrapper) item).element.getName() : item.toString());
			}
		}
		if (table == null)
			return;
		Object item = ((DefaultMutableTreeNode) table).getUserObject();
		String from = item.toString();
		if (item instanceof XmlElementWrapper) {
			String path = ((XmlElementWrapper) item).element.getPath();
			from = path.indexOf('/', 1) < 0 ? "xdata()" : "xdata('" + path.substring(path.indexOf('/', 1) + 1) + "')";
		}
		sqlField.setText("select " + (fields.length() > 0 ? fields.toString() : "*") + " from " + from);
	}

	/** Runs the SQL on the connection, or over the XML data, and shows its rows; an error is shown. */
	public void run() {
		try {
			RowSet rows;
			if (connectionModel != null)
				rows = new DocDatabase(connectionModel.getConnection(), false).executeQuery(getSql());
			else {
				DragData doc = new DragData();
				if (data != null)
					doc.document = DocumentHelper.createDocument(data.createCopy());
				Connection2 conn = DocTemplate.createConnection(doc);
				try {
					rows = DocTemplate.queryRows(conn, getSql());
				} finally {
					conn.close();
				}
			}
			result.setModel(new RowSetTableModel(rows));
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}
}
