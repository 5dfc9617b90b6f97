/*
 * Adapts a JDBC data source to the engine's Database model: it keeps one java.sql.Connection per
 * session key, builds table definitions from JDBC metadata, and runs SQL text, turning result sets
 * into RowSet objects. getConnection is the hub: executeSql, executeQuery, the metadata queries,
 * commit2 and rollback2 all obtain their connection through it. It reuses a cached connection,
 * reopens a closed one, refreshes the transactional flag and copies the session's auto-commit
 * setting. In proxy mode no connection is held, and the one stored in the session's properties is
 * used instead. Static helpers pick the SQL dialect for function calls and sequence values from
 * the driver class name, and listNodes and queryRows expose schemas and tables as a directory
 * tree.
 */
package com.hg.vdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.sql.Database;
import com.hg.sql.DirNode;
import com.hg.sql.ExpressionContext;
import com.hg.sql.ItemNode;
import com.hg.sql.Query;
import com.hg.sql.RemotePath;
import com.hg.sql.SqlUtils;
import com.hg.sql.Table;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.Config;
import com.alvotec.util.ConnectionFactory;
import com.alvotec.util.HgException;
import com.alvotec.util.HgLogger;
import com.alvotec.util.RowConverter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 数据库Database实现，支持多种JDBC数据库
 */
public class JdbcDatabase extends Database {
    /**
     * Values for the mode field, which starts as MODE_READ.
     */
    public static int MODE_READ = 1;    //读模式
    public static int MODE_WRITE = 2;    //写模式
    /**
     * Cache from session key to java.sql.Connection; a connection passed to the constructor is
     * stored under a fixed key, and the others under keys built by Connection2.sessionKey.
     */
    private HashMap connections = new HashMap();
    public Config config;
    public int mode = MODE_READ;
    public String schema = "";
    /**
     * When true, getConnection and the commit and rollback paths compute the key for a null
     * session, so every session shares one cache entry.
     */
    private boolean connectionGiven = false;    //构造时是否给定了Connection
    /**
     * Recomputed from supportsTransactions on each getConnection call, so it reflects the
     * connection most recently returned; commit2, rollback2 and setAutoCommit2 touch the JDBC
     * connection only while it is true.
     */
    protected boolean transactional = false;
    /**
     * Property name under which a session carries the java.sql.Connection that proxy mode uses.
     */
    public static final String PROXY_CONNECTION = "$PROXY_CONNECTION$";
    /**
     * Filled lazily by columnDefinition: maps a JDBC type code, as a decimal string, to the first
     * type-info row the driver reports for that code.
     */
    private HashMap typeInfo; //字段类型映射说明
    /**
     * Set only inside the synchronized executeStatement and queryWithLock; getConnection treats a
     * request from this session as a null session, so it maps to the shared key.
     */
    private Connection2 activeSession = null;    //当前正在执行SQL语句的Session

    /**
     * 代理方式标志，为true时Database对象不持有Connection对象，
     * ，所有SQL语句通过Connection2指定的Connection执行
     */
    public boolean proxy = false;

    public JdbcDatabase() {
        // Every other constructor calls this one through this(), so the type label is always set.
        type = "JDBC";
    }

    /**
     * 构造方法
     * 
     * @param id 代表JdbcDatabase的唯一字符，通常使用数据库名称，这样便于在查询中使用
     * @param conn 构造时候传入已经创建好的Connection
     */
    public JdbcDatabase(String id, Connection conn) {
        this();
        this.name = id;
        connectionGiven = true;
        // The caller's connection is cached directly; with connectionGiven set, no Config is
        // needed unless the cached connection is missing or closed.
        connections.put("nullConnId", conn);
    }

    /**
     * No connection is opened here; the config's driver, url, user and password are first used by
     * getConnection.
     */
    public JdbcDatabase(String id, Config config) throws HgException {
        this();
        this.name = id;
        this.config = config;
    }

    /**
     * 构造方法，根据指定模式字段生成缺省的表集合
     * @param schema 模式字段
     * @param dmd 数据库元数据
     */
    public JdbcDatabase(String schema, DatabaseMetaData dmd) throws HgException {
        // The database name is the schema upper-cased, or "JDBC" when the schema is null or empty;
        // for example "sales.dbo" gives the name "SALES.DBO".
        this(schema != null && schema.length() > 0 ? schema.toUpperCase() : "JDBC", new Config());
        // The schema keeps its original case because loadTables passes it to the metadata filters.
        this.schema = schema;
        // Table definitions are loaded at once from the supplied metadata, not through
        // getConnection.
        loadTables(dmd);
    }

