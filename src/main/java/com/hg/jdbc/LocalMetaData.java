/*
 * Answers JDBC metadata queries for an engine connection, partly from the live catalog and partly
 * with fixed capability values. The listing methods build an in-memory RowSet with rowSet and add,
 * pick schemas, tables and columns by LIKE patterns through matches and tables, and return the
 * rows wrapped in a RowSetResultSet. Only a LocalConnection exposes a catalog: catalog() throws
 * for any other connection, so every listing that reads it fails there. The remaining methods
 * either pass through to the connection (URL, user, read-only state, isolation) or return
 * constants.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Catalog;
import com.hg.sql.Database;
import com.hg.sql.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * What an engine connection offers, and the schemas, tables, columns and keys of a local
 * connection's catalog. The catalog of a connection over HTTP is not listed.
 */
public class LocalMetaData implements DatabaseMetaData {
	/**
	 * The connection this metadata describes: it supplies url, user and transaction settings, and,
	 * when it is a LocalConnection, the catalog.
	 */
	private BaseConnection connection;

	public LocalMetaData(BaseConnection c) {
		connection = c;
	}
	/**
	 * Every listing that reads schemas goes through here, so for a non-local connection getTables,
	 * getColumns, getPrimaryKeys and getSchemas throw, while getCatalogs, getTableTypes and
	 * getTypeInfo still answer because they never call it.
	 */
	private Catalog catalog() throws SQLException {
		if (connection instanceof LocalConnection) return ((LocalConnection)connection).session.database;
		throw new SQLException("方法未实现");
	}
	/** A row set of the columns "NAME,NAME#": # marks an INTEGER column, the rest are VARCHAR */
	private static RowSet rowSet(String columns) {
		// Fields are created in the order of the string, and that order is the column order that
		// each add array must follow.
		ArrayList fields = new ArrayList();
		String[] names = columns.split(",");
		for (int i = 0; i < names.length; i++) {
			// Example: "KEY_SEQ#" loses its last character and becomes an INTEGER field named
			// KEY_SEQ, while "PK_NAME" is kept as it is.
			if (names[i].endsWith("#")) fields.add(new Field(names[i].substring(0, names[i].length() - 1), Types.INTEGER));
			else fields.add(new Field(names[i]));
		}
		return new RowSet(fields);
	}
	/**
	 * Values are assigned by position, so values[0] fills the first column that rowSet defined,
	 * values[1] the second, and so on.
	 */
	private static Row add(RowSet rs, Object[] values) {
		Row r = rs.add();
		for (int i = 0; i < values.length; i++) r.set(i, values[i]);
		return r;
	}
	/** A LIKE pattern (% and _) matches the name, regardless of case; null matches all */
	private static boolean matches(String pattern, String name) {
		// A null pattern matches every name without building a regex, which is how an omitted
		// pattern argument lists everything.
		if (pattern == null) return true;
		StringBuffer re = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			// Both the pattern and the name are upper-cased, so the test ignores case. Every
			// character other than % and _ is quoted, so a '.' or '$' in a name matches only
			// itself. There is no escape character, so every % and _ acts as a wildcard.
			char c = Character.toUpperCase(pattern.charAt(i));
			if (c == '%') re.append(".*");
			else if (c == '_') re.append('.');
			else re.append(Pattern.quote(String.valueOf(c)));
		}
		// String.matches requires the whole name to match. Example: "EMP_%" becomes quoted E, M, P
		// followed by ".", ".*", which matches "emp1x" but not "xemp1".
		return name.toUpperCase().matches(re.toString());
	}
	/** The tables, or the views, of the matching schemas, by schema and name */
	private TreeMap tables(String schemaPattern, String tablePattern, boolean views) throws SQLException {
		// The TreeMap keys are the string schema + "." + name, so the results come out in that
		// string order, and a caller that gathers tables and views in separate calls never mixes
		// the two kinds.
		TreeMap result = new TreeMap();
		for (Iterator i = catalog().schemas.values().iterator(); i.hasNext();) {
			Database db = (Database)i.next();
			if (!matches(schemaPattern, db.name)) continue;
			// The views flag picks the schema's view map or its table map; the same pattern test
			// then applies to either.
			for (Iterator j = (views ? db.views : db.tables).values().iterator(); j.hasNext();) {
				Table t = (Table)j.next();
				if (matches(tablePattern, t.name)) result.put(db.name + "." + t.name, t);
			}
		}
		return result;
	}

	/**
	 * The catalog argument is not read, and TABLE_CAT is always null. All tables come before all
	 * views, and each group is sorted by schema.name.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
		RowSet rs = rowSet("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS");
		String[] kinds = {"TABLE", "VIEW"};
		for (int k = 0; k < kinds.length; k++) {
			boolean wanted = types == null;
			// A null types array wants both kinds; otherwise a kind is wanted when any entry
			// equals it, ignoring case. Example: {"view"} lists views only, and {"SYSTEM TABLE"}
			// lists nothing.
			for (int i = 0; types != null && i < types.length; i++) wanted |= kinds[k].equalsIgnoreCase(types[i]);
			if (!wanted) continue;
			for (Iterator i = tables(schemaPattern, tablePattern, k == 1).values().iterator(); i.hasNext();) {
				Table t = (Table)i.next();
				// The column values follow the order given to rowSet above: catalog, schema, name,
				// type, remarks.
				add(rs, new Object[] {null, t.schema.name, t.name, kinds[k], t.remarks});
			}
		}
		return new RowSetResultSet(rs);
	}
	/**
	 * Columns are listed for tables only (views=false). They follow the table's field order and
	 * are sorted across tables by schema.name.
	 */
	public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
		RowSet rs = rowSet("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE#,TYPE_NAME,COLUMN_SIZE#,DECIMAL_DIGITS#,NULLABLE#,REMARKS,ORDINAL_POSITION#,IS_NULLABLE");
		for (Iterator i = tables(schemaPattern, tablePattern, false).values().iterator(); i.hasNext();) {
			Table t = (Table)i.next();
			for (int j = 0; j < t.fields.size(); j++) {
				Field f = (Field)t.fields.get(j);
				if (!matches(columnPattern, f.name)) continue;
				// ORDINAL_POSITION is j + 1 over all of the table's fields, including those the
				// column pattern skips, so a filtered list keeps the true positions (for example 2
				// and 5). REMARKS is always "", and NULLABLE and IS_NULLABLE both come from
				// f.notnull.
				add(rs, new Object[] {null, t.schema.name, t.name, f.name, new Integer(f.type), ResultSetBase.typeName(f.type),
						new Integer(f.length), new Integer(f.decimal), new Integer(f.notnull ? columnNoNulls : columnNullable), "",
						new Integer(j + 1), f.notnull ? "NO" : "YES"});
			}
		}
		return new RowSetResultSet(rs);
	}
	/**
	 * The schema and table arguments go to tables() as LIKE patterns, so % and _ act as wildcards
	 * and null matches every table.
	 */
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		RowSet rs = rowSet("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ#,PK_NAME");
		for (Iterator i = tables(schema, table, false).values().iterator(); i.hasNext();) {
			Table t = (Table)i.next();
			// The length check matters because "".split(",") gives one empty string, which would
			// otherwise produce a key row with an empty column name.
			String[] keys = t.key.length() > 0 ? t.key.split(",") : new String[0];
			// Example: key "ID, DEPT" yields ID with KEY_SEQ 1 and DEPT with KEY_SEQ 2, each
			// trimmed and each carrying the table's keyName.
			for (int j = 0; j < keys.length; j++) add(rs, new Object[] {null, t.schema.name, t.name, keys[j].trim(), new Integer(j + 1), t.keyName});
		}
		return new RowSetResultSet(rs);
	}
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		RowSet rs = rowSet("TABLE_SCHEM,TABLE_CATALOG");
		// Copying the schema map into a TreeMap sorts the rows by schema name. The catalog
		// argument is not read, and TABLE_CATALOG is always null.
		TreeMap names = new TreeMap(catalog().schemas);
		for (Iterator i = names.keySet().iterator(); i.hasNext();) {
			String name = (String)i.next();
			if (matches(schemaPattern, name)) add(rs, new Object[] {name, null});
		}
		return new RowSetResultSet(rs);
	}
	/**
	 * Passing nulls makes matches accept every schema.
	 */
	public ResultSet getSchemas() throws SQLException {return getSchemas(null, null);}
	/**
	 * This answers with a single TABLE_CAT column and no rows, which agrees with the null
	 * TABLE_CAT in the other listings and the empty catalog term and separator.
	 */
	public ResultSet getCatalogs() throws SQLException {return new RowSetResultSet(rowSet("TABLE_CAT"));}
	public ResultSet getTableTypes() throws SQLException {
		RowSet rs = rowSet("TABLE_TYPE");
		// The two rows name the same kinds, in the same order, that getTables emits and accepts in
		// its types filter.
		add(rs, new Object[] {"TABLE"});
		add(rs, new Object[] {"VIEW"});
		return new RowSetResultSet(rs);
	}
	/** The types a column definition takes: those of java.sql.Types */
	public ResultSet getTypeInfo() throws SQLException {
		// Gives one row per JDBCType constant, in the enum's order. PRECISION is 0 for every type,
		// and every type is reported as nullable and searchable.
		RowSet rs = rowSet("TYPE_NAME,DATA_TYPE#,PRECISION#,NULLABLE#,SEARCHABLE#");
		JDBCType[] types = JDBCType.values();
		for (int i = 0; i < types.length; i++) {
			add(rs, new Object[] {types[i].getName(), types[i].getVendorTypeNumber(), new Integer(0), new Integer(typeNullable), new Integer(typeSearchable)});
		}
		return new RowSetResultSet(rs);
	}
	/**
	 * Each listing from here through getVersionColumns throws an SQLException on every call
	 * instead of returning an empty result, so a caller that browses keys, indexes, procedures or
	 * privileges must be ready to catch it.
	 */
	public ResultSet getAttributes(String catalog, String schemaPattern, String typePattern, String attributePattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getClientInfoProperties() throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnPattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionPattern, String columnPattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionPattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tablePattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typePattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getUDTs(String catalog, String schemaPattern, String typePattern, int[] types) throws SQLException {throw new SQLException("方法未实现");}
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {throw new SQLException("方法未实现");}

	public Connection getConnection() throws SQLException {return connection;}
	public String getURL() throws SQLException {return connection.url;}
	public String getUserName() throws SQLException {return connection.user;}
	/**
	 * The connection is asked at each call, so these answers follow its current state rather than
	 * a value fixed when this object was built.
	 */
	public boolean isReadOnly() throws SQLException {return connection.isReadOnly();}
	public int getDefaultTransactionIsolation() throws SQLException {return connection.getTransactionIsolation();}
	/**
	 * Only the isolation level that the connection reports at call time counts as supported.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {return level == connection.getTransactionIsolation();}
	/**
	 * Forward-only and scroll-insensitive are the only result set types accepted, and only
	 * read-only concurrency with them.
	 */
	public boolean supportsResultSetType(int type) throws SQLException {return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;}
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;}
	/**
	 * Only CLOSE_CURSORS_AT_COMMIT, the value getResultSetHoldability returns, counts as
	 * supported.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {return holdability == getResultSetHoldability();}
	public int getResultSetHoldability() throws SQLException {return ResultSet.CLOSE_CURSORS_AT_COMMIT;}
	public RowIdLifetime getRowIdLifetime() throws SQLException {return RowIdLifetime.ROWID_UNSUPPORTED;}
	public String getDatabaseProductName() throws SQLException {return "hg";}
	public String getDatabaseProductVersion() throws SQLException {return "1.0";}
	public int getDatabaseMajorVersion() throws SQLException {return 1;}
	public int getDatabaseMinorVersion() throws SQLException {return 0;}
	public String getDriverName() throws SQLException {return "hg";}
	public String getDriverVersion() throws SQLException {return "1.0";}
	public int getDriverMajorVersion() {return 1;}
	public int getDriverMinorVersion() {return 0;}
	/**
	 * The reported JDBC level is 4.2.
	 */
	public int getJDBCMajorVersion() throws SQLException {return 4;}
	public int getJDBCMinorVersion() throws SQLException {return 2;}
	public int getSQLStateType() throws SQLException {return sqlStateSQL;}
	/**
	 * The empty catalog separator and term match the catalog-less listings above.
	 */
	public String getCatalogSeparator() throws SQLException {return "";}
	public String getCatalogTerm() throws SQLException {return "";}
	public String getSchemaTerm() throws SQLException {return "schema";}
	public String getProcedureTerm() throws SQLException {return "procedure";}
	/**
	 * Under JDBC, a single space here means quoting identifiers is not supported.
	 */
	public String getIdentifierQuoteString() throws SQLException {return " ";}
	public String getExtraNameCharacters() throws SQLException {return "";}
	/**
	 * The empty escape matches matches(), which has no escape for % or _.
	 */
	public String getSearchStringEscape() throws SQLException {return "";}
	public String getSQLKeywords() throws SQLException {return "";}
	/**
	 * Under JDBC these lists are comma-separated names.
	 */
	public String getNumericFunctions() throws SQLException {return "CEIL,COS,COT";}
	public String getStringFunctions() throws SQLException {return "CHR,CONCAT";}
	public String getSystemFunctions() throws SQLException {return "CONNID";}
	public String getTimeDateFunctions() throws SQLException {return "";}
	/** 0: no limit */
	public int getMaxBinaryLiteralLength() throws SQLException {return 0;}
	/**
	 * Each of the limits from here through getMaxUserNameLength is also 0.
	 */
	public int getMaxCatalogNameLength() throws SQLException {return 0;}
	public int getMaxCharLiteralLength() throws SQLException {return 0;}
	public int getMaxColumnNameLength() throws SQLException {return 0;}
	public int getMaxColumnsInGroupBy() throws SQLException {return 0;}
	public int getMaxColumnsInIndex() throws SQLException {return 0;}
	public int getMaxColumnsInOrderBy() throws SQLException {return 0;}
	public int getMaxColumnsInSelect() throws SQLException {return 0;}
	public int getMaxColumnsInTable() throws SQLException {return 0;}
	public int getMaxConnections() throws SQLException {return 0;}
	public int getMaxCursorNameLength() throws SQLException {return 0;}
	public int getMaxIndexLength() throws SQLException {return 0;}
	public int getMaxProcedureNameLength() throws SQLException {return 0;}
	public int getMaxRowSize() throws SQLException {return 0;}
	public int getMaxSchemaNameLength() throws SQLException {return 0;}
	public int getMaxStatementLength() throws SQLException {return 0;}
	public int getMaxStatements() throws SQLException {return 0;}
	public int getMaxTableNameLength() throws SQLException {return 0;}
	public int getMaxTablesInSelect() throws SQLException {return 0;}
	public int getMaxUserNameLength() throws SQLException {return 0;}
	/**
	 * Unless noted, the capability flags that follow are plain constants and do not look at the
	 * connection or the catalog.
	 */
	public boolean allProceduresAreCallable() throws SQLException {return false;}
	public boolean allTablesAreSelectable() throws SQLException {return false;}
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {return false;}
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {return false;}
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {return false;}
	public boolean deletesAreDetected(int type) throws SQLException {return false;}
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {return false;}
	public boolean generatedKeyAlwaysReturned() throws SQLException {return false;}
	public boolean insertsAreDetected(int type) throws SQLException {return false;}
	public boolean isCatalogAtStart() throws SQLException {return false;}
	public boolean locatorsUpdateCopy() throws SQLException {return false;}
	public boolean nullPlusNonNullIsNull() throws SQLException {return false;}
	public boolean nullsAreSortedAtEnd() throws SQLException {return false;}
	public boolean nullsAreSortedAtStart() throws SQLException {return false;}
	public boolean nullsAreSortedHigh() throws SQLException {return false;}
	public boolean nullsAreSortedLow() throws SQLException {return false;}
	public boolean othersDeletesAreVisible(int type) throws SQLException {return false;}
	public boolean othersInsertsAreVisible(int type) throws SQLException {return false;}
	public boolean othersUpdatesAreVisible(int type) throws SQLException {return false;}
	public boolean ownDeletesAreVisible(int type) throws SQLException {return false;}
	public boolean ownInsertsAreVisible(int type) throws SQLException {return false;}
	public boolean ownUpdatesAreVisible(int type) throws SQLException {return false;}
	public boolean storesLowerCaseIdentifiers() throws SQLException {return false;}
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {return false;}
	public boolean storesMixedCaseIdentifiers() throws SQLException {return false;}
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {return false;}
	/**
	 * This is the only stores* flag that answers true; matches() also compares names in upper
	 * case.
	 */
	public boolean storesUpperCaseIdentifiers() throws SQLException {return true;}
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {return false;}
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {return false;}
	public boolean supportsANSI92FullSQL() throws SQLException {return false;}
	public boolean supportsANSI92IntermediateSQL() throws SQLException {return false;}
	/**
	 * Adding and dropping columns through ALTER TABLE are reported as supported.
	 */
	public boolean supportsAlterTableWithAddColumn() throws SQLException {return true;}
	public boolean supportsAlterTableWithDropColumn() throws SQLException {return true;}
	public boolean supportsBatchUpdates() throws SQLException {return true;}
	public boolean supportsCatalogsInDataManipulation() throws SQLException {return false;}
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {return false;}
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {return false;}
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {return false;}
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {return false;}
	public boolean supportsColumnAliasing() throws SQLException {return true;}
	public boolean supportsConvert() throws SQLException {return false;}
	public boolean supportsConvert(int fromType, int toType) throws SQLException {return false;}
	public boolean supportsCoreSQLGrammar() throws SQLException {return false;}
	public boolean supportsCorrelatedSubqueries() throws SQLException {return false;}
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {return false;}
	/**
	 * Transactions are reported for data manipulation only; the combined DDL and DML flag above is
	 * false.
	 */
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {return true;}
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {return false;}
	public boolean supportsExpressionsInOrderBy() throws SQLException {return false;}
	public boolean supportsExtendedSQLGrammar() throws SQLException {return false;}
	public boolean supportsFullOuterJoins() throws SQLException {return false;}
	public boolean supportsGetGeneratedKeys() throws SQLException {return false;}
	public boolean supportsGroupBy() throws SQLException {return true;}
	public boolean supportsGroupByBeyondSelect() throws SQLException {return false;}
	public boolean supportsGroupByUnrelated() throws SQLException {return false;}
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {return false;}
	public boolean supportsLikeEscapeClause() throws SQLException {return false;}
	public boolean supportsLimitedOuterJoins() throws SQLException {return false;}
	/**
	 * Of the three grammar levels, only the minimum one is claimed.
	 */
	public boolean supportsMinimumSQLGrammar() throws SQLException {return true;}
	public boolean supportsMixedCaseIdentifiers() throws SQLException {return false;}
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {return false;}
	public boolean supportsMultipleOpenResults() throws SQLException {return false;}
	public boolean supportsMultipleResultSets() throws SQLException {return false;}
	public boolean supportsMultipleTransactions() throws SQLException {return true;}
	public boolean supportsNamedParameters() throws SQLException {return false;}
	public boolean supportsNonNullableColumns() throws SQLException {return true;}
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {return false;}
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {return false;}
	/**
	 * Statements are reported to stay open across commit and rollback, but cursors are not, which
	 * agrees with CLOSE_CURSORS_AT_COMMIT.
	 */
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {return true;}
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {return true;}
	public boolean supportsOrderByUnrelated() throws SQLException {return true;}
	public boolean supportsOuterJoins() throws SQLException {return false;}
	public boolean supportsPositionedDelete() throws SQLException {return false;}
	public boolean supportsPositionedUpdate() throws SQLException {return false;}
	public boolean supportsSavepoints() throws SQLException {return false;}
	/**
	 * Schema names are accepted in data manipulation, index and table definitions, and privileges,
	 * but not in procedure calls.
	 */
	public boolean supportsSchemasInDataManipulation() throws SQLException {return true;}
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {return true;}
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {return true;}
	public boolean supportsSchemasInProcedureCalls() throws SQLException {return false;}
	public boolean supportsSchemasInTableDefinitions() throws SQLException {return true;}
	public boolean supportsSelectForUpdate() throws SQLException {return false;}
	public boolean supportsStatementPooling() throws SQLException {return false;}
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {return false;}
	public boolean supportsStoredProcedures() throws SQLException {return false;}
	public boolean supportsSubqueriesInComparisons() throws SQLException {return false;}
	public boolean supportsSubqueriesInExists() throws SQLException {return false;}
	/**
	 * Among subqueries, only those in IN are reported as supported.
	 */
	public boolean supportsSubqueriesInIns() throws SQLException {return true;}
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {return false;}
	public boolean supportsTableCorrelationNames() throws SQLException {return true;}
	public boolean supportsTransactions() throws SQLException {return true;}
	/**
	 * UNION is reported as supported, UNION ALL is not.
	 */
	public boolean supportsUnion() throws SQLException {return true;}
	public boolean supportsUnionAll() throws SQLException {return false;}
	public boolean updatesAreDetected(int type) throws SQLException {return false;}
	public boolean usesLocalFilePerTable() throws SQLException {return false;}
	public boolean usesLocalFiles() throws SQLException {return false;}
	/**
	 * Only this object itself can be unwrapped. Any interface it does not implement raises an
	 * SQLException whose message contains the interface name.
	 */
	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this)) return this;
		throw new SQLException("不是" + iface.getName());
	}
	/**
	 * This uses the same isInstance test as unwrap, so true here means unwrap will succeed.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {return iface.isInstance(this);}
}
