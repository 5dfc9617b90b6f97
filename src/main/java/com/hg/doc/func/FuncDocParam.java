package com.hg.doc.func;

import com.beldarex.doc.DocTemplate;
import com.beldarex.doc.DragData;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * DOC_PARAM(name [, default]), P(...): a parameter of the document (a value given to the template,
 * else the template's attribute of the name), else the default, else "".
 */
public class FuncDocParam extends DocFunction {
    public FuncDocParam() {
        super();
        minParam = 1;
        maxParam = 2;
        defParams.add(new ParamDefinition("NAME", Types.VARCHAR));
        defParams.add(new ParamDefinition("DEFAULT", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        DragData doc = DocTemplate.getContext(conn, blkExp);
        Object value = doc.attributes.get(MapUtil.findKey(doc.attributes, MapUtil.getString(input, "NAME")));
        if (value == null) {
            value = input.containsKey("DEFAULT") ? input.get("DEFAULT") : "";
        }
        return value;
    }
}
