/*
 * Rebuilds the registry of database connections from configuration: doc.dbConns holds
 * comma-separated ids, and each nonblank id gets a DocDatabase built from a ConnectionSource for
 * that id.
 */
package com.beldarex.doc;

import com.beldarex.doc.DocDatabase;
import com.report.swing.BackgroundTask;

import java.util.Map;
import java.util.Properties;

class DocEditor$54 extends BackgroundTask {
    
    final Document2 this$0;
    
    DocEditor$54(final Document2 this$0) {
        this.this$0 = this$0;
    }
    
    public void execute() throws Exception {
        final Properties config = DocUtils.config.getProperties();
        final String dbConns = config.getProperty("doc.dbConns", "");
        final String[] ids = dbConns.split(",");
        final Map connections = DbRegistry.getConnections();
        // Emptied first, so ids removed from doc.dbConns disappear; blank entries, as in "a,,b",
        // are skipped.
        connections.clear();
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i].length() > 0) {
                // A repeated id, as in "a,a", replaces the earlier entry, so the registry holds
                // one DocDatabase per distinct id.
                connections.put(ids[i], new DocDatabase(new ConnectionSource(DocUtils.config, ids[i]), false));
            }
        }
    }
}