    /**
     * 获取本地Connection对象
     */
    public Connection getConnection(Connection2 conn) throws HgException {
        // Proxy mode returns the session's stored connection without caching it, syncing
        // auto-commit or updating the transactional flag; a null session is rejected.
        if (getProxy()) {
            if (conn != null) {
                return (Connection) conn.properties.get(PROXY_CONNECTION);
            } else {
                throw new HgException("代理方式conn参数不能为空");
            }
        }
        //根据Session ID在connection列表中查找
        if (conn != null && conn.equals(activeSession)) {
            conn = null;
        }
        // With a connection given at construction, every session resolves to the null-session key.
        String s = Connection2.sessionKey(connectionGiven ? null : conn, "");
        Connection cc = (Connection) connections.get(s);
        // A cached connection that reports closed, or whose isClosed check itself fails, is
        // discarded and replaced below.
        if (cc != null) {
            try {
                if (cc.isClosed()) {
                    cc = null;
                }
            } catch (SQLException ex) {
                cc = null;
            }
        }
        if (cc == null) {
            //创建本地持有的Connection
            cc = ConnectionFactory.createConnection(config.driver, config.url, config.user, config.password);
            connections.put(s, cc);
        }

        try {
            // Any failure here, including in setAutoCommit, only clears the transactional flag;
            // the connection is still returned.
            transactional = cc.getMetaData().supportsTransactions();
            //根据当前Connection2设置提交方式
            if (conn != null) {
                cc.setAutoCommit(conn.isAutoCommit());
            }
        } catch (Exception ex) {
            transactional = false;
        }
        return cc;
    }

    /**
     * 通过虚拟表名查询已经构造好的表结构定义对象；以"@"结尾的表名如果该结构不存在，根据数据库字段构造之。
     */
    public Table getTable(String name) throws HgException {
        // Names ending in "@" stand for raw database tables: for "ORDERS@" an entry cached under
        // "ORDERS@" is reused; otherwise columns of the real table "ORDERS" are read through the
        // null-session connection and a new JdbcTable is built.
        if (name.endsWith("@")) {
            JdbcTable ti = (JdbcTable) tables.get(name);
            if (ti == null) {
                String rn = name.substring(0, name.length() - 1);
                ti = new JdbcTable(name, this, rn, JdbcDatabase.getTableColumns(getConnection(null), rn));
            }
            return ti;
        } else {
            return super.getTable(name);
        }
    }

    /**
     * Reloads all table definitions through the null-session connection; any error is logged, not
     * thrown.
     */
    public void refreshMetadata() {
        try {
            loadTables(getConnection(null).getMetaData());
        } catch (Exception ex) {
            HgLogger.error(ex);
        }
    }

    /**
     * 根据JDBC的Catalog和Scheme字段获取表的定义信息。获取时，只选择类型为TABLE和VIEW的表对象。
     */
    public void loadTables(DatabaseMetaData dmd) throws HgException {
        try {
            // A local copy, so splitting a dotted schema does not change the field.
            String schema = this.schema;
            String catalog = null;
            // Only the first dot counts: "CAT.SCH" gives catalog "CAT" and schema "SCH", and
            // "A.B.C" gives catalog "A" and schema "B.C".
            if (schema != null && schema.indexOf(".") >= 0) {
                catalog = schema.substring(0, schema.indexOf('.'));
                schema = schema.substring(schema.indexOf('.') + 1);
            }
            // The prefix is put before each table's real name; an empty schema becomes null,
            // meaning all schemas match, with no fixed prefix.
            String tablePrex = schema + ".";
            if (schema == null || schema.equals("")) {
                schema = null;
                tablePrex = "";
            }
            ResultSet res = null;
            try {
                // Only objects of type TABLE or VIEW are returned, so synonyms, system tables and
                // the like are skipped.
                res = dmd.getTables(catalog, schema, null, new String[]{"TABLE", "VIEW"});
                JdbcTable table;
                ColumnField field;
                String tn;
                while (res.next()) {
                    //根据返回表构造表定义
                    tn = res.getString("TABLE_NAME");
                    ArrayList fields = new ArrayList();
                    // Each table's columns are read with the same catalog and schema filters as
                    // the table list.
                    ResultSet rs = dmd.getColumns(catalog, schema, tn, null);
                    while (rs.next()) {
                        // DECIMAL_DIGITS feeds mapSqlType, so NUMERIC and DECIMAL columns become
                        // integer or floating types by scale.
                        int type = mapSqlType(rs.getInt("DATA_TYPE"), rs.getInt("DECIMAL_DIGITS"));
                        String name = rs.getString("COLUMN_NAME");
                        // The field key is upper-cased, while the original-case name is kept
                        // alongside for SQL.
                        field = new ColumnField(name.toUpperCase(), name, type);
                        // Drivers that lack REMARKS are tolerated; a null remark becomes an empty
                        // string.
                        try {
                            field.remarks = rs.getString("REMARKS");
                            if (field.remarks == null) {
                                field.remarks = "";
                            }
                        } catch (Exception ex) {
                        }
                        // Only IS_NULLABLE "NO" marks a field not-null; "YES" and "" both leave it
                        // nullable.
                        field.notnull = rs.getString("IS_NULLABLE").equals("NO");
                        fields.add(field);
                    }
                    rs.close();
                    //如果二级路径未赋为，则根据结果集中的Scheme名称赋值
                    if (schema == null) {
                        String s = res.getString("TABLE_SCHEM");
                        if (s != null && s.length() > 0) {
                            tablePrex = s + ".";
                        }
                    }
                    // The virtual name is the upper-cased table name with dots turned into
                    // underscores, while the real name keeps its case plus the prefix: table
                    // "my.tab" in schema "dbo" becomes "MY_TAB" mapped to "dbo.my.tab".
                    table = new JdbcTable(Base64Codec.replace(tn.toUpperCase(), ".", "_"), this, tablePrex + tn, fields);
                    try {
                        table.remarks = res.getString("REMARKS");
                        if (table.remarks == null) {
                            table.remarks = "";
                        }
                    } catch (Exception ex) {
                    }
                    // A later table with the same virtual name replaces the earlier entry.
                    tables.put(table.name, table);
                }
                res.close();
            } catch (SQLException ex) {
                throw new HgException("自动构造数据集合失败", ex);
            }
        } catch (HgException e) {
            HgLogger.error(e);
        }
    }

