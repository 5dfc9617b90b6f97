package com.hg.sql.func;

import com.hg.sql.BinaryFile;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncBLobAppend extends Function {
    public FuncBLobAppend() {
        super();
        minParam = 2;
        maxParam = 3;
        defParams.add(new ParamDefinition("id", Types.VARCHAR));
        defParams.add(new ParamDefinition("value", Types.VARCHAR));
        defParams.add(new ParamDefinition("offset", Types.BIGINT));
    }

    /**
     * Writes the bytes of value ("-1,0,65", as blob_read gives them) into the binary LOB named by
     * id, at the 1-based offset; without one, or past the end, they are appended. The call reports
     * an empty VARCHAR.
     */
    protected Object calculate(HashMap input) throws HgException {
        BinaryFile bf = new BinaryFile(MapUtil.getString(input, "id", ""));
        bf.writeAt(MapUtil.getString(input, "value", ""),
                   MapUtil.getLong(input, "offset", -1L));
        resDataType = Types.VARCHAR;
        return "";
    }
}
