/*
 * Describes one column of a data set (name, SQL type code, set name, sequence and not-null flag)
 * and converts it to and from string-valued maps and RowSets. fromRowSet builds one FieldInfo per
 * row through the map constructor, and toRowSet builds rows through toMap2, so both directions use
 * the same F_ keys.
 */
package com.hg.vdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class FieldInfo {
    public String name = "";
    public int type = Types.VARCHAR;
    public String setName = "";
    public String sequence = "";
    public boolean notNull = false;

    public FieldInfo() {
    }

    public FieldInfo(HashMap args) {
        this.name = (String) args.get("F_NAME");
        // F_TYPE must hold a numeric string; Integer.parseInt throws NumberFormatException when it
        // is missing or not a number.
        this.type = Integer.parseInt( (String) args.get("F_TYPE"));
        this.setName = (String) args.get("F_SET_NAME");
        this.sequence = MapUtil.getString(args, "F_SEQUENCE", "");
        this.notNull = MapUtil.getBoolean(args, "F_NOTNULL", false);
    }

    public HashMap toMap2() {
        HashMap ret = new HashMap();
        ret.put("F_NAME", name);
        // Type and flag are written as text, for example VARCHAR as "12" and notNull as "true",
        // which is the form the map constructor parses back.
        ret.put("F_TYPE", String.valueOf(type));
        ret.put("F_SET_NAME", setName);
        ret.put("F_SEQUENCE", sequence);
        ret.put("F_NOTNULL", String.valueOf(notNull));
        return ret;
    }

    public static ArrayList fromRowSet(RowSet rows) throws HgException {
        ArrayList ret = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            FieldInfo info = new FieldInfo(rows.get(i).toMap());
            ret.add(info);
        }
        return ret;
    }

    public static RowSet toRowSet(ArrayList fields) throws HgException {
        ArrayList rowFields = new ArrayList();
        rowFields.add(new Field("F_NAME", Types.VARCHAR));
        rowFields.add(new Field("F_TYPE", Types.INTEGER));
        rowFields.add(new Field("F_SET_NAME", Types.VARCHAR));
        rowFields.add(new Field("F_SEQUENCE", Types.VARCHAR));
        // F_NOTNULL is a VARCHAR column because it holds the text "true" or "false".
        rowFields.add(new Field("F_NOTNULL", Types.VARCHAR));
        RowSet rows = new RowSet(rowFields);
        for (int i = 0; i < fields.size(); i++) {
            FieldInfo info = (FieldInfo) fields.get(i);
            rows.add(new Row(info.toMap2()));
        }
        return rows;
    }

}
