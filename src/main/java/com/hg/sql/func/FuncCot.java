/*
 * Implements a one-argument SQL function that computes the cotangent as the reciprocal of
 * Math.tan, with the angle in radians.
 */
package com.hg.sql.func;

import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncCot extends Function {
    public FuncCot() {
        super();
        minParam = 1;
        maxParam = 1;
        defParams.add(new ParamDefinition("d", Types.DOUBLE));
    }

    protected Object calculate(HashMap input) throws HgException {
        // A missing argument defaults to 0.0.
        double d = MapUtil.getDouble(input, "d", 0.0D);
        resDataType = Types.DOUBLE;
        return new Double(1 / Math.tan(d));
    }
}
