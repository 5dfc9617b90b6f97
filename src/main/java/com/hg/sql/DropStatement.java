/*
 * Parses the text of a DROP statement into an object kind and a name, then on execute checks the
 * matching privilege and drops that object from the connection's database. prepare cuts the
 * leading four characters, matches the next keyword and fills objectType, the name field for that
 * kind, schemaName and fully; execute branches on objectType and reads only the fields prepare set
 * for that kind. A successful prepare makes later calls return at once, and execute reaches
 * prepare through the base class when it has not run yet.
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

/**
 * Klasse für das DROP-Statement
 */
public class DropStatement extends SqlCommand {

	/**
	 * Set by prepare to the matched keyword, such as TABLE or SCHEMA; execute picks its branch by
	 * exact comparison with these keywords.
	 */
	public String objectType;

	public String databaseName;

	/**
	 * Empty when the name had no dot, which leaves the choice of schema to c.resolveSchema in
	 * execute; for SCHEMA it is the schema being dropped.
	 */
	public String schemaName;

	public String roleName;

	public String userName;

	public String tableName;

    public String viewName;

    public String sequenceName;
    
    public String procedureName;
    
    public String triggerName;

    public String indexName;

    public String synonymName;

    public String directoryName;
    
    public String dictionaryName;

    public String entityName;

    /**
     * Set only for DATABASE, SCHEMA and TABLE when FULLY follows the name; SCHEMA and TABLE pass
     * it on to their drop calls.
     */
    public boolean fully = false;
    
    public DropStatement(Query sql, String string) {
		super(sql, string);
	}

