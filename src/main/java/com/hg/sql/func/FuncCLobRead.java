/*
 * Implements a SQL function that reads from the character large object named by id. The optional
 * start and len arguments pass straight to CharFile.readAt.
 */
package com.hg.sql.func;

import com.hg.sql.CharFile;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLobRead extends Function {
    public FuncCLobRead() {
        super();
        minParam = 1;
        maxParam = 3;
        defParams.add(new ParamDefinition("id", Types.VARCHAR));
        defParams.add(new ParamDefinition("start", Types.BIGINT));
        defParams.add(new ParamDefinition("len", Types.BIGINT));
    }

    protected Object calculate(HashMap input) throws HgException {
        CharFile cf = new CharFile(MapUtil.getString(input, "id", ""));
        // Omitted arguments default to start 0 and len -1, and the result of readAt is returned as
        // it is.
        return cf.readAt(MapUtil.getLong(input, "start", 0L),
                         MapUtil.getLong(input, "len", -1L));
    }
}
