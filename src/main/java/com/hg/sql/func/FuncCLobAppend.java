/*
 * Implements a SQL function that writes the value string into the character large object named by
 * id at an optional offset. It returns an empty VARCHAR string.
 */
package com.hg.sql.func;

import com.hg.sql.CharFile;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLobAppend extends Function {
    public FuncCLobAppend() {
        super();
        minParam = 2;
        maxParam = 3;
        defParams.add(new ParamDefinition("id", Types.VARCHAR));
        defParams.add(new ParamDefinition("value", Types.BIGINT));
        defParams.add(new ParamDefinition("offset", Types.BIGINT));
    }

    protected Object calculate(HashMap input) throws HgException {
        CharFile cf = new CharFile(MapUtil.getString(input, "id", ""));
        // When offset is omitted, -1 is passed to writeAt; value is read as a string, and a
        // missing value becomes an empty string.
        cf.writeAt(MapUtil.getString(input, "value", ""),
                   MapUtil.getLong(input, "offset", -1L));
        resDataType = Types.VARCHAR;
        return "";
    }
}
