package com.beldarex.doc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The databases of the settings (doc.dbConns), by id, as DocDatabases; the editor fills it again
 * when it reloads the connections.
 */
public class DbRegistry {
	private static Map connections = Collections.synchronizedMap(new HashMap());

	public static Map getConnections() {
		return connections;
	}
}
