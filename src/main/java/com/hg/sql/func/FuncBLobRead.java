/*
 * Implements a SQL function that reads part of a binary large object. The id argument selects the
 * object, and the optional start and len arguments choose the span handed to BinaryFile.readAt.
 */
package com.hg.sql.func;

import com.hg.sql.BinaryFile;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncBLobRead extends Function {
    public FuncBLobRead() {
        super();
        minParam = 1;
        maxParam = 3;
        defParams.add(new ParamDefinition("id", Types.VARCHAR));
        defParams.add(new ParamDefinition("start", Types.BIGINT));
        defParams.add(new ParamDefinition("len", Types.BIGINT));
    }

    protected Object calculate(HashMap input) throws HgException {
        BinaryFile bf = new BinaryFile(MapUtil.getString(input, "id", ""));
        // Omitted arguments default to start 0 and len -1, and the result of readAt is returned
        // unchanged.
        return bf.readAt(MapUtil.getLong(input, "start", 0L),
                         MapUtil.getLong(input, "len", -1L));
    }
}
