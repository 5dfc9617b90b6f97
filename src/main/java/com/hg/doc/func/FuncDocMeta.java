package com.hg.doc.func;

import com.beldarex.doc.DocTemplate;
import com.beldarex.doc.DragData;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * DOC_META(key), M(key): information on the document: "page", "pages" and "heading" while a page
 * is drawn, "name" (the file name, else the title), else its attribute of the key (title, author,
 * createDate...), else "".
 */
public class FuncDocMeta extends DocFunction {
    public FuncDocMeta() {
        super();
        minParam = 1;
        maxParam = 1;
        defParams.add(new ParamDefinition("KEY", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        DragData doc = DocTemplate.getContext(conn, blkExp);
        String key = MapUtil.getString(input, "KEY");
        if (key.equalsIgnoreCase("page")) {
            return new Long(doc.page);
        } else if (key.equalsIgnoreCase("pages")) {
            return new Long(doc.pageCount);
        } else if (key.equalsIgnoreCase("heading")) {
            return doc.heading;
        } else if (key.equalsIgnoreCase("name")) {
            return doc.getName();
        }
        Object value = doc.attributes.get(MapUtil.findKey(doc.attributes, key));
        return value == null ? "" : value;
    }
}
