/*
 * Implements a two-argument SQL function that cuts the character large object named by id to the
 * given length and returns an empty VARCHAR string.
 */
package com.hg.sql.func;

import com.hg.sql.CharFile;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLobTruncate extends Function {
    public FuncCLobTruncate() {
        super();
        minParam = 2;
        maxParam = 2;
        defParams.add(new ParamDefinition("id", Types.VARCHAR));
        defParams.add(new ParamDefinition("length", Types.BIGINT));
    }

    protected Object calculate(HashMap input) throws HgException {
        CharFile cf = new CharFile(MapUtil.getString(input, "id", ""));
        cf.truncate(MapUtil.getLong(input, "length", -1L));
        // The result type is set to VARCHAR because only an empty string comes back after
        // truncating.
        resDataType = Types.VARCHAR;
        return "";
    }
}
