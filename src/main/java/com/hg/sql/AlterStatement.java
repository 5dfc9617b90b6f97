/*
 * Parses an ALTER command into an object kind, a subtype code and per-kind fields in prepare, then
 * applies it to the connection's database in execute. prepare switches on the keyword after ALTER,
 * splits an optional schema prefix at the first dot, drops optional filler keywords such as
 * COLUMN, ATTRIBUTE, SESSION or ITEM, and gathers settings into the shared options map through
 * parseOptions. execute reads those same fields, runs a privilege check for most kinds, and calls
 * the matching database or directory method. prepare must run first, because execute branches on
 * objectKind; a second prepare call returns at once.
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AlterStatement extends SqlCommand {
    /**
     * Subtype codes stored in statementType. DATABASE, SCHEMA, USER, VIEW, DICTIONARY and SESSION
     * never set it, so those kinds are told apart by objectKind alone.
     */
    public final static int TABLE_SET = 1;
    public final static int TABLE_ADD = 2;
    public final static int TABLE_DROP = 3;
    public final static int TABLE_MODIFY = 4;
    public final static int TABLE_RELOAD = 5;
    public final static int TABLE_ENABLE = 6;
    public final static int TABLE_DISABLE = 7;
    public final static int SYSTEM_KILL = 8;
    public final static int DIRECTORY_RENAME = 9;
    public final static int DIRECTORY_ADD = 10;
    public final static int DIRECTORY_DROP = 11;
    public final static int SERVER_START = 12;
    public final static int SERVER_STOP = 13;
    public final static int ENTITY_RESERVED = 14;
    public final static int ENTITY_SET = 15;
    public final static int ENTITY_ADD_ATTRIBUTE = 16;
    public final static int ENTITY_DROP_ATTRIBUTE = 17;
    public final static int ENTITY_MODIFY_ATTRIBUTE = 18;
    public final static int ENTITY_ADD_RELATION = 19;
    public final static int ENTITY_DROP_RELATION = 20;

    public int statementType;
    public String objectKind; // DATABASE,SERVER,SYSTEM,SCHEMA,USER,VIEW,DICTIONARY,SESSION,TABLE,ENTITY,DIRECTORY
    public String databaseName;
    public String schemaName;
    public String userName;
    public String tableName;
    public String entityName;
    public String viewName;
    public String dictionaryName;
    public String sessionId;
    /**
     * Column or attribute list for TABLE and ENTITY ADD, DROP and MODIFY; for MODIFY each entry's
     * name holds the old and new name joined by a comma.
     */
    public ArrayList columns;
    /**
     * Parsed key/value settings, also used to carry parsed data: a RELOAD flag for dictionaries,
     * TAR_ENTITY and TAR_ON strings for an added relation, and a String[] under TAR_ENTITYS for
     * dropped relations.
     */
    public HashMap options = new HashMap();
    /**
     * Constraint names for ENABLE and DISABLE, split on commas without trimming.
     */
    public String[] constraints;

    public String directoryName;
    public String newDirectoryName;
    public String itemName;
    /**
     * Text after FOR in a directory ADD; stays null for RENAME and DROP.
     */
    public String itemFor;

    public AlterStatement(Query parent, String sql) {
        super(parent, sql);
    }

    /**
     * Accepts an optional leading SET and then key/value tokens; empty input fails with parse.1
     * naming SET, and a bare SET with nothing after it fails with alter.1.
     */
    private void parseOptions(String options) throws HgException {
        if (options.length() > 0) {
            if (options.startsWith("SET ")) {
                options = options.substring(4).trim();
            }

            if (options.length() > 0) {
                String[] opts = SqlUtils.splitOptions(options);

                // Tokens pair up as key then value, so i moves by two; if splitOptions gives [A,
                // 1, B], the map gets A=1 and B mapped to an empty string.
                for (int i = 0; i < opts.length; ++i, ++i) {
                    if ((i + 1) < opts.length) {
                        this.options.put(opts[i], opts[i + 1]);
                    } else {
                        this.options.put(opts[i], "");
                    }
                }
            } else {
                throw new HgException(LocaleSettings.getString("alter.1"));
            }
        } else {
            throw new HgException(LocaleSettings.getString("parse.1",
                    new String[]{"SET"}));
        }
    }

    public void prepare() throws HgException {
        if (prepared) {
            return;
        }

        // Skips the five characters of the ALTER keyword. Each branch below tests a keyword with
        // its trailing space plus a length guard, then cuts it off and trims.
        String s = sql.substring(5).trim();
        if ((s.length() > 8) && s.startsWith("DATABASE ")) {
            objectKind = "DATABASE";

            s = s.substring(8).trim();
            // The name must be followed by a space and at least one setting; a bare name fails
            // with alter.2.
            if (s.indexOf(' ') > 0) {
                databaseName = s.substring(0, s.indexOf(' '));

                parseOptions(s.substring(s.indexOf(' ')).trim());
            } else {
                throw new HgException(LocaleSettings.getString("alter.2"));
            }
        } else if ((s.length() > 6) && s.startsWith("SERVER ")) {
            objectKind = "SERVER";

            s = s.substring(7).trim();
            // START may stand alone or carry settings; substring(5) removes START, leaving text
            // such as SET A 1 for parseOptions. STOP must be the whole remainder.
            if (s.equals("START")) {
                statementType = SERVER_START;
            } else if (s.startsWith("START ")) {
                statementType = SERVER_START;

                parseOptions(s.substring(5).trim());
            } else if (s.equals("STOP")) {
                statementType = SERVER_STOP;
            } else {
                throw new HgException(LocaleSettings.getString("alter.2"));
            }
        } else if ((s.length() > 6) && s.startsWith("SYSTEM ")) {
            objectKind = "SYSTEM";

            s = s.substring(6).trim();
            // KILL must be followed by a session id; an optional SESSION keyword is dropped, so
            // KILL abc and KILL SESSION abc both set sessionId to abc.
            if (s.startsWith("KILL ")) {
                statementType = SYSTEM_KILL;

                s = s.substring(4).trim();
                if (s.startsWith("SESSION ")) {
                    s = s.substring(7).trim();
                }

                sessionId = s;
            } else {
                throw new HgException(LocaleSettings.getString("alter.3"));
            }
        } else if ((s.length() > 6) && s.startsWith("SCHEMA ")) {
            objectKind = "SCHEMA";

            s = s.substring(6).trim();
            if (s.indexOf(' ') > 0) {
                schemaName = s.substring(0, s.indexOf(' '));

                parseOptions(s.substring(s.indexOf(' ')).trim());
            } else {
                throw new HgException(LocaleSettings.getString("alter.2"));
            }
        } else if ((s.length() > 4) && s.startsWith("USER ")) {
            objectKind = "USER";

            s = s.substring(4).trim();
            if (s.indexOf(' ') > 0) {
                userName = s.substring(0, s.indexOf(' '));

                parseOptions(s.substring(s.indexOf(' ')).trim());
            } else {
                throw new HgException(LocaleSettings.getString("alter.2"));
            }
        } else if ((s.length() > 4) && s.startsWith("VIEW ")) {
            objectKind = "VIEW";

            s = s.substring(4).trim();
            if (s.indexOf(' ') > 0) {
                String view = s.substring(0, s.indexOf(" ")).trim();
                String opts = s.substring(s.indexOf(" ")).trim();
                // A dot after at least one character splits schema.view at the first dot, so s1.v1
                // gives schema s1 and view v1; without one schemaName is empty and execute
                // resolves it through conn.resolveSchema.
                if (view.indexOf(".") > 0) {
                    schemaName = view.substring(0, view.indexOf("."));
                    viewName = view.substring(view.indexOf(".") + 1);
                } else {
                    schemaName = "";
                    viewName = view;
                }
                parseOptions(opts);
            } else {
                throw new HgException(LocaleSettings.getString("alter.2"));
            }
        } else if ((s.length() > 10) && s.startsWith("DICTIONARY ")) {
            objectKind = "DICTIONARY";

            s = s.substring(10).trim();
            if (s.indexOf(' ') > 0) {
                String view = s.substring(0, s.indexOf(" ")).trim();
                String opts = s.substring(s.indexOf(" ")).trim();
                if (view.indexOf(".") > 0) {
                    schemaName = view.substring(0, view.indexOf("."));
                    dictionaryName = view.substring(view.indexOf(".") + 1);
                } else {
                    schemaName = "";
                    dictionaryName = view;
                }

                // A bare RELOAD is stored as a RELOAD key with an empty value instead of going
                // through parseOptions, which would need key/value text.
                if (opts.equals("RELOAD")) {
                    options.put("RELOAD", "");
                } else {
                    parseOptions(opts);
                }
            } else {
                throw new HgException(LocaleSettings.getString("alter.2"));
            }
        } else if ((s.length() > 7) && s.startsWith("SESSION ")) {
            objectKind = "SESSION";

            // SESSION takes only settings; execute later accepts only AUTOCOMMIT among them.
            parseOptions(s.substring(7).trim());
        } else if ((s.length() > 5) && s.startsWith("TABLE ")) {
            objectKind = "TABLE";

            s = s.substring(5).trim();
            // A table name alone, with no action after it, fails with alter.2.
            if (s.indexOf(' ') < 0) {
                throw new HgException(LocaleSettings.getString("alter.2"));
            }
            String table = s.substring(0, s.indexOf(" ")).trim();
            String action = s.substring(s.indexOf(" ")).trim();
            if (table.indexOf(".") > 0) {
                schemaName = table.substring(0, table.indexOf("."));
                tableName = table.substring(table.indexOf(".") + 1);
            } else {
                schemaName = "";
                tableName = table;
            }

            if (action.startsWith("SET ")) {
                statementType = TABLE_SET;

                // The action still starts with SET, which parseOptions strips.
                parseOptions(action);
            } else if (action.startsWith("ADD ")) {
                statementType = TABLE_ADD;

                // add column 语法解析
                String cols = action.substring(4);
                // The COLUMN keyword is optional, so ADD COLUMN and a plain ADD yield the same
                // column list.
                if (cols.startsWith("COLUMN ")) {
                    cols = cols.substring(7);
                }
                columns = SqlUtils.toColumnList(cols);
            } else if (action.startsWith("DROP ")) {
                statementType = TABLE_DROP;

                // drop column 语法解析
                String cols = action.substring(5);
                if (cols.startsWith("COLUMN ")) {
                    cols = cols.substring(7);
                }
                columns = SqlUtils.toColumnList(cols);
            } else if (action.startsWith("MODIFY ")) {
                statementType = TABLE_MODIFY;

                // modify column expression
                String cols = action.substring(7);
                if (cols.startsWith("COLUMN ")) {
                    cols = cols.substring(7);
                }
                // Each comma-separated piece must read old TO definition; any piece without TO
                // fails the whole statement with parser.1 naming TO.
                String[] acols = SqlUtils.splitBy(cols, ',');
                int r = -1;
                columns = new ArrayList();
                for (int i = 0; i < acols.length; i++) {
                    cols = acols[i].trim();
                    r = cols.indexOf(" TO ");
                    if (r > 0) {
                        String name = cols.substring(0, r).trim();
                        cols = cols.substring(r + 4);
                        TemplateColumn c = SqlUtils.parseColumnDef(cols);
                        // Old and new names are packed into one name field: for a piece a TO b
                        // ..., if parseColumnDef returns name b, the stored name is a,b.
                        c.name = name + "," + c.name;
                        columns.add(c);
                    } else {
                        throw new HgException(LocaleSettings.getString("parser.1",
                                new String[]{"TO"}));
                    }
                }
            } else if (action.equals("RELOAD")) {
                statementType = TABLE_RELOAD;
            } else if (action.startsWith("ENABLE ")) {
                statementType = TABLE_ENABLE;

                action = action.substring(7).trim();
                // The CONSTRAINT keyword is optional; c1,c2 gives [c1, c2], while c1, c2 keeps a
                // leading space on the second name.
                if (action.startsWith("CONSTRAINT ")) {
                    action = action.substring(11).trim();
                }

                constraints = action.split(",");
            } else if (action.startsWith("DISABLE ")) {
                statementType = TABLE_DISABLE;

                action = action.substring(8).trim();
                if (action.startsWith("CONSTRAINT ")) {
                    action = action.substring(11).trim();
                }

                constraints = action.split(",");
            } else {
                throw new HgException(LocaleSettings.getString("alter.4"));
            }
        } else if ((s.length() > 6) && s.startsWith("ENTITY ")) {
            // Mirrors the TABLE branch: entity name with an optional schema prefix, then an
            // action.
            objectKind = "ENTITY";

            s = s.substring(6).trim();
            if (s.indexOf(' ') < 0) {
                throw new HgException(LocaleSettings.getString("alter.2"));
            }
            String entity = s.substring(0, s.indexOf(" ")).trim();
            String action = s.substring(s.indexOf(" ")).trim();
            if (entity.indexOf(".") > 0) {
                schemaName = entity.substring(0, entity.indexOf("."));
                entityName = entity.substring(entity.indexOf(".") + 1);
            } else {
                schemaName = "";
                entityName = entity;
            }

            if (action.startsWith("SET ")) {
                statementType = ENTITY_SET;

                parseOptions(action);
            } else if (action.startsWith("ADD ")) {
                // alter entity [user.]name add relation tar on rel
                // alter entity [user.]name add attribute columns
                String cols = action.substring(4);
                if (cols.startsWith("RELATION ")) {
                    statementType = ENTITY_ADD_RELATION;

                    // Text before the first ON is the target entity and text after it the join
                    // condition: RELATION e2 ON a=b stores TAR_ENTITY e2 and TAR_ON a=b. Without
                    // ON it fails with parser.1.
                    String rel = cols.substring(9).trim();
                    int r = rel.indexOf(" ON ");
                    if (r > 0) {
                        options.put("TAR_ENTITY",
                                rel.substring(0, rel.indexOf(" ON ")));
                        options.put("TAR_ON",
                                rel.substring(rel.indexOf(" ON ") + 4));
                    } else {
                        throw new HgException(LocaleSettings.getString("parser.1","ON"));
                    }
                } else {
                    // add attributes
                    if (cols.startsWith("ATTRIBUTE ")) {
                        cols = cols.substring(10);
                    }
                    // Anything after ADD that is not RELATION is read as attributes, with or
                    // without the ATTRIBUTE keyword.
                    columns = SqlUtils.toColumnList(cols);

                    statementType = ENTITY_ADD_ATTRIBUTE;
                }
            } else if (action.startsWith("DROP ")) {
                // alter entity [user.]name drop relation tar1,tar2,...,tarn
                // alter entity [user.]name drop attribute a1,a2,...,an
                String cols = action.substring(5);
                if (cols.startsWith("RELATION ")) {
                    statementType = ENTITY_DROP_RELATION;

                    String rel = cols.substring(9).trim();
                    // Target names go into options as an untrimmed String[] under TAR_ENTITYS,
                    // read back by execute.
                    options.put("TAR_ENTITYS", rel.split(","));
                } else {
                    if (cols.startsWith("ATTRIBUTE ")) {
                        cols = cols.substring(10);
                    }
                    columns = SqlUtils.toColumnList(cols);

                    statementType = ENTITY_DROP_ATTRIBUTE;
                }
            } else if (action.startsWith("MODIFY ")) {
                statementType = ENTITY_MODIFY_ATTRIBUTE;

                // modify ATTRIBUTE expression
                String cols = action.substring(7);
                if (cols.startsWith("ATTRIBUTE ")) {
                    cols = cols.substring(10);
                }
                String[] acols = SqlUtils.splitBy(cols, ',');
                int r = -1;
                columns = new ArrayList();
                for (int i = 0; i < acols.length; i++) {
                    cols = acols[i].trim();
                    r = cols.indexOf(" TO ");
                    if (r > 0) {
                        String name = cols.substring(0, r).trim();
                        cols = cols.substring(r + 4);
                        TemplateColumn c = SqlUtils.parseColumnDef(cols);
                        c.name = name + "," + c.name;
                        columns.add(c);
                    } else {
                        throw new HgException(LocaleSettings.getString("parser.1",
                                new String[]{"TO"}));
                    }
                }
            } else {
                throw new HgException(LocaleSettings.getString("alter.4"));
            }
        } else if ((s.length() > 9) && s.startsWith("DIRECTORY ")) {
            objectKind = "DIRECTORY";

            s = s.substring(9).trim();

            // Order matters: RENAME, ADD and DROP are first searched after a directory name, and
            // only then is a leading ADD or DROP taken as addressing the root, with directoryName
            // empty.
            if (s.indexOf(" RENAME ") > 0) {
                statementType = DIRECTORY_RENAME;

                directoryName = s.substring(0, s.indexOf(" RENAME ")).trim();
                newDirectoryName = s.substring(s.indexOf(" RENAME ") + 8).trim();
            } else if (s.indexOf(" ADD ") > 0) {
                statementType = DIRECTORY_ADD;

                directoryName = s.substring(0, s.indexOf(" ADD ")).trim();
                itemName = s.substring(s.indexOf(" ADD ") + 5).trim();
            } else if (s.indexOf(" DROP ") > 0) {
                statementType = DIRECTORY_DROP;

                directoryName = s.substring(0, s.indexOf(" DROP ")).trim();
                itemName = s.substring(s.indexOf(" DROP ") + 6).trim();
            } else if (s.startsWith("ADD ")) {
                statementType = DIRECTORY_ADD;

                directoryName = "";
                itemName = s.substring(4).trim();
            } else if (s.startsWith("DROP ")) {
                statementType = DIRECTORY_DROP;

                directoryName = "";
                itemName = s.substring(5).trim();
            }

            // Drops an optional ITEM keyword before the item name.
            if (itemName != null && itemName.startsWith("ITEM ")) {
                itemName = itemName.substring(5).trim();
            }

            // ADD needs name FOR kind: DIRECTORY d1 ADD ITEM rpt FOR x gives directoryName d1,
            // itemName rpt and itemFor x; without FOR it fails with parser.1.
            if (statementType == DIRECTORY_ADD) {
                int t = itemName.indexOf(" FOR ");
                if (t > 0) {
                    itemFor = itemName.substring(t + 5).trim();
                    itemName = itemName.substring(0, t).trim();
                } else {
                    throw new HgException(LocaleSettings.getString("parser.1",
                            new String[]{"FOR"}));
                }
            }
        } else {
            // Unknown object keyword; the remaining text is reported through parser.2.
            throw new HgException(LocaleSettings.getString("parser.2",
                    new String[]{s}));
        }

        // Reached only when no branch threw, so a failed parse leaves prepared false and fields
        // possibly half set.
        prepared = true;
    }

    /**
     * objectKind picks the branch and statementType the action within it; the base class execute
     * runs first.
     */
    public void execute(Connection2 conn) throws HgException {
        super.execute(conn);

        if (objectKind.equals("SYSTEM")) {
            if (this.statementType == SYSTEM_KILL) {
                // The kill privilege is checked before the lookup; an id with no entry in the
                // database's session map then fails with obj.1.
                Privileges.checkKillSession(conn, sessionId);

                Connection2 session = (Connection2) conn.database.sessions.get(sessionId);
                if (session == null)
                    throw new HgException(LocaleSettings.getString("obj.1",
                            new String[]{sessionId}));

                // a session killed by its own user also detaches the current connection
                session.close();
                if (session.user.equals(conn.user)) {
                    conn.database = null;
                }
            }
        } else if (objectKind.equals("SCHEMA")) {
            // ALTER_SCHEMA is checked against the schema found by the resolved name before
            // alterSchema receives the parsed options.
            Privileges.checkSchema(conn, "ALTER_SCHEMA", conn.database.getSchema(conn.resolveSchema(schemaName)));
            conn.database.alterSchema(schemaName, options);
        } else if (this.objectKind.equals("USER")) {
            Privileges.checkUser(conn, "ALTER_USER", conn.database.getUser(this.userName));
            conn.database.alterUser(this.userName, options);
        } else if (objectKind.equals("VIEW")) {
            // An empty schemaName is resolved by the connection, and the resolved schema's own
            // name is passed to alterView.
            Database schema = conn.database.getSchema(conn.resolveSchema(this.schemaName));
            Privileges.checkView(conn, "ALTER_VIEW", schema.getView(this.viewName));
            conn.database.alterView(schema.name, this.viewName, options);
        } else if (objectKind.equals("DICTIONARY")) {
            Privileges.checkDictionary(conn, "ALTER_DICTIONARY", conn.resolveSchema(this.schemaName), this.dictionaryName);
            conn.database.alterDictionary(conn.resolveSchema(this.schemaName), this.dictionaryName, options);
        } else if (objectKind.equals("SESSION")) {
            // 支持动态设置AUTOCOMMIT模式
            if (options.get("AUTOCOMMIT") != null) {
                conn.setAutoCommit(MapUtil.getBoolean(options, "AUTOCOMMIT", false));
            } else {
                // A SESSION statement without AUTOCOMMIT fails with alter.5, even when it carries
                // other settings.
                throw new HgException(LocaleSettings.getString("alter.5"));
            }
        } else if (objectKind.equals("TABLE")) {
            // cdls stays empty unless columns was parsed, which happens for ADD, DROP and MODIFY.
            ArrayList cdls = new ArrayList(); // column definitions
            if (columns != null) {
                cdls = SqlUtils.toList(columns);
            }

            Database schema = conn.database.getSchema(conn.resolveSchema(this.schemaName));
            // ALTER_TABLE is checked on the table before any change, for every TABLE subtype.
            Privileges.checkTable(conn, "ALTER_TABLE", schema.getTable(this.tableName));
            if (statementType == TABLE_SET) {
                conn.database.setTableOptions(conn.resolveSchema(this.schemaName), this.tableName, options);
                // Options are written first and the table reloaded afterwards.
                conn.database.reloadTable(conn.resolveSchema(this.schemaName), this.tableName);
            } else if (statementType == TABLE_ADD) {
                // ADD and DROP make two calls each: one by schema and table name with the parsed
                // columns, then one on the Table object with the list from SqlUtils.toList; each
                // call is skipped when its list is empty.
                if (columns.size() > 0) {
                    conn.database.addColumns(conn.resolveSchema(this.schemaName), this.tableName, columns);
                }

                if (cdls.size() > 0) {
                    conn.database.addColumnDefs(schema.getTable(this.tableName), cdls);
                }
            } else if (statementType == TABLE_DROP) {
                if (columns.size() > 0) {
                    conn.database.dropColumns(conn.resolveSchema(this.schemaName), this.tableName, columns);
                }

                if (cdls.size() > 0) {
                    conn.database.dropColumnDefs(schema.getTable(this.tableName), cdls);
                }
            } else if (statementType == TABLE_MODIFY) {
                conn.database.modifyColumns(conn.resolveSchema(this.schemaName), this.tableName, columns);
            } else if (statementType == TABLE_RELOAD) {
                conn.database.reloadTable(conn.resolveSchema(this.schemaName), this.tableName);
            } else if (statementType == TABLE_ENABLE) {
                // The table is looked up again by resolved schema; true enables and false disables
                // the constraint names split in prepare.
                Table tab = conn.database.getSchema(conn.resolveSchema(this.schemaName)).getTable(this.tableName);
                conn.database.setConstraintsEnabled(tab, constraints, true);
            } else if (statementType == TABLE_DISABLE) {
                Table tab = conn.database.getSchema(conn.resolveSchema(this.schemaName)).getTable(this.tableName);
                conn.database.setConstraintsEnabled(tab, constraints, false);
            }
        } else if (objectKind.equals("ENTITY")) {
            // Entities are checked under the ALTER_TABLE privilege name, using the resolved schema
            // and entity name.
            Privileges.checkEntity(conn, "ALTER_TABLE", conn.resolveSchema(this.schemaName), this.entityName);
            if (statementType == ENTITY_SET) {
                conn.database.alterEntitySet(conn.resolveSchema(this.schemaName), this.entityName, options);
            } else if (statementType == ENTITY_ADD_ATTRIBUTE) {
                conn.database.addEntityAttributes(conn.resolveSchema(this.schemaName), this.entityName, columns);
            } else if (statementType == ENTITY_DROP_ATTRIBUTE) {
                conn.database.dropEntityAttributes(conn.resolveSchema(this.schemaName), this.entityName, columns);
            } else if (statementType == ENTITY_MODIFY_ATTRIBUTE) {
                conn.database.modifyEntityAttributes(conn.resolveSchema(this.schemaName), this.entityName, columns);
            } else if (statementType == ENTITY_ADD_RELATION) {
                // Relation data is read back from options under the keys prepare stored.
                conn.database.addEntityRelation(conn.resolveSchema(this.schemaName), this.entityName, (String) options.get("TAR_ENTITY"), (String) options.get("TAR_ON"));
            } else if (statementType == ENTITY_DROP_RELATION) {
                conn.database.dropEntityRelation(conn.resolveSchema(this.schemaName), this.entityName, (String[]) options.get("TAR_ENTITYS"));
            }
        } else if (objectKind.equals("DIRECTORY")) {
            if (statementType == DIRECTORY_RENAME) {
                conn.database.directories.renameDirectory(conn, directoryName, newDirectoryName);
            } else if (statementType == DIRECTORY_ADD) {
                // A non-empty directoryName is joined to the item with a slash, so d1 and rpt
                // address d1/rpt; an empty one addresses the item name directly.
                conn.database.directories.addItem(conn, (directoryName.length() > 0 ? directoryName + "/" + itemName : itemName), itemFor);
            } else if (statementType == DIRECTORY_DROP) {
                conn.database.directories.dropItem(conn, (directoryName.length() > 0 ? directoryName + "/" + itemName : itemName));
            }
        }
    }
}
