/*
 * Implements a two-argument SQL function that asks the dictionary of the current connection's
 * database for the comment on an object of the given type and name.
 */
package com.hg.sql.func;

import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncComment extends Function {
    public FuncComment() {
        super();
        minParam = 2;
        maxParam = 2;
        defParams.add(new ParamDefinition("type", Types.VARCHAR));
        defParams.add(new ParamDefinition("name", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        // Both arguments are upper-cased before the lookup, so the caller's casing never reaches
        // getComment.
        String type = MapUtil.getString(input, "type", "").toUpperCase();
        String name = MapUtil.getString(input, "name", "").toUpperCase();
        return conn.database.dictionary.getComment(conn, type, name);
    }
}
