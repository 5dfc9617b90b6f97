package com.hg.doc.func;

import com.beldarex.doc.DocTemplate;
import com.hg.sql.ParamDefinition;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * DOC_XSET(xpath, value), XS(...): sets the text of the node that the XPath selects in the XDATA
 * row being filled (else in the XDATA's root); a plain name that selects none adds that child. It
 * gives "".
 */
public class FuncDocXSet extends DocFunction {
    public FuncDocXSet() {
        super();
        minParam = 2;
        maxParam = 2;
        defParams.add(new ParamDefinition("XPATH", Types.VARCHAR));
        defParams.add(new ParamDefinition("VALUE", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        Element row = DocTemplate.getContext(conn, blkExp).xdataRow();
        if (row != null) {
            String xpath = MapUtil.getString(input, "XPATH");
            Node node = row.selectSingleNode(xpath);
            if (node == null) {
                node = row.addElement(xpath);
            }
            node.setText(MapUtil.getString(input, "VALUE"));
        }
        resDataType = Types.VARCHAR;
        return "";
    }
}
