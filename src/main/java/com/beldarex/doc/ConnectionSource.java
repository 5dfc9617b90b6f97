package com.beldarex.doc;

import com.alvotec.util.ConnectionFactory;
import com.alvotec.util.HgConfig;
import com.alvotec.util.HgException;
import com.hg.jdbc.LocalConnection;
import com.hg.vdb.ConnectionPool;

import java.sql.Connection;
import java.util.Properties;

/**
 * A database connection named in the settings: id.driver, id.url, id.user and id.password. A url
 * "jdbc:hg:loc:NAME" is the database NAME of the in-memory engine; any other is opened by JDBC.
 */
public class ConnectionSource {
	public static final String LOCAL_PREFIX = "jdbc:hg:loc:";
	private Properties settings;
	private String id;

	public ConnectionSource(HgConfig config, String id) throws Exception {
		this.settings = config.getProperties();
		this.id = id;
	}

	private String get(String key) {
		return settings.getProperty(id + "." + key, "");
	}

	public Connection getConnection() throws HgException {
		String url = get("url");
		if (url.length() == 0)
			throw new HgException(id + ".url?");
		if (!url.startsWith(LOCAL_PREFIX))
			return ConnectionFactory.createConnection(get("driver"), url, get("user"), get("password"));
		try {
			return new LocalConnection(ConnectionPool.getInstance().getConnection(url.substring(LOCAL_PREFIX.length()), get("user"), get("password")));
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
