package com.hg.doc.func;

import com.beldarex.doc.DocPageContext;
import com.beldarex.doc.DocSession;
import com.hg.sql.func.FuncBlkVar;
import com.hg.sql.func.Function;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.util.ArrayList;

/**
 * The base of the DOC_* functions, which read and set the values of the document being filled
 * (DocTemplate.getContext). DocTemplate registers them under short names too (V, A, P...), so a
 * variable of the block that has the function's name is still read as the variable (FuncBlkVar);
 * outside a document the function is unknown.
 */
abstract class DocFunction extends Function {
    public Object call(ArrayList values) throws HgException {
        if (blkExp != null && blkExp.getVariable(name) != null) {
            FuncBlkVar variable = new FuncBlkVar(name);
            variable.conn = conn;
            variable.blkExp = blkExp;
            variable.params = params;
            variable.data = data;
            Object value = variable.call(values);
            resDataType = variable.resDataType;
            return value;
        }
        if (conn != null ? DocSession.getSession(conn) == null : !(blkExp instanceof DocPageContext)) {
            throw new HgException(LocaleSettings.getString("func.1", name));
        }
        return super.call(values);
    }
}
