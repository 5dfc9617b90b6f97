package com.hg.doc.func;

import com.beldarex.doc.DocTemplate;
import com.beldarex.doc.DragData;
import com.beldarex.doc.GroupNode;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * DOC_QRY(rowset), Q(rowset): the rows of a named row set of the document (a GroupNode).
 * DOC_QRY(rowset, select list) runs the select list over them, as Q('emp', 'count(*)').
 */
public class FuncDocQry extends DocFunction {
    public FuncDocQry() {
        super();
        minParam = 1;
        maxParam = 2;
        defParams.add(new ParamDefinition("NAME", Types.VARCHAR));
        defParams.add(new ParamDefinition("SELECT", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        DragData doc = DocTemplate.getContext(conn, blkExp);
        RowSet rows = rowSet(conn, doc, MapUtil.getString(input, "NAME"));
        if (input.containsKey("SELECT")) {
            return DocTemplate.queryWithContext(doc, rows, MapUtil.getString(input, "SELECT"));
        }
        return rows;
    }

    /** The rows of the document's row set of the name, which matches without regard to case. */
    static RowSet rowSet(Connection2 conn, DragData doc, String name) throws HgException {
        GroupNode group = (GroupNode) doc.groups.get(MapUtil.findKey(doc.groups, name));
        if (group == null) {
            throw new HgException(LocaleSettings.getString("obj.2", name));
        }
        return group.getRowSet(conn);
    }
}
