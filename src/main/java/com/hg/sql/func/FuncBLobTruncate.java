/*
 * Implements a two-argument SQL function that cuts the binary large object named by id to the
 * given length and returns an empty VARCHAR string.
 */
package com.hg.sql.func;

import com.hg.sql.BinaryFile;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncBLobTruncate extends Function {
    public FuncBLobTruncate() {
        super();
        minParam = 2;
        maxParam = 2;
        defParams.add(new ParamDefinition("id", Types.VARCHAR));
        defParams.add(new ParamDefinition("length", Types.BIGINT));
    }

    protected Object calculate(HashMap input) throws HgException {
        BinaryFile bf = new BinaryFile(MapUtil.getString(input, "id", ""));
        bf.truncate(MapUtil.getLong(input, "length", -1L));
        // The result type is set to VARCHAR because the function yields only an empty string after
        // truncating.
        resDataType = Types.VARCHAR;
        return "";
    }
}
