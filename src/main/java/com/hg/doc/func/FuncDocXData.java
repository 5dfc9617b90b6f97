package com.hg.doc.func;

import com.beldarex.doc.DocTemplate;
import com.beldarex.doc.DragData;
import com.hg.data.RowSet;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowSetUtil;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XDATA([xpath]): the document's XDATA as a row set, one row an element, whose attributes and
 * child elements are its fields: the elements that the XPath selects in the XDATA row being filled
 * (else in the root), or without one every row of the XDATA. No XDATA gives no rows.
 */
public class FuncDocXData extends DocFunction {
    public FuncDocXData() {
        super();
        minParam = 0;
        maxParam = 1;
        defParams.add(new ParamDefinition("XPATH", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        DragData doc = DocTemplate.getContext(conn, blkExp);
        if (doc.document == null) {
            return new RowSet();
        }
        List nodes = input.containsKey("XPATH") ? doc.xdataRow().selectNodes(MapUtil.getString(input, "XPATH"))
                : doc.document.getRootElement().elements();
        Element rows = DocumentHelper.createElement("xdata");
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof Element) {
                rows.add(((Element) nodes.get(i)).createCopy());
            }
        }
        return RowSetUtil.parseRowSet(rows.asXML());
    }
}
