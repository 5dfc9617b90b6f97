/*
 * Implements a one-argument SQL function that returns the cosine of its input as a DOUBLE, with
 * the angle taken in radians by Math.cos.
 */
package com.hg.sql.func;

import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncCos extends Function {
    public FuncCos() {
        super();
        minParam = 1;
        maxParam = 1;
        defParams.add(new ParamDefinition("ITEM", Types.DOUBLE));
    }

    protected Object calculate(HashMap input) throws HgException {
        resDataType = Types.DOUBLE;
        double input_ = 0f;
        // The ITEM argument is converted to a double before the call.
        input_ = RowConverter.toDouble(input.get("ITEM"));
        return new Double(Math.cos(input_));
    }
}
