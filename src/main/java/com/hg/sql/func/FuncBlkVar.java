/*
 * Reads and writes a named block variable, looked up through blkExp, by position or by field name.
 * calculate indexes into the variable's current value to read it. setVar first evaluates each
 * parameter expression on a connection and then stores a new value at the addressed spot. Both
 * treat P1 and P2 as 1-based positions when they are Long values and as field names otherwise: a
 * RowSet takes a row in P1 and an optional field in P2, a Row takes one field, and a TypedList can
 * only be read, by one position.
 */
package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.TypedList;
import com.hg.sql.Connection2;
import com.hg.sql.ParamDefinition;
import com.hg.sql.SqlExpression;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncBlkVar extends Function {
    public FuncBlkVar(String name) {
        super();
        // The name given here is the block variable looked up on each call, and it is also shown
        // in error messages.
        this.name = name;
        maxParam = 1;
        maxParam = 2;
        defParams.add(new ParamDefinition("P1", Types.VARCHAR));
        defParams.add(new ParamDefinition("P2", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        // For example, with a RowSet of 3 rows, P1 = 2 and P2 = 1 return field 0 of row 1, while
        // P1 = 5 returns an empty string because the index 4 falls outside 0..2.
        Object value = blkExp.getVariable(name);

        if (value != null) {
            if (value instanceof RowSet) {
                RowSet rs = (RowSet)value;

                Object p1 = input.get("P1");
                Object p2 = input.get("P2");
                if (p1 == null) {
                    throw new HgException(LocaleSettings.getString(
                            "blkvar.1"));
                }
                // P1 is converted to an int and shifted to a 0-based row index; an out-of-range
                // row falls through to the empty-string result.
                int i1 = RowConverter.toInt(p1) - 1;
                if (i1 >= 0 && i1 < rs.size()) {
                    Row row = ((RowSet)value).get(i1);

                    if (p2 == null) {
                        return row;
                    }
                    else if (!(p2 instanceof Long)) {
                        // A non-Long P2 is used as a field name, so a number passed as text
                        // selects by name rather than by position.
                        return row.get(RowConverter.toText(p2));
                    }
                    else {
                        int i = ((Long)p2).intValue() - 1;
                        if (i >= 0 && i < row.fieldSize()) {
                            return row.get(i);
                        }
                    }
                }
                return "";
            }
            else if (value instanceof Row) {
                // A Row accepts exactly one argument; any other count raises blkvar.2.
                if (input.size() == 1) {
                    Object p1 = input.get("P1");
                    if (p1 == null) {
                        throw new HgException(LocaleSettings.getString(
                                "blkvar.1"));
                    }
                    else if (!(p1 instanceof Long)) {
                        return ( (Row) value).get(RowConverter.toText(p1));
                    }
                    else {
                        int i2 = ((Long)p1).intValue() - 1;
                        if (i2 >= 0 && i2 < ( (Row) value).fieldSize()) {
                            return ( (Row) value).get(i2);
                        }
                        return "";
                    }
                }
                else {
                    throw new HgException(LocaleSettings.getString("blkvar.2",
                            new String[] {name}));
                }
            }
            else if (value instanceof TypedList) {
                if (input.size() == 1) {
                    Object p1 = input.get("P1");
                    Object result;
                    if (p1 == null) {
                        throw new HgException(LocaleSettings.getString(
                                "blkvar.1"));
                    }
                    else if ( (p1 instanceof Long) && ( (Long) p1).intValue() >= 1 &&
                             ( (Long) p1).intValue() <= ( (TypedList) value).size()) {
                        // Only a Long in 1..size selects an element; text or an out-of-range
                        // position yields an empty string rather than an error.
                        result = ( (TypedList) value).get( ( (Long) p1).intValue() - 1);
                    }
                    else {
                        result = "";
                    }
                    return result;
                }
                else {
                    throw new HgException(LocaleSettings.getString("blkvar.3",
                            new String[] {name}));
                }
            }
            else {
                // A value of any other type cannot be indexed.
                throw new HgException(LocaleSettings.getString("blkvar.4",
                        new String[] {name}));
            }
        }
        else {
            // A variable that is undefined, or that holds null, is reported with blkvar.5.
            throw new HgException(LocaleSettings.getString("blkvar.5",
                    new String[] {name}));
        }
    }

    /**
     * Sets a block variable
     * @param conn connection used to evaluate the index parameters
     * @param newValue value to store
     * @throws HgException
     */
    public void setVar(Connection2 conn, Object newValue) throws
            HgException {
        Object value = blkExp.getVariable(name);
        if (value != null) {
            // Evaluate the index parameters
            HashMap aInput = new HashMap();
            // Each parameter expression is executed first and its cachedValue is then stored under
            // P1, P2 and so on, so execute must run before the value is read.
            for (int i = 0; i < params.size(); i++) {
                SqlExpression param = (SqlExpression) params.get(i);
                param.execute(conn);
                aInput.put(new StringBuffer("P").append(i + 1).toString(),
                        param.cachedValue);
            }

            if (value instanceof RowSet) {
                Object p1 = aInput.get("P1");
                Object p2 = aInput.get("P2");

                // If there is P1 but no p2 then the while row will be replaced
                if (p1 == null) {
                    throw new HgException(LocaleSettings.getString(
                            "blkvar.1"));
                }
                // P1 is a 1-based row number here as well, so P1 = 1 addresses the first row.
                Row row = ( (RowSet) value).get(RowConverter.toInt(p1) - 1);
                if (p2 != null) {
                    // A Long P2 sets a field by 1-based position, so P2 = 3 writes field index 2;
                    // any other P2 sets the field by name.
                    if (p2 instanceof Long) {
                        row.set(((Long)p2).intValue() - 1, newValue);
                    }
                    else {
                        row.set(RowConverter.toText(p2), newValue);
                    }
                }
                else {
                    // No P2: replace the whole row
                    if (newValue instanceof Row) {
                        ( (RowSet) value).set(RowConverter.toInt(p1) - 1,
                                              (Row) newValue);
                    }
                    else {
                        throw new HgException(LocaleSettings.getString(
                                "blkvar.6"));
                    }
                }
            }
            else if (value instanceof Row) {
                // As in calculate, a Row target takes exactly one index parameter.
                if (aInput.size() == 1) {
                    Object p1 = aInput.get("P1");
                    if (p1 == null) {
                        throw new HgException(LocaleSettings.getString(
                                "blkvar.1"));
                    }
                    if (p1 instanceof Long) {
                        ( (Row) value).set(((Long)p1).intValue() - 1, newValue);
                    }
                    else {
                        ( (Row) value).set(RowConverter.toText(p1), newValue);
                    }
                }
                else {
                    throw new HgException(LocaleSettings.getString("blkvar.2",
                            new String[] {name}));
                }
            }
            else {
                // TypedList values can be read through calculate but not assigned here, so they
                // fail here along with every other type.
                throw new HgException(LocaleSettings.getString("blkvar.7",
                        new String[] {name}));
            }
        }
        else {
            throw new HgException(LocaleSettings.getString("blkvar.5",
                    new String[] {name}));
        }
    }
}
