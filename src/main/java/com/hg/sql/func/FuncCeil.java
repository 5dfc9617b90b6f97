/*
 * Implements a one-argument SQL function that rounds a numeric value up to a whole number and
 * returns it as a BIGINT Long.
 */
package com.hg.sql.func;

import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncCeil extends Function {
    public FuncCeil() {
        super();
        minParam = 1;
        maxParam = 1;
        defParams.add(new ParamDefinition("ITEM", Types.DOUBLE));
    }

    protected Object calculate(HashMap input) throws HgException {
        resDataType = Types.BIGINT;
        double input_ = 0f;
        input_ = RowConverter.toDouble(input.get("ITEM"));

        // Math.ceil is applied and the result cast to long, so 2.1 becomes 3 and -2.1 becomes -2.
        return new Long((long)Math.ceil(input_));
    }
}
