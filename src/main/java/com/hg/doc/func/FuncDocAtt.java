package com.hg.doc.func;

import com.beldarex.doc.DocElement;
import com.beldarex.doc.DocTemplate;
import com.beldarex.doc.DragData;
import com.beldarex.doc.Element2;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * DOC_ATT(element, attribute), A(...): an attribute of a named element of the document, evaluated
 * once the element is expanded; a loop also gives its pass (i) and its count (n). "" for an
 * attribute that the element doesn't have.
 */
public class FuncDocAtt extends DocFunction {
    public FuncDocAtt() {
        super();
        minParam = 2;
        maxParam = 2;
        defParams.add(new ParamDefinition("NAME", Types.VARCHAR));
        defParams.add(new ParamDefinition("ATT", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        DragData doc = DocTemplate.getContext(conn, blkExp);
        String name = MapUtil.getString(input, "NAME");
        String att = MapUtil.getString(input, "ATT");
        ArrayList all = new ArrayList(doc.figures);
        all.addAll(doc.blocks);
        all.add(doc.back);
        all.add(doc.front);
        Element2 el = null;
        for (int i = 0; el == null && i < all.size(); i++) {
            el = ((Element2) all.get(i)).findByName(name);
        }
        if (el == null) {
            throw new HgException(LocaleSettings.getString("obj.2", name));
        }
        Object value = el instanceof DocElement ? ((DocElement) el).getVariable(conn, att) : null;
        if (value == null) {
            HashMap atts = el.getAttributes();
            value = atts.get(MapUtil.findKey(atts, att));
        }
        return value == null ? "" : value;
    }
}
