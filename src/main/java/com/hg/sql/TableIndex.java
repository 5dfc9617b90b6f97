/*
 * Holds an index's name, table and ordered filter expressions, tells whether a key list begins
 * with values equal to those filters, and answers queries through a HierarchyBuilder kept per
 * statement string.
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 索引
 */
public class TableIndex {
    public String name;
    public ArrayList filters = new ArrayList();
    /**
     * Maps statement text to its HierarchyBuilder, created on the first query and reused
     * afterwards.
     */
    public HashMap cache = new HashMap();
    public Table table;
    public String tableName;
    public String schema;

    public TableIndex() {
    }
    
    public TableIndex(String name, Table table, ArrayList filters) {
        this.name = name;
        this.table = table;
        this.filters = filters;
        // Types are inferred against a row of the table's defaults; a filter whose inference
        // throws is passed over and the rest continue.
        Row row = new Row(table.defaults);
        for (int i = 0; i < this.filters.size(); i++) {
            try {
                SqlExpression exp = (SqlExpression) this.filters.get(i);
                exp.inferType(row);
            } catch (HgException ex) {
            }
        }
    }

    public boolean matches(ArrayList keys) {
        // Keys may outnumber filters, and only the first filters.size() keys are compared, so two
        // filters match keys [a, b, c] when they equal a and b.
        if (filters.size() > keys.size()) return false;
        for (int i = 0; i < filters.size(); i++) {
            SqlExpression exp = (SqlExpression) filters.get(i);
            Key key = (Key) keys.get(i);
            if (!exp.equals(key.value)) return false;
        }
        return true;
    }

    public RowSet query(Connection2 conn, String stmt, ArrayList columns,
                        String having,
                        Condition join, ArrayList value) throws HgException {
        HierarchyBuilder hb = (HierarchyBuilder) cache.get(stmt);
        if (hb == null) {
            hb = new HierarchyBuilder(this);
            cache.put(stmt, hb);
        }
        return hb.select(conn, value, columns, having, join);
    }
}
