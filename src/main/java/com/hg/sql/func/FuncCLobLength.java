/*
 * Implements a one-argument SQL function that returns the length of the character large object
 * named by id as a Long.
 */
package com.hg.sql.func;

import com.hg.sql.CharFile;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLobLength extends Function {
    public FuncCLobLength() {
        super();
        minParam = 1;
        maxParam = 1;
        defParams.add(new ParamDefinition("id", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        // A missing id is read as an empty string.
        CharFile cf = new CharFile(MapUtil.getString(input, "id", ""));
        return new Long(cf.length());
    }
}
