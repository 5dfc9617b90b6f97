package com.report.swing;

import com.alvotec.util.HgException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The tables of a JDBC connection as a tree, for the SQL builder: under the root a node a table
 * (its name, with its schema when it has one), under a table a node a column. A table's columns
 * are read when its node is first expanded (loadColumns).
 */
public class ConnectionModel extends DefaultTreeModel {
	private Connection connection;

	public ConnectionModel(Connection connection) throws HgException {
		super(new DefaultMutableTreeNode(""));
		this.connection = connection;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
		try {
			DatabaseMetaData meta = connection.getMetaData();
			root.setUserObject(meta.getDatabaseProductName());
			ResultSet rs = meta.getTables(null, null, "%", new String[] { "TABLE", "VIEW" });
			try {
				while (rs.next()) {
					String schema = rs.getString("TABLE_SCHEM");
					String name = rs.getString("TABLE_NAME");
					if (schema != null && schema.equalsIgnoreCase("INFORMATION_SCHEMA"))
						continue;
					DefaultMutableTreeNode table = new DefaultMutableTreeNode(
							schema != null && schema.length() > 0 ? schema + "." + name : name);
					table.add(new DefaultMutableTreeNode(""));
					root.add(table);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	public Connection getConnection() {
		return connection;
	}

	/** Reads the columns of a table's node in place of its placeholder, once. */
	public void loadColumns(DefaultMutableTreeNode table) throws HgException {
		if (table.getParent() != getRoot() || table.getChildCount() != 1
				|| !"".equals(((DefaultMutableTreeNode) table.getFirstChild()).getUserObject()))
			return;
		table.removeAllChildren();
		String name = table.getUserObject().toString();
		String schema = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : null;
		try {
			ResultSet rs = connection.getMetaData().getColumns(null, schema, name.substring(name.indexOf('.') + 1), "%");
			try {
				while (rs.next())
					table.add(new DefaultMutableTreeNode(rs.getString("COLUMN_NAME"), false));
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
		nodeStructureChanged(table);
	}
}
