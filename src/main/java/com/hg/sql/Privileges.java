/*
 * Decides whether a connection's user may perform an operation. It builds a boolean expression
 * from the privilege maps of the user and of each of its roles, then evaluates it with Condition
 * against variables that describe the target object. privilegeCondition produces that expression,
 * or an empty string meaning no check. Each check method fills a Row with names such as
 * SCHEMA_NAME or TABLE_NAME, evaluates the expression and throws a localized HgException on
 * failure. The row-level methods use a key formed from an "@" constant plus the table's full name
 * and evaluate the expression against actual data rows.
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.HashMap;

/**
 * 权限
 */
public class Privileges {
    /**
     * Keys into the privilege maps of users and roles. The four ending in "@" are prefixes that
     * the row-level methods join with a table's full name, while the others are looked up as they
     * stand; ENTITY_1, ENTITY_2 and ENTITY_3 all hold the same key.
     */
    public static final String CREATE_ROLE = "CREATE_ROLE",
        DROP_ROLE = "DROP_ROLE",
        GRANT_ROLE = "GRANT_ROLE",
        REVOKE_ROLE = "REVOKE_ROLE",
        CREATE_USER = "CREATE_USER",
        DROP_USER = "DROP_USER",
        ALTER_USER = "ALTER_USER",
        GRANT_USER = "GRANT_USER",
        REVOKE_USER = "REVOKE_USER",
        CREATE_SCHEMA = "CREATE_SCHEMA",
        DROP_SCHEMA = "DROP_SCHEMA",
        ALTER_SCHEMA = "ALTER_SCHEMA",
        EXECUTE_SCHEMA = "EXECUTE_SCHEMA",
        CREATE_TABLE = "CREATE_TABLE",
        DROP_TABLE = "DROP_TABLE",
        ALTER_TABLE = "ALTER_TABLE",
        INSERT = "INSERT",
        DELETE = "DELETE",
        UPDATE = "UPDATE",
        SELECT = "SELECT",
        INSERT_AT = "INSERT@",
        DELETE_AT = "DELETE@",
        UPDATE_AT = "UPDATE@",
        SELECT_AT = "SELECT@",
        CREATE_VIEW = "CREATE_VIEW",
        DROP_VIEW = "DROP_VIEW",
        ALTER_VIEW = "ALTER_VIEW",
        CREATE_PROCEDURE = "CREATE_PROCEDURE",
        DROP_PROCEDURE = "DROP_PROCEDURE",
        EXECUTE_PROCEDURE = "EXECUTE_PROCEDURE",
        CREATE_SEQUENCE = "CREATE_SEQUENCE",
        DROP_SEQUENCE = "DROP_SEQUENCE",
        EXECUTE_SEQUENCE = "EXECUTE_SEQUENCE",
        CREATE_TRIGGER = "CREATE_TRIGGER",
        DROP_TRIGGER = "DROP_TRIGGER",
        CREATE_INDEX = "CREATE_INDEX",
        DROP_INDEX = "DROP_INDEX",
        CREATE_SYNONYM = "CREATE_SYNONYM",
        DROP_SYNONYM = "DROP_SYNONYM",
        CREATE_DIRECTORY = "CREATE_DIRECTORY",
        DROP_DIRECTORY = "DROP_DIRECTORY",
        ALTER_DIRECTORY = "ALTER_DIRECTORY",
        LIST_DIRECTORY = "LIST_DIRECTORY",
        CREATE_DICTIONARY = "CREATE_DICTIONARY",
        DROP_DICTIONARY = "DROP_DICTIONARY",
        ALTER_DICTIONARY = "ALTER_DICTIONARY",
        ENTITY_1 = "ENTITY",
        ENTITY_2 = "ENTITY",
        ENTITY_3 = "ENTITY",
        KILL_SESSION = "KILL_SESSION",
        COMMENT = "COMMENT";

    /**
     * Returns the expression that grants the given key by joining the user's own entry and each
     * role's entry with OR, where a missing or empty entry counts as "1=2", which is never true.
     * An empty result means unrestricted, and callers then skip evaluation. For example, a user
     * entry SCHEMA_NAME='A' and one role without an entry yield "SCHEMA_NAME='A' OR 1=2". With no
     * entries anywhere, a plain key yields "1=2 OR 1=2", which denies, whereas an "@" key yields
     * "".
     */
    public static String privilegeCondition(User user, String privileges) {
        StringBuffer condition = new StringBuffer();
        String privilege = (String) user.privileges.get(privileges);
        // all stays true only while neither the user nor any role seen so far has an entry for
        // this key.
        boolean all = privilege == null || privilege.length() == 0;
        if (all) privilege = "1=2";
        condition.append(privilege);
        for (int i = 0; i < user.roles.size(); i++) {
            Role role = (Role) user.roles.get(i);
            // A role named DBA lifts the restriction at once, even when earlier roles were already
            // appended.
            if (role.name.equals("DBA")) return "";
            String rolePrivilege = (String) role.privileges.get(privileges);
            if (rolePrivilege == null || rolePrivilege.length() == 0) {
                rolePrivilege = "1=2";
            } else {
                all = false;
            }
            condition.append(" OR ").append(rolePrivilege);
        }
        // For row-level keys, where "@" follows a prefix, having no entry anywhere means no row
        // restriction, so the empty string is returned instead of a condition that is never true.
        if (all && privileges.indexOf("@") > 0) return "";
        return condition.toString();
    }

