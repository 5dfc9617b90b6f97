package com.hg.doc.func;

import com.beldarex.doc.DocTemplate;
import com.beldarex.doc.DragData;
import com.hg.data.RowSet;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * DOC_VAL(name), V(name): a variable of the document, as ${name} reads it (a parameter, a value of
 * the XDATA row or of a loop). DOC_VAL(rowset, field [, row]): a field of a named row set in the
 * row given, else in the row of the loop being filled (its pass), else in the first; "" past the
 * last row.
 */
public class FuncDocVal extends DocFunction {
    public FuncDocVal() {
        super();
        minParam = 1;
        maxParam = 3;
        defParams.add(new ParamDefinition("NAME", Types.VARCHAR));
        defParams.add(new ParamDefinition("FIELD", Types.VARCHAR));
        defParams.add(new ParamDefinition("ROW", Types.BIGINT));
    }

    protected Object calculate(HashMap input) throws HgException {
        DragData doc = DocTemplate.getContext(conn, blkExp);
        String name = MapUtil.getString(input, "NAME");
        Object value;
        if (!input.containsKey("FIELD")) {
            value = doc.findVariable(name);
        } else {
            RowSet rows = FuncDocQry.rowSet(conn, doc, name);
            int row = input.containsKey("ROW") ? RowConverter.toInt(input.get("ROW"))
                    : doc.currentRow != null ? doc.currentRow.rowno : 1;
            value = row < 1 || row > rows.size() ? null : rows.get(row - 1).get(MapUtil.getString(input, "FIELD"));
        }
        return value == null ? "" : value;
    }
}