	public void prepare() throws HgException {

		if (prepared)
			return;

		// Removes the four characters of DROP; each keyword test includes a trailing space, so a
		// bare keyword such as TABLE with no name falls through to the error branch.
		String str = sql.substring(4).trim();

		if (str.length() > 8 && str.startsWith("DATABASE ")) {
			objectType = "DATABASE";
			String xx = str.substring(8).trim();
			// Example: DATABASE sales FULLY gives xx = "sales FULLY", eleven characters; cutting
			// the last six leaves sales, and fully is set.
			if (xx.trim().endsWith(" FULLY")) {
				databaseName = xx.trim().substring(0, xx.length() - 6).trim();
				fully = true;
			} else {
				databaseName = xx.trim();	
			}
			
		} else if (str.length() > 6 && str.startsWith("SCHEMA ")) {
			objectType = "SCHEMA";
			String xx = str.substring(6).trim();
			// Only the first word after SCHEMA becomes the name; fully is set only when the rest
			// is exactly FULLY, and any other trailing text is not used.
			if (xx.indexOf(' ') > 0) {
				String v = xx.substring(xx.indexOf(' ')).trim();
				if (v.equals("FULLY")) {
					fully = true;
				} 
				xx = xx.substring(0, xx.indexOf(' ')).trim();
			}
			schemaName = xx;
		} else if (str.length() > 4 && str.startsWith("USER ")) {
			objectType = "USER";
			userName = str.substring(4).trim();
		} else if (str.length() > 4 && str.startsWith("ROLE ")) {
			objectType = "ROLE";
			roleName = str.substring(4).trim();
		} else if (str.length() > 5 && str.startsWith("TABLE ")) {
			objectType = "TABLE";
			String xx = str.substring(5).trim();
			
			
			if (xx.indexOf(' ') > 0) {
				String v = xx.substring(xx.indexOf(' ')).trim();
				if (v.equals("FULLY")) {
					fully = true;
				} 
				xx = xx.substring(0, xx.indexOf(' ')).trim();
			}
			// Splits at the first dot: TABLE hr.emp FULLY yields schema hr, table emp and fully
			// set; without a dot the schema stays empty.
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				tableName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				tableName = xx;
			}
		} else if (str.length() > 4 && str.startsWith("VIEW ")) {
			objectType = "VIEW";
			// This and the following qualified kinds use the same first-dot split as TABLE,
			// without FULLY handling.
			String xx = str.substring(5).trim();
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				viewName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				viewName = xx;
			}
		} else if (str.length() > 8 && str.startsWith("SEQUENCE ")) {
			objectType = "SEQUENCE";
			String xx = str.substring(9).trim();
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				sequenceName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				sequenceName = xx;
			}
			
		} else if (str.length() > 6 && str.startsWith("ENTITY ")) {
			objectType = "ENTITY";
			String xx = str.substring(6).trim();
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				entityName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				entityName = xx;
			}
		} else if (str.length() > 7 && str.startsWith("SYNONYM ")) {
			objectType = "SYNONYM";
			String xx = str.substring(8).trim();
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				synonymName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				synonymName = xx;
			}
		} else if (str.length() > 9 && str.startsWith("PROCEDURE ")) {
			objectType = "PROCEDURE";
			String xx = str.substring(10).trim();
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				procedureName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				procedureName = xx;
			}
		} else if (str.length() > 7 && str.startsWith("TRIGGER ")) {
			objectType = "TRIGGER";
			String xx = str.substring(8).trim();
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				triggerName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				triggerName = xx;
			}
		}  else if (str.length() > 5 && str.startsWith("INDEX ")) {
			objectType = "INDEX";
			String xx = str.substring(5).trim();
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				indexName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				indexName = xx;
			}
		} else if (str.length() > 10 && str.startsWith("DICTIONARY ")) {
			objectType = "DICTIONARY";
			String xx = str.substring(10).trim();
			if (xx.indexOf(".")>0) {
				schemaName = xx.substring(0,xx.indexOf("."));
				dictionaryName = xx.substring(xx.indexOf(".")+1);
			} else {
				schemaName = "";
				dictionaryName = xx;
			}
		} else if (str.length() > 9 && str.startsWith("DIRECTORY ")) {
			objectType = "DIRECTORY";
			directoryName = str.substring(9).trim();
		} else {
			// Any other keyword fails with the parser.2 message carrying the text after DROP;
			// prepared stays false, so a later call parses again.
			throw new HgException(LocaleSettings.getString("parser.2", new String[] { str }));
		}
		
		prepared = true;
	}

	public void execute(Connection2 c) throws HgException {
		
		// The base call runs prepare when needed and waits while the command is marked busy, so
		// objectType is filled before the branches below.
		super.execute(c);
		
        if (objectType.equals("SCHEMA")) {
            // SCHEMA uses the name as written, without resolveSchema, and hands the looked-up
            // schema to the privilege check before the drop.
            Database d = c.database.getSchema(schemaName);

            Privileges.checkSchema(c, "DROP_SCHEMA", d);

            c.database.dropSchema(schemaName, fully);

        } else if (objectType.equals("USER")) {
            Privileges.checkUser(c, "DROP_USER", c.database.getUser(userName));

            c.database.dropUser(userName);
            
        } else if (objectType.equals("ROLE")) {
            Privileges.checkRole(c, "DROP_ROLE", c.database.getRole(roleName));
            c.database.dropRole(roleName);
        } else if (objectType.equals("TABLE")) {
        	// TABLE passes the looked-up schema's own name to dropTable, while the later kinds
        	// call resolveSchema again for the drop.
        	Database d = c.database.getSchema(c.resolveSchema(schemaName));
            Privileges.checkTable(c, "DROP_TABLE", d.getTable(tableName));
            c.database.dropTable(d.name, tableName, fully);
         } else if (objectType.equals("VIEW")) {
        	Database d = c.database.getSchema(c.resolveSchema(schemaName));
            Privileges.checkView(c, "DROP_VIEW", d.getView(viewName));
            c.database.dropView(c.resolveSchema(schemaName), viewName);
         } else if (objectType.equals("SEQUENCE")) {
        	Database d = c.database.getSchema(c.resolveSchema(schemaName));
            Sequence s = d.getSequence(sequenceName);
            // SEQUENCE and PROCEDURE check privileges by the schema and object names read back
            // from the looked-up object.
            Privileges.checkSequence(c, "DROP_SEQUENCE", s.database.name, s.name);
            c.database.dropSequence(c.resolveSchema(schemaName), sequenceName);
         } else if (objectType.equals("PROCEDURE")) {
        	Database d = c.database.getSchema(c.resolveSchema(schemaName));
            Procedure s = d.getProcedure(procedureName);
            Privileges.checkProcedure(c, "DROP_PROCEDURE", s.database.name, s.name);
            c.database.dropProcedure(c.resolveSchema(schemaName), procedureName);
          } else if (objectType.equals("TRIGGER")) {
        	Database d = c.database.getSchema(c.resolveSchema(schemaName));
            Privileges.checkTrigger(c, "DROP_TRIGGER", d.getTrigger(triggerName));
            c.database.dropTrigger(c.resolveSchema(schemaName), triggerName);
        } else if (objectType.equals("INDEX")) {
        	Database d = c.database.getSchema(c.resolveSchema(schemaName));
            Privileges.checkIndex(c, "DROP_INDEX", d.getIndex(indexName));
            c.database.dropIndex(c.resolveSchema(schemaName), indexName);
        } else if (objectType.equals("SYNONYM")) {
        	Database d = c.database.getSchema(c.resolveSchema(schemaName));
            Privileges.checkSynonym(c, "DROP_SYNONYM", d.getSynonym(synonymName));
            c.database.dropSynonym(c.resolveSchema(schemaName), synonymName);
        } else if (objectType.equals("DIRECTORY")) {
            // Directories get no privilege check here; the connection is handed to
            // directories.drop instead.
            c.database.directories.drop(c, directoryName);
        } else if (objectType.equals("DICTIONARY")) {
            // DICTIONARY and ENTITY skip the object lookup and check privileges by schema and name
            // only.
            Privileges.checkDictionary(c, "DROP_DICTIONARY", c.resolveSchema(schemaName), dictionaryName);
            c.database.dropDictionary(c.resolveSchema(schemaName), dictionaryName);
         } else if (objectType.equals("ENTITY")) {
            Privileges.checkEntity(c, "ENTITY", c.resolveSchema(schemaName), entityName);
            c.database.dropEntity(c.resolveSchema(schemaName), entityName);
         } else if (objectType.equals("DATABASE")) {
            // nothing here drops a whole database: say so rather than succeed
            throw new HgException(LocaleSettings.getString("drop.1", databaseName));
         }

		
	}

}