    /**
     * Reduces JDBC types to seven codes: every integer width becomes BIGINT, FLOAT and DOUBLE
     * become DOUBLE, and any type not listed, such as CHAR, TIMESTAMP, TIME, REAL or TINYINT,
     * falls through to VARCHAR.
     */
    private static int mapSqlType(int jdbcType, int scale) {
        switch (jdbcType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return Types.BIGINT;
            case Types.DOUBLE:
            case Types.FLOAT:
                return Types.DOUBLE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // NUMERIC(10,0) maps to BIGINT and NUMERIC(10,2) to DOUBLE.
                if (scale == 0)
                    return Types.BIGINT;
                return Types.DOUBLE;
            case Types.DATE:
                return Types.DATE;
            case Types.BOOLEAN:
                return Types.BOOLEAN;
            case Types.BLOB:
            case Types.LONGVARBINARY:
                return Types.BLOB;
            case Types.CLOB:
                return Types.CLOB;
        }
        return Types.VARCHAR;
    }

    /**
     * 根据字段集定义查表并生成表结构定义，同时在该数据集上生成表对象定义。
     */
    public void createTable(ExpressionContext ec, String sql, ArrayList fields) throws HgException {
        //生成create sql
        StringBuffer createTablSql = new StringBuffer();
        // With a driver whose VARCHAR type has precision 4000, fields A of length 20 and B of
        // length 0 give "create table T (A VARCHAR(20),B VARCHAR(4000))", the type name coming
        // from the driver.
        createTablSql.append("create table ");
        createTablSql.append(sql).append(" (");
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                createTablSql.append(",");
            }
            Field x = (Field) fields.get(i);
            createTablSql.append(x.name).append(" ").append(columnDefinition(x));
        }
        createTablSql.append(")");
        // The DDL runs on the null-session connection; if it fails, the exception leaves before
        // any table definition is built.
        executeSql((Connection2) null, createTablSql.toString());
        //创建表结构定义
        new JdbcTable(sql, this, fields);
        // A non-null context must implement TableListener; the cast fails otherwise.
        if (ec != null) {
            ((TableListener) ec).tableCreated(sql, this, fields);
        }
    }

    //执行一条语句
    public void executeSql(Connection2 conn, String sql) throws HgException {
        // Close failures are ignored in finally, so the exception from execute is the one that
        // propagates.
        Statement ps = null;
        try {
            ps = getConnection(conn).createStatement();
            ps.execute(sql);
        } catch (SQLException ex) {
            // The SQL text is put into the message to help locate the failing statement.
            throw new HgException("执行SQL<" + sql + ">错误", ex);
        } finally {
            try {
                ps.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Every column is defined as the driver's VARCHAR type whatever field.type is; only the length
     * varies, capped at the driver's maximum.
     */
    private String columnDefinition(Field field) throws HgException {
        ResultSet rs = null;
        String s = "";
        try {
            //获取当前连接支持的数据类型
            if (typeInfo == null) {
                DatabaseMetaData dmd = getConnection(null).getMetaData();
                typeInfo = new HashMap();
                rs = dmd.getTypeInfo();
                while (rs.next()) {
                    Field x = new Field();
                    x.name = rs.getString("TYPE_NAME");
                    x.type = rs.getInt("DATA_TYPE");
                    x.length = rs.getInt("PRECISION");
                    // A driver may report several type names for one code; the first row listed
                    // wins.
                    if (typeInfo.get(String.valueOf(x.type)) == null) {
                        typeInfo.put(String.valueOf(x.type), x);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure is logged and not thrown, so the code below still runs.
            HgLogger.error("获取数据类型错误", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }
        //获取数据定义
        Field varcharType = (Field) typeInfo.get(String.valueOf(Types.VARCHAR));
        if (varcharType != null) {
            s = varcharType.name + "(";
            if (field.length == 0 || field.length > varcharType.length) {
                s += varcharType.length;
            } else {
                s += field.length;
            }
            s += ")";
        } else {
            if (field.length > 0) {
                s = "VARCHAR(" + field.length + ")";
            } else {
                s = "VARCHAR(255)";
            }
        }
        return s;
    }

    //执行一条语句
    public Object executeQuery(Connection2 conn, String sql) throws HgException {
        Statement ps = null;
        ResultSet rs = null;
        RowSet rds = null;
        try {
            // Forward-only and read-only, since rows are read once in order.
            ps = getConnection(conn).createStatement(
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            // execute runs either a query or an update; a null getResultSet means no rows came
            // back and the update count applies.
            ps.execute(sql);
            rs = ps.getResultSet();
            if (rs != null) {
                //创建表元数据
                java.sql.ResultSetMetaData rsmd = rs.getMetaData();
                ArrayList fields = new ArrayList();
                // Each column becomes a Field with an upper-cased name, the reduced type from
                // mapSqlType and the display size as its length.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    Field x = new Field();
                    x.name = rsmd.getColumnName(i).toUpperCase();
                    x.type = mapSqlType(rsmd.getColumnType(i), rsmd.getScale(i));
                    x.length = rsmd.getColumnDisplaySize(i);
                    fields.add(x);
                }
                //填充数据
                rds = new RowSet(fields);
                Row row;
                Field f;
                String s;
                while (rs.next()) {
                    row = rds.add();
                    for (int i = 0; i < rds.fieldSize(); i++) {
                        f = rds.fieldAt(i);
                        // Values are read as strings, with SQL NULL turned into "" before
                        // RowConverter converts them by the reduced type, so a null and an empty
                        // string look the same afterwards.
                        s = rs.getString(i + 1);
                        if (s == null) {
                            s = "";
                        }
                        row.set(f.name, RowConverter.convert(s, f.type));
                    }
                }
                return rds;
            } else {
                // An update returns its count as text; "3" means three rows were affected.
                return String.valueOf(ps.getUpdateCount());
            }
        } catch (SQLException ex) {
            // The driver's message is folded into the text, and the cause is kept.
            throw new HgException("内部SQL执行错误:\n" + ex.getMessage(), ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * 根据表全名称获取字段集合定义
     */
    public static ArrayList getTableColumns(Connection conn, String tableName) throws HgException {
        // The name is upper-cased and split on '.': "CAT.SCH.T" fills catalog, schema and table,
        // "SCH.T" schema and table, and "T" the table only; any other part count leaves the table
        // name null.
        String tn = null;
        String catalog = null;
        String schema = null;
        String[] aa = SqlUtils.splitBy(tableName.toUpperCase(), '.');
        if (aa.length == 3) {
            catalog = aa[0];
            schema = aa[1];
            tn = aa[2];
        } else if (aa.length == 2) {
            schema = aa[0];
            tn = aa[1];
        } else if (aa.length == 1) {
            tn = aa[0];
        }
        ResultSet rs = null;
        try {
            DatabaseMetaData dmd = conn.getMetaData();
            ColumnField field;
            ArrayList result = new ArrayList();
            rs = dmd.getColumns(catalog, schema, tn, null);
            HashMap map = new HashMap();
            while (rs.next()) {
                int type = mapSqlType(rs.getInt("DATA_TYPE"), rs.getInt("DECIMAL_DIGITS"));
                String name = rs.getString("COLUMN_NAME");
                // A column name already seen is skipped, e.g. when a null schema matches
                // same-named tables in several schemas, so the first occurrence wins.
                if (!map.containsKey(name)) {
                    map.put(name, null);
                    field = new ColumnField(name.toUpperCase(), name, type);
                    field.notnull = rs.getString("IS_NULLABLE").equals("NO");
                    result.add(field);
                }
            }
            // When metadata finds no columns for the upper-cased parts, the columns come from an
            // empty query on the name as given.
            if (result.size() == 0) {
                result = getColumnsByQuery(conn, tableName);
            }
            return result;
        } catch (SQLException ex) {
            throw new HgException(ex);
        } finally {
            try {
                // Close failures are ignored, including when rs was never opened.
                rs.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 查询该表得到字段列表，无法获得not null信息。
     */
    private static ArrayList getColumnsByQuery(Connection conn, String tn) throws HgException {
        Statement stmt = null;
        ResultSet rs = null;

        ArrayList columnList = new ArrayList();
        try {
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            // "where 1=2" returns no rows, only result metadata; the fields keep the driver's
            // column-name case and raw JDBC type codes, with no mapSqlType reduction and no
            // not-null information.
            rs = stmt.executeQuery("select * from " + tn + " where 1=2");
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                columnList.add(new ColumnField(rsmd.getColumnName(i), rsmd.getColumnType(i)));
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            throw new HgException(ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
        }
        return columnList;
    }

    /**
     * The schema part of the path picks a Database through the session; anything other than a
     * JdbcDatabase is rejected.
     */
    private static JdbcDatabase getDatabase(Connection2 conn, String sql) throws HgException {
        Object o = conn.findDatabase(RemotePath.schemaOf(sql));
        if (o instanceof JdbcDatabase) {
            return (JdbcDatabase) o;
        } else {
            throw new HgException("");
        }
    }

    /**
     * Drops the last character of the path's table part, so a table part "NEXT_ID@" gives
     * "NEXT_ID"; an empty table part makes substring throw.
     */
    private static String stripSuffix(String sql) {
        sql = RemotePath.tableOf(sql);
        return sql.substring(0, sql.length() - 1);
    }

    /**
     * Runs a plain query on the given connection and closes the statement and result set on both
     * success and failure.
     */
    private static RowSet queryRowSet(Connection conn, String sql) throws HgException {
        Statement stmt = null;
        ResultSet rs = null;

        RowSet rds = null;
        try {
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(sql);
            rds = JdbcDatabase.toRowSet(rs);
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            throw new HgException(ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
        }
        return rds;
    }

    /**
     * Unlike executeQuery, keeps the driver's column names and raw type codes and stores values
     * from getObject, so SQL NULL stays null.
     */
    private static RowSet toRowSet(ResultSet rs) throws HgException {
        ArrayList colList = new ArrayList();
        RowSet rds = new RowSet(colList);
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            Field field;
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                field = new Field();
                field.name = rsmd.getColumnName(i);
                field.type = rsmd.getColumnType(i);
                colList.add(field);
            }
            Row row;
            while (rs.next()) {
                row = rds.add();
                for (int i = 1; i <= colList.size(); i++) {
                    field = rds.fieldAt(i - 1);
                    Field col = (Field) colList.get(i - 1);
                    row.set(field.name, rs.getObject(i));
                }
            }
            return rds;
        } catch (Exception ex) {
            // Any failure is wrapped; the result set is closed in finally on success as well.
            throw new HgException("提取查询结果错误", ex);
        } finally {
            try {
                rs.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Without a config, as with the connection-given constructor, the class name of the connection
     * cached under the null-session key decides; otherwise the configured driver class name
     * decides, both by the "com.hg" prefix.
     */
    public boolean isHgDriver() {
        if (config == null) {
            Object c = connections.get(Connection2.sessionKey((Connection2) null, ""));
            return c != null && c.getClass().getName().startsWith("com.hg");
        }
        return config.driver.startsWith("com.hg");
    }

    /**
     * The path's schema picks the database and its table part, minus the last character, names the
     * function; params are put into the SQL verbatim.
     */
    public static Object callFunction(Connection2 conn, String sql, String params) throws HgException {
        Connection c = getDatabase(conn, sql).getConnection(conn);
        String client = c.getClass().getName();
        // The dialect comes from the connection's class name: a "com.hg" connection is queried as
        // a table function, "select * from F(p)", and a name containing "sqlserver" as a scalar,
        // "select F(p)"; both return a RowSet.
        if (client.startsWith("com.hg")) {
            return JdbcDatabase.queryRowSet(c, "select * from " + stripSuffix(sql) + "(" + params + ")");
        } else if (client.indexOf("sqlserver") >= 0) {
            return JdbcDatabase.queryRowSet(c, "select " + stripSuffix(sql) + "(" + params + ")");
        } else {
            CallableStatement stmt = null;
            try {
                // Oracle gets an anonymous block "begin ? := F(p); end;", and other drivers the
                // JDBC escape "{call ? = F(p)}".
                if (client.startsWith("oracle")) {
                    stmt = c.prepareCall("begin ? := " + stripSuffix(sql) + "(" + params + "); end;");
                } else {
                    stmt = c.prepareCall("{call ? = " + stripSuffix(sql) + "(" + params + ")}");
                }
                // The result is read back from output parameter 1 as a string.
                stmt.registerOutParameter(1, Types.VARCHAR);
                stmt.execute();
                return stmt.getString(1);
            } catch (SQLException ex) {
                throw new HgException(ex);
            } finally {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static Object nextSequence(Connection2 conn, String sq) throws HgException {
        return sequenceValue(conn, sq, true);
    }

    public static Object currentSequence(Connection2 conn, String sq) throws HgException {
        return sequenceValue(conn, sq, false);
    }

    /**
     * The path's schema picks the database and its table part, minus the last character, names the
     * sequence; the first cell of the first row is returned.
     */
    private static Object sequenceValue(Connection2 conn, String sq, boolean next) throws HgException {
        Connection c = getDatabase(conn, sq).getConnection(conn);
        String client = c.getClass().getName();
        // A "com.hg" connection uses nextval('S') or currval('S'), Oracle uses "select S.nextval
        // from dual" or ".currval", and any other driver is rejected.
        if (client.startsWith("com.hg")) {
            if (next) {
                return JdbcDatabase.queryRowSet(c, "nextval('" + stripSuffix(sq) + "')").get(0).get(0);
            } else {
                return JdbcDatabase.queryRowSet(c, "currval('" + stripSuffix(sq) + "')").get(0).get(0);
            }
        } else if (client.startsWith("oracle")) {
            if (next) {
                return JdbcDatabase.queryRowSet(c, "select " + stripSuffix(sq) + ".nextval from dual").get(0).get(0);
            } else {
                return JdbcDatabase.queryRowSet(c, "select " + stripSuffix(sq) + ".currval from dual").get(0).get(0);
            }
        } else {
            throw new HgException("不支持对" + client + "取序列值");
        }
    }

    /**
     * 提交事物
     */
    public void postTransaction(Connection2 conn) throws HgException {
        // This method sets state 1 after posting and unpostTransaction resets it to 0, so posting
        // an already posted session first unposts and then posts again.
        int state = transactionState(conn);
        if (state == 1) {
            unpostTransaction(conn);
            state = transactionState(conn);
        }
        if (state == 0 && canPost(conn)) {
            // The state is recorded before the tables post, so a failure part-way leaves the
            // session marked as posted.
            setTransactionState(conn, 1);
            //动作包括post所有打开数据表
            for (String name : (Set<String>) tables.keySet()) {
                ((Table) tables.get(name)).post(conn);
            }
            // The "post" statement goes to the database only when the session already holds a
            // cached connection and the driver is "com.hg"-prefixed.
            if (hasConnection(conn)) {
                if (isHgDriver()) {
                    executeSql(conn, "post");
                }
            }
        }
    }

    /**
     * 取消事物
     */
    public void unpostTransaction(Connection2 conn) throws HgException {
        // Any non-zero state is undone: every table unposts, the database gets "unpost" under the
        // same conditions as post, and the state returns to 0 only if all of that succeeds.
        if (transactionState(conn) != 0) {
            for (String name : (Set<String>) tables.keySet()) {
                ((Table) tables.get(name)).unpost(conn);
            }
            if (hasConnection(conn)) {
                if (isHgDriver()) {
                    executeSql(conn, "unpost");
                }
            }
            setTransactionState(conn, 0);
        }
    }

    /**
     * 提交事物
     */
    public void commit2(Connection2 conn) throws HgException {
        // The superclass commits first; the JDBC commit follows only if a connection is already
        // cached for the session, so none is opened just to commit.
        super.commit2(conn);
        //如果DB支持事物，JDBC采用事物处理
        if (transactional && hasConnection(connectionGiven ? null : conn)) {
            try {
                getConnection(conn).commit();
            } catch (Exception ex) {
                throw new HgException(ex);
            }
        }
    }

    /**
     * 回滚事物
     */
    public void rollback2(Connection2 conn) throws HgException {
        // Mirrors commit2: the superclass rolls back first, then the cached JDBC connection, if
        // any, rolls back.
        super.rollback2(conn);
        //如果DB支持事物，JDBC采用事物处理
        if (transactional && hasConnection(connectionGiven ? null : conn)) {
            try {
                getConnection(conn).rollback();
            } catch (Exception ex) {
                throw new HgException(ex);
            }
        }
    }

    public void executeStatement(Connection2 conn, String tn) throws HgException {
        // Locking the instance lets one session at a time run statements; the table is unposted
        // for that session first, and activeSession is cleared in finally even when execution
        // fails.
        synchronized (this) {
            getTable(tn).unpost(conn);
            activeSession = conn;
            try {
                super.executeStatement(conn, tn);
            } finally {
                activeSession = null;
            }
        }
    }

    /**
     * Same locking and activeSession handling as executeStatement, for locked queries.
     */
    public void queryWithLock(Connection2 conn, String tn) throws HgException {
        synchronized (this) {
            getTable(tn).unpost(conn);
            activeSession = conn;
            try {
                super.queryWithLock(conn, tn);
            } finally {
                activeSession = null;
            }
        }
    }

    /**
     * 判断connection对应对象是否存在
     */
    private boolean hasConnection(Connection2 conn) {
        // Checks only that an entry exists for the key; a closed connection still counts.
        if (connections.get(Connection2.sessionKey(conn, "")) != null) {
            return true;
        }
        return false;
    }

    /**
     * 析构方法，关闭所有连接
     */
    protected void finalize() {
        // Closes every cached connection when the object is garbage-collected.
        closeConnections();
    }

    /**
     * 如果该数据库支持事物且已持有连接，则设置Connection的事物提交方式
     */
    public void setAutoCommit2(Connection2 conn, boolean b) throws HgException {
        // Applies only when a connection is already cached, so none is opened just to set the
        // mode; getConnection later copies the session's own auto-commit setting again.
        if (transactional) {
            try {
                if (connections.get(Connection2.sessionKey(conn, "")) != null) {
                    getConnection(conn).setAutoCommit(b);
                }
            } catch (SQLException ex) {
                throw new HgException(ex);
            }
        }
    }

    /**
     * 关闭本地持有的所有Connection
     */
    public void closeConnections() {
        // A close failure is logged and the loop goes on, and the map is cleared even if some
        // closes failed.
        Iterator it = connections.keySet().iterator();
        while (it.hasNext()) {
            try {
                ((Connection) connections.get(it.next())).close();
            } catch (Exception ex) {
                HgLogger.error(ex);
            }
        }
        connections.clear();
    }

    /**
     * 关闭本地持有的Connection
     */
    public void closeConnection(Connection2 conn) {
        // The entry is removed even when close fails, so the next getConnection opens a new
        // connection.
        if (hasConnection(conn)) {
            try {
                ((Connection) connections.get(Connection2.sessionKey(conn, ""))).close();
            } catch (Exception ex) {
                HgLogger.error(ex);
            }
            connections.remove(Connection2.sessionKey(conn, ""));
        }
    }

    /**
     * 获取元数据信息
     */
    public RowSet getMetaData2(Connection2 conn, String metaType) throws HgException {
        // Each keyword maps to one DatabaseMetaData call with null filters, i.e. no catalog,
        // schema or name restriction; an unknown keyword throws.
        try {
            DatabaseMetaData dmd = getConnection(conn).getMetaData();
            if (metaType.equals("CATALOGS")) {
                return JdbcDatabase.toRowSet(dmd.getCatalogs());
            } else if (metaType.equals("SCHEMAS")) {
                return JdbcDatabase.toRowSet(dmd.getSchemas());
            } else if (metaType.equals("TABLES")) {
                return JdbcDatabase.toRowSet(dmd.getTables(null, null, null, null));
            } else if (metaType.equals("TABLE_TYPES")) {
                return JdbcDatabase.toRowSet(dmd.getTableTypes());
            } else if (metaType.equals("COLUMNS")) {
                return JdbcDatabase.toRowSet(dmd.getColumns(null, null, null, null));
            } else if (metaType.equals("PROCEDURES")) {
                return JdbcDatabase.toRowSet(dmd.getProcedures(null, null, null));
            } else if (metaType.equals("PROCEDURE_COLUMNS")) {
                return JdbcDatabase.toRowSet(dmd.getProcedureColumns(null, null, null, null));
            } else if (metaType.equals("INCEX_INFO")) {
                return JdbcDatabase.toRowSet(dmd.getIndexInfo(null, null, null, false, false));
            } else if (metaType.equals("PRIMARY_KEYS")) {
                return JdbcDatabase.toRowSet(dmd.getPrimaryKeys(null, null, null));
            } else if (metaType.equals("IMPORTED_KEYS")) {
                return JdbcDatabase.toRowSet(dmd.getImportedKeys(null, null, null));
            } else if (metaType.equals("EXPORTED_KEYS")) {
                return JdbcDatabase.toRowSet(dmd.getExportedKeys(null, null, null));
            } else if (metaType.equals("TABLE_PRIVILEGES")) {
                return JdbcDatabase.toRowSet(dmd.getTablePrivileges(null, null, null));
            } else if (metaType.equals("COLUMN_PRIVILEGES")) {
                return JdbcDatabase.toRowSet(dmd.getColumnPrivileges(null, null, null, null));
            } else if (metaType.equals("BEST_ROW_IDENTIFIER")) {
                return JdbcDatabase.toRowSet(dmd.getBestRowIdentifier(null, null, null, 0, false));
            } else if (metaType.equals("VERSION_COLUMNS")) {
                return JdbcDatabase.toRowSet(dmd.getVersionColumns(null, null, null));
            } else if (metaType.equals("CROSS_REFERENCE")) {
                return JdbcDatabase.toRowSet(dmd.getCrossReference(null, null, null, null, null, null));
            } else if (metaType.equals("TYPE_INFO")) {
                return JdbcDatabase.toRowSet(dmd.getTypeInfo());
            } else if (metaType.equals("UDTS")) {
                return JdbcDatabase.toRowSet(dmd.getUDTs(null, null, null, null));
            } else if (metaType.equals("SUPER_TYPES")) {
                return JdbcDatabase.toRowSet(dmd.getSuperTypes(null, null, null));
            } else if (metaType.equals("SUPER_TABLES")) {
                return JdbcDatabase.toRowSet(dmd.getSuperTables(null, null, null));
            } else if (metaType.equals("ATTRIBUTES")) {
                return JdbcDatabase.toRowSet(dmd.getAttributes(null, null, null, null));
            } else {
                throw new HgException("无效的元数据类型");
            }
        } catch (SQLException ex) {
            throw new HgException(ex);
        }
    }

    /**
     * 设置是否为代理方式
     */
    public void setProxy(boolean b) {
        proxy = b;
        if (b) {
            // Turning proxy on closes and drops the connection cached for the null session;
            // entries for other sessions remain.
            Connection c = (Connection) connections.get(Connection2.sessionKey((Connection2) null, (String) null));
            if (c != null) {
                connections.remove(Connection2.sessionKey((Connection2) null, (String) null));
                try {
                    c.close();
                } catch (Exception ex) {
                    HgLogger.error(ex);
                }
            }
        }
    }

    /**
     * 返回是否为代理方式
     */
    public boolean getProxy() {
        return proxy;
    }

    /**
     * 获取表中的全部记录
     */
    public RowSet queryRows(Connection2 conn, String path) throws HgException {
        // For "com.hg" drivers, "db/a/b" becomes "//a/b", the text from the first "/" with another
        // "/" in front, and the query runs through the session under this database's name.
        if (isHgDriver()) {
            String tn = "/" + path.substring(path.indexOf("/"));
            return RowConverter.toRowSet(conn.execute(name + " select * from " + tn, (Query) null));
        } else {
            // For other drivers, "db/SCH/T" queries "SCH.T", while a schema segment of "[null]",
            // matched in any case, queries plain "T".
            String[] p = path.substring(path.indexOf("/") + 1).split("/");
            return RowConverter.toRowSet(conn.execute(
                    name + " select * from " + (p[0].toLowerCase().equals("[null]") ? p[1] : p[0] + "." + p[1]), (Query) null));
        }
    }

    /**
     * p holds the path segments and deep the index of this database's segment.
     */
    public Map listNodes(Connection2 conn, String[] p, int deep) throws HgException {
        // For "com.hg" drivers, the later segments are joined with "/" and "select * from
        // dir('a/b')" runs on the database named by p[deep] minus its first character; rows of
        // TYPE "DIR" become DirNode, others ItemNode built from NAME and FOR, keyed by name.
        if (isHgDriver()) {
            StringBuffer sb = new StringBuffer();
            for (int i = deep + 1; i < p.length; i++) {
                if (i > deep + 1) {
                    sb.append("/");
                }
                sb.append(p[i]);
            }
            RowSet rs = (RowSet) conn.execute(p[deep].substring(1) + " select * from dir('" + sb.toString() + "')", (Query) null);
            HashMap result = new HashMap();
            Row row;
            DirNode di;
            for (int i = 0; i < rs.size(); i++) {
                row = rs.get(i);
                if (row.getString("TYPE").equals("DIR")) {
                    di = new DirNode();
                    di.name = row.getString("NAME");
                    result.put(di.name, di);
                } else {
                    ItemNode df = new ItemNode(row.getString("NAME"), row.getString("FOR"));
                    result.put(df.itemName, df);
                }
            }
            return result;
        } else {
            HashMap result = new HashMap();
            DirNode di;
            // With no segment after the database, the schemas are listed; with exactly one, that
            // schema's tables; deeper paths give an empty map.
            if (deep == p.length - 1) {
                //SCHEMA级
                ResultSet rs = null;
                try {
                    DatabaseMetaData dmd = getConnection(conn).getMetaData();
                    try {
                        rs = dmd.getSchemas();
                        while (rs.next()) {
                            di = new DirNode();
                            di.name = rs.getString("TABLE_SCHEM");
                            result.put(di.name, di);
                        }
                    } catch (Exception ex) {
                        //普通DB没有SCHEMA
                        di = new DirNode();
                        di.name = "[null]";
                        result.put(di.name, di);
                    }
                } catch (Exception ex) {
                    throw new HgException(ex);
                } finally {
                    try {
                        rs.close();
                    } catch (Exception ex) {
                    }
                }
            } else if (deep == p.length - 2) {
                //TABLE级
                ResultSet rs = null;
                try {
                    // A "[null]" schema segment lifts the schema filter; table types are not
                    // restricted here, unlike loadTables.
                    rs = getConnection(conn).getMetaData().getTables(null, p[deep + 1].equals("[null]") ? null : p[deep + 1], null, null);
                    while (rs.next()) {
                        String tn = rs.getString("TABLE_NAME");
                        // The item's second value is the qualified name, e.g. "SCH.ORDERS", or
                        // just "ORDERS" under "[null]".
                        ItemNode df = new ItemNode(tn, (p[deep + 1].equals("[null]") ? "" : p[deep + 1] + ".") + tn);
                        result.put(df.itemName, df);
                    }
                } catch (Exception ex) {
                    throw new HgException(ex);
                } finally {
                    // Close failures are ignored, including when getTables never returned a result
                    // set.
                    try {
                        rs.close();
                    } catch (Exception ex) {
                    }
                }
            }
            return result;
        }
    }
}
