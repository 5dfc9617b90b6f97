/*
 * Params with a connection name and a command, written as a <request> document holding <conn>,
 * <cmd> and the <params> element, and parsed back from that same format by the text constructor.
 */
package com.alvotec.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Request with a connection name, a command and parameters.
 */
public class XmlRequest extends Params {
    /**
     * Name of Connection.
     */
    public String connName = "";
    /**
     * Command name.
     */
    public String command = "";

    /**
     * Constructor.
     */
    public XmlRequest() {

    }

    /**
     * Constructor.
     * @throws HgException
     */
    public XmlRequest(String text) throws HgException {
        try {
            Document doc = XmlUtil.parseText(text);
            Element root = doc.getRootElement();
            // A missing <conn> or <cmd> element throws NullPointerException here, not HgException.
            this.connName = root.element("conn").getText();
            this.command = root.element("cmd").getText();
            // fromXml() reparses the whole text and reads the <params> child of the root, so the
            // document is parsed twice.
            this.fromXml(text);
        }
        catch (DocumentException e) {
            throw new HgException("XML文本格式错误");
        }
    }

    public String toXmlString() throws HgException {
        Document doc = DocumentHelper.createDocument();
        Element root = DocumentHelper.createElement("request");
        doc.add(root);

        Element server = DocumentHelper.createElement("conn");
        server.setText(this.connName);
        root.add(server);
        
        Element command = DocumentHelper.createElement("cmd");
        command.setText(this.command);
        root.add(command);

        // Order inside <request> does not matter to parsing, which looks each element up by name.
        root.add(toXml());
        return doc.asXML();
    }
}
