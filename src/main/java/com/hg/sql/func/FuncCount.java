/*
 * Implements an aggregate count as a BIGINT. When data holds a row set (dataStyle 2), it returns
 * that set's size; otherwise it returns 1 for the single row.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.alvotec.util.HgException;

import java.sql.Types;
import java.util.HashMap;

public class FuncCount extends AggregateFunction {
    protected Object calculate(HashMap input) throws HgException {
        resDataType = Types.BIGINT;
        if (dataStyle == 2) {
            return new Long( ( (RowSet) data).size());
        }
        else {
            return new Long(1);
        }
    }
}
