/*
 * Implements a one-argument SQL function that turns an integer code into a one-character VARCHAR
 * string.
 */
package com.hg.sql.func;

import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncChr extends Function {
    public FuncChr() {
        super();
        minParam = 1;
        maxParam = 1;
        defParams.add(new ParamDefinition("ITEM", Types.BIGINT));
    }

    protected Object calculate(HashMap input) throws HgException {
        resDataType = Types.VARCHAR;

        // The int is cast to char, which keeps only its low 16 bits, so 65 yields "A".
        return String.valueOf( (char) RowConverter.toInt(input.get("ITEM")));
    }
}
