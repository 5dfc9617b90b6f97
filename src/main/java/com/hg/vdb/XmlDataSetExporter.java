/*
 * Registers a new XML-backed table: exportTo turns each Field into an AttributeField, creates an
 * XmlDataSet named text with the file name text + ".XML", and reports the table to the context.
 */
package com.hg.vdb;

import com.hg.data.AttributeField;
import com.hg.data.Field;
import com.hg.sql.ExpressionContext;
import com.alvotec.util.HgException;

import java.util.ArrayList;

public class XmlDataSetExporter extends FileDataSource {

    public XmlDataSetExporter(String serverType, String serverKey, TableListener listener) {
        super(serverType, serverKey, listener);
        this.fileType = "XML";
    }

    /**
     * ctx must also implement TableListener, since it is cast to report the new table; otherwise
     * the call throws ClassCastException.
     */
    public void exportTo(ExpressionContext ctx, String text, ArrayList fields) throws HgException {
        ArrayList attrs = new ArrayList();
        for (int i = 0; i < fields.size(); i++) {
            Field field = (Field) fields.get(i);
            AttributeField attr = new AttributeField(field.name, field.type);
            attrs.add(attr);
        }
        XmlDataSet xml = new XmlDataSet(text, this, attrs);
        xml.fileName = new StringBuffer(String.valueOf(text)).append(".XML").toString();
        ( (TableListener) ctx).tableCreated(text, this, attrs);
    }
}
