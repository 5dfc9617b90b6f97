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
 * DOC_XVAL(xpath), XV(xpath): the text of the node that the XPath selects in the XDATA row being
 * filled (else in the XDATA's root); "" when it selects none.
 */
public class FuncDocXVal extends DocFunction {
    public FuncDocXVal() {
        super();
        minParam = 1;
        maxParam = 1;
        defParams.add(new ParamDefinition("XPATH", Types.VARCHAR));
    }

    protected Object calculate(HashMap input) throws HgException {
        Element row = DocTemplate.getContext(conn, blkExp).xdataRow();
        Node node = row == null ? null : row.selectSingleNode(MapUtil.getString(input, "XPATH"));
        resDataType = Types.VARCHAR;
        return node == null ? "" : node.getStringValue();
    }
}
