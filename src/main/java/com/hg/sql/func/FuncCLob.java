/*
 * Implements a SQL function that creates a character large object under a fresh id from LobStore,
 * optionally writes an initial string into it, and returns its lobId.
 */
package com.hg.sql.func;

import com.hg.sql.CharFile;
import com.hg.sql.ParamDefinition;
import com.hg.sql.LobStore;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLob extends Function {
    public FuncCLob() {
        super();
        minParam = 0;
        maxParam = 1;
        defParams.add(new ParamDefinition("value", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        CharFile cf = new CharFile(LobStore.newId());
        String value = MapUtil.getString(input, "value", "");
        // An empty or missing value skips the append and leaves the new object empty.
        if (value.length() > 0) {
            cf.appendFile(value);
        }
        return cf.lobId;
    }
}
