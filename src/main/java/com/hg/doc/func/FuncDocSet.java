package com.hg.doc.func;

import com.beldarex.doc.DocTemplate;
import com.beldarex.doc.DragData;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * DOC_SET(name, value), S(...): sets a parameter of the document, which later ${name} and
 * DOC_PARAM read. It gives "", so "{%s('total', 5)%}" leaves nothing in the text.
 */
public class FuncDocSet extends DocFunction {
    public FuncDocSet() {
        super();
        minParam = 2;
        maxParam = 2;
        defParams.add(new ParamDefinition("NAME", Types.VARCHAR));
        defParams.add(new ParamDefinition("VALUE", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        DragData doc = DocTemplate.getContext(conn, blkExp);
        String name = MapUtil.getString(input, "NAME");
        doc.attributes.put(MapUtil.findKey(doc.attributes, name), MapUtil.getObject(input, "VALUE", ""));
        resDataType = Types.VARCHAR;
        return "";
    }
}
