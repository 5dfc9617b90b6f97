/*
 * Evaluates a CASE-style function over alternating condition and result arguments. F0 is a
 * condition text and F1 its result, F2 is the next condition, and so on, with an odd trailing
 * argument as the default. Each condition text becomes a Condition bound to the current block and
 * is tested against the current row. The first true condition picks its paired result and that
 * argument's result type.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.SqlExpression;
import com.hg.sql.SqlUtils;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncCase extends Function {
    public FuncCase() {
        super();
        minParam = 2;
    }

    protected Object calculate(HashMap input) throws HgException {
        // Get default value (last input is even)
        String result = "";
        Object defaultValue = null;

        ArrayList conditions = new ArrayList();
        // Build a condition from every even parameter
        int i = 0;

        int condTo = params.size();
        // An odd argument count means the last argument is the default; with five arguments, F4 is
        // the default and only F0..F3 form pairs.
        if (params.size() % 2 == 1) {
            // Get the default value
            resDataType = ( (SqlExpression) params.get(params.size() - 1)).typeCode;
            result = MapUtil.getString(input,
                                    (new StringBuffer("F")).append(params.size() -
                    1).
                                    toString(), "");
            condTo = params.size() - 1;
        }

        for (i = 0; i < condTo; i++, i++) {
            SqlExpression exp = (SqlExpression) params.get(i);
            // Only the first element of the array that SqlUtils.split returns for the condition
            // text is used to build the Condition.
            Condition condition = new Condition(blkExp,
                            SqlUtils.split(MapUtil.getString(input, "F" + String.valueOf(i), ""))[0]);
            conditions.add(condition);
        }
        // Evaluate conditions at the current block
        for (i = 0; i < conditions.size(); i++) {
            Condition cond = (Condition) conditions.get(i);
            // data holds a row set here; use the current row
            if(dataStyle == 2) {
                cond.currentRow = ( (RowSet) data).get(rowIndex);
            }
            else {
                cond.currentRow = data;
            }
            if (cond.evaluate(conn)) {
                // Condition i came from argument 2i, so its result sits at 2i+1; the second
                // condition, for example, returns F3.
                resDataType = ( (SqlExpression) params.get(i * 2 + 1)).typeCode;
                return MapUtil.getObject(input,
                                               "F" + String.valueOf(i * 2 + 1),
                                               (Object) "");
            }
        }
        // No condition matched, so the default is returned, or an empty string when there is no
        // default.
        return result;
    }
}