    /**
     * Checks the privilege against a target user, exposed as USER_NAME; a false condition throws
     * the privi.1 message naming the user and the key.
     */
    public static void checkUser(Connection2 conn, String privileges, User user)
        throws HgException {
        // A null connection skips the check entirely; the same early return opens every method
        // below, and in hasRowPrivilege it grants.
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        // An empty expression comes from a DBA role or an "@" key with no entries, so nothing is
        // evaluated.
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("USER_NAME", user.name);
            Condition condition = new Condition(null, cd);
            // The condition is evaluated against this row, which carries only the variables put
            // above.
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.user") + ":" + user.name,
                        privileges
                    }));
            }
        }
    }

    /**
     * Same as checkUser but exposes ROLE_NAME, and it also refuses to drop the DBA role.
     */
    public static void checkRole(Connection2 conn, String privileges, Role role)
        throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("ROLE_NAME", role.name);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.role") + ":" + role.name,
                        privileges
                    }));
            }
        }
        // Reached only after the privilege test passed or was skipped for an empty expression, so
        // it applies to DBA holders too; a null connection returns before this point.
        if (role.name.equals("DBA") && privileges.equals(DROP_ROLE)) {
            throw new HgException("不能删除DBA角色");
        }
    }

    /**
     * Exposes SCHEMA_NAME and SCHEMA_TYPE, so an entry can restrict by schema type as well as by
     * name.
     */
    public static void checkSchema(Connection2 conn, String privileges,
                                   Database schema) throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", schema.name);
            vars.put("SCHEMA_TYPE", schema.type);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.schema") + ":" +
                            schema.name,
                        privileges
                    }));
            }
        }
    }

    /**
     * Exposes the owning schema's name and type plus TABLE_NAME; the error names the table by
     * fullName().
     */
    public static void checkTable(Connection2 conn, String privileges,
                                  Table table) throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", table.schema.name);
            vars.put("SCHEMA_TYPE", table.schema.type);
            vars.put("TABLE_NAME", table.name);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.table") + ":" +
                            table.fullName(),
                        privileges
                    }));
            }
        }
    }

    /**
     * Unlike checkTable, exposes no SCHEMA_TYPE, only SCHEMA_NAME and VIEW_NAME.
     */
    public static void checkView(Connection2 conn, String privileges, View view)
        throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", view.schema.name);
            vars.put("VIEW_NAME", view.name);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.view") + ":" +
                            view.schema.name + "." + view.name,
                        privileges
                    }));
            }
        }
    }

    /**
     * Takes the schema and procedure as plain names rather than objects and exposes them as
     * SCHEMA_NAME and PROC_NAME.
     */
    public static void checkProcedure(Connection2 conn, String privileges,
                                      String schema, String procedure) throws
        HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", schema);
            vars.put("PROC_NAME", procedure);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.procedure") + ":" +
                            schema + "." + procedure,
                        privileges
                    }));
            }
        }
    }

    /**
     * Like checkProcedure, with the sequence exposed as SEQUENCE_NAME.
     */
    public static void checkSequence(Connection2 conn, String privileges,
                                     String schema, String sequence) throws
        HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", schema);
            vars.put("SEQUENCE_NAME", sequence);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.sequence") + ":" + schema +
                            "." + sequence,
                        privileges
                    }));
            }
        }
    }

    /**
     * Exposes SCHEMA_NAME, TABLE_NAME and TRIGGER_NAME from the trigger's fields; the message
     * shows schema.trigger without the table.
     */
    public static void checkTrigger(Connection2 conn, String privileges,
                                    Trigger trigger) throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", trigger.schema);
            vars.put("TABLE_NAME", trigger.table);
            vars.put("TRIGGER_NAME", trigger.name);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.trigger") + ":" +
                            trigger.schema + "." + trigger.name,
                        privileges
                    }));
            }
        }
    }

    /**
     * Always uses the KILL_SESSION key and exposes the target connection id as CONNID; the message
     * names the operation "KILL SESSION" rather than the key.
     */
    public static void checkKillSession(Connection2 conn, String connid) throws
        HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, KILL_SESSION);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("CONNID", connid);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.conn") + ":" +
                            connid, "KILL SESSION"
                    }));
            }
        }
    }

    /**
     * Exposes SCHEMA_NAME, TABLE_NAME and INDEX_NAME from the index's stored schema and tableName
     * strings.
     */
    public static void checkIndex(Connection2 conn, String privileges,
                                  TableIndex index) throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", index.schema);
            vars.put("TABLE_NAME", index.tableName);
            vars.put("INDEX_NAME", index.name);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.index") + ":" +
                            index.schema + "." + index.name,
                        privileges
                    }));
            }
        }
    }

    /**
     * Exposes SCHEMA_NAME and SYNONYM_NAME; the message shows schema.synonym.
     */
    public static void checkSynonym(Connection2 conn, String privileges,
                                    Synonym synonym) throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", synonym.schema);
            vars.put("SYNONYM_NAME", synonym.name);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.synonym") + ":" +
                            synonym.schema + "." + synonym.name,
                        privileges
                    }));
            }
        }
    }

    /**
     * Exposes SCHEMA_NAME and DIC_NAME; the message shows schema.dictionary.
     */
    public static void checkDictionary(Connection2 conn, String privileges,
                                       String schema, String dictionary) throws
        HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", schema);
            vars.put("DIC_NAME", dictionary);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.dictionary") + ":" +
                            schema + "." + dictionary,
                        privileges
                    }));
            }
        }
    }

    /**
     * Exposes SCHEMA_NAME and ENTITY_NAME; the message shows schema.entity.
     */
    public static void checkEntity(Connection2 conn, String privileges,
                                   String schema, String entity) throws
        HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("SCHEMA_NAME", schema);
            vars.put("ENTITY_NAME", entity);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        LocaleSettings.getString("obj.entity") + ":" +
                            schema + "." + entity,
                        privileges
                    }));
            }
        }
    }

    /**
     * Evaluates the row-level expression against the data row itself rather than a row of names.
     * Unlike the object checks, it throws the privi.2 message when the condition is true for the
     * row; with no entries anywhere the expression is empty and nothing is tested.
     */
    public static void checkRow(Connection2 conn, String privileges,
                                Table table, Row row) throws HgException {
        if (conn == null) return;
        // The key is the prefix followed by the table's full name, e.g. "UPDATE@" plus fullName(),
        // which the "@" test in privilegeCondition recognises.
        String cd = privilegeCondition(conn.user, privileges + table.fullName());
        if (cd.length() > 0) {
            Condition condition = new Condition(null, cd);
            condition.row = row;
            if (condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.2",
                    new String[] {table.fullName(), row.toString()}));
            }
        }
    }

    /**
     * Applies checkRow's test to each row in order, reusing one Condition and swapping its row;
     * the first row for which the condition holds throws, and later rows are not tested.
     */
    public static void checkRows(Connection2 conn, String privileges,
                                 Table table, RowSet rows) throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges + table.fullName());
        if (cd.length() > 0) {
            Condition condition = new Condition(null, cd);
            for (int i = 0; i < rows.size(); i++) {
                condition.row = rows.get(i);
                if (condition.evaluate(conn)) {
                    throw new HgException(LocaleSettings.getString("privi.2",
                        new String[] {table.fullName(), rows.get(i).toString()}));
                }
            }
        }
    }

    /**
     * Returns the row-level condition's result for one row instead of throwing; a null connection
     * or an empty expression gives true.
     */
    public static boolean hasRowPrivilege(Connection2 conn, String privileges,
                                Table table, Row row) throws HgException {
        if (conn == null) return true;
        String cd = privilegeCondition(conn.user, privileges + table.fullName());
        if (cd.length() > 0) {
            Condition condition = new Condition(null, cd);
            condition.row = row;
            return condition.evaluate(conn);
        }
        return true;
    }

    /**
     * Removes in place every row for which the row-level condition is false, keeping the remaining
     * rows in their order.
     */
    public static void filterRows(Connection2 conn, String privileges,
                                 Table table, RowSet rows) throws HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges + table.fullName());
        if (cd.length() > 0) {
            Condition condition = new Condition(null, cd);
            for (int i = 0; i < rows.size(); i++) {
                condition.row = rows.get(i);
                if (!condition.evaluate(conn)) {
                    rows.remove(i);
                    // Stepping back after a removal keeps the row that shifted into this index
                    // from being skipped; removing index 2 of 5 moves the old index 3 to 2, which
                    // the next pass then tests.
                    i--;
                }
            }
        }
    }
    
    /**
     * Generic check for objects known only by name, exposed as NAME; the message uses the bare
     * name without an object-type label.
     */
    public static void checkNamed(Connection2 conn, String privileges, String name) throws
        HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, privileges);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("NAME", name);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.1",
                    new String[] {
                        name,
                        privileges
                    }));
            }
        }
    }
    
    /**
     * Always tests the COMMENT key whatever the object, exposing OBJ_TYPE and OBJ_NAME, and
     * reports failure with the privi.3 message built from the type and name.
     */
    public static void checkObject(Connection2 conn, String objType, String objName) throws
        HgException {
        if (conn == null) return;
        String cd = privilegeCondition(conn.user, COMMENT);
        if (cd.length() > 0) {
            HashMap vars = new HashMap();
            vars.put("OBJ_TYPE", objType);
            vars.put("OBJ_NAME", objName);
            Condition condition = new Condition(null, cd);
            condition.row = new Row(vars);
            if (!condition.evaluate(conn)) {
                throw new HgException(LocaleSettings.getString("privi.3",
                    new String[] {
                        objType, objName
                    }));
            }
        }
    }    
}
