/*
 * Implements a two-argument SQL function that joins two strings end to end, treating a missing
 * argument as an empty string.
 */
package com.hg.sql.func;

import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncConcat extends Function {
    public FuncConcat() {
        super();
        minParam = 2;
        maxParam = 2;
        defParams.add(new ParamDefinition("str1", Types.VARCHAR));
        defParams.add(new ParamDefinition("str2", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        String s1 = MapUtil.getString(input, "str1", "");
        String s2 = MapUtil.getString(input, "str2", "");
        // For example, str1 "abc" and str2 "de" produce "abcde".
        return new StringBuffer(String.valueOf(s1)).append(s2).toString();
    }
}
