package com.beldarex.doc;

import com.alvotec.util.Config;
import com.alvotec.util.ConnectionFactory;
import com.alvotec.util.HgException;
import com.alvotec.util.SysMgr;
import com.hg.sql.Connection2;
import com.hg.vdb.ConnectionProvider;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Gives a document's SQL its JDBC connections by name. The ${...} in a name are filled in from the
 * document; the name is then one of the document's connections (a Config in DragData.connections),
 * else one that the settings define as name.url, name.driver, name.user and name.password. The
 * connections it opened are closed by close().
 */
public class DocVarResolver implements ConnectionProvider {
	private Connection2 conn;
	private DragData context;
	private ArrayList opened = new ArrayList();

	public DocVarResolver(Connection2 conn, DragData context) {
		this.conn = conn;
		this.context = context;
	}

	public Connection getConnection(String name) throws HgException {
		name = DocTemplate.expandText(conn, name);
		Config config = (Config) context.connections.get(name);
		Connection jdbc;
		if (config != null)
			jdbc = ConnectionFactory.createConnection(config.driver, config.url, config.user, config.password);
		else if (SysMgr.getProperty(name + ".url").length() > 0)
			jdbc = ConnectionFactory.createConnection(SysMgr.getProperty(name + ".driver"), SysMgr.getProperty(name + ".url"),
					SysMgr.getProperty(name + ".user"), SysMgr.getProperty(name + ".password"));
		else
			return null;
		opened.add(jdbc);
		return jdbc;
	}

	public void close() {
		for (int i = 0; i < opened.size(); i++) {
			try {
				((Connection) opened.get(i)).close();
			} catch (Exception e) {
			}
		}
		opened.clear();
	}
}
