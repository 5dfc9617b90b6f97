/*
 * Implements a SQL function with no arguments that returns the current connection's id as a
 * VARCHAR value.
 */
package com.hg.sql.func;

import com.alvotec.util.HgException;

import java.sql.Types;
import java.util.HashMap;

public class FuncConnId extends Function {
    public FuncConnId() {
        super();
        maxParam = 0;
    }

    protected Object calculate(HashMap input) throws HgException {
        resDataType = Types.VARCHAR;

        return conn.id;
    }
}
