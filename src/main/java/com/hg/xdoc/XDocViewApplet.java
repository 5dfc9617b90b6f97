/*
 * Viewer applet: init sets the look and feel, creates one XDocViewer, opens the document from the
 * url parameter in the given format, and then notifies the page.
 */
package com.hg.xdoc;

import com.beldarex.doc.DocExporter;
import com.beldarex.doc.UserOptions;
import com.report.swing.ComponentRegistry;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;
import com.alvotec.util.RuntimeEnv;
import com.alvotec.util.SysMgr;

import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.text.html.parser.ParserDelegator;

public class XDocViewApplet extends JApplet {
    static {
        RuntimeEnv.setServer(false);
    }

    public XDocViewer viewer;

    public XDocViewApplet() {
    }

    public void init() {
        String lnf = getParameter("lookAndFeel");
        lnf = lnf == null ? "" : lnf;
        // A saved user option wins over the lookAndFeel parameter, which defaults to "".
        SysMgr.setProperty("userLookAndFeel", UserOptions.get("lookAndFeel", lnf));
        SysMgr.init(true);
        ComponentRegistry.setIcon(this, Resource.getIcon("xdoc").getImage());
        String url;
        String format = getParameter("format");
        // The format defaults to "xdoc" when no parameter is given.
        format = format == null ? "xdoc" : format;
        // The viewer is created only once, so calling init again reuses it.
        if (viewer == null) {
            viewer = new XDocViewer(this);
            getContentPane().add(viewer);
        }
        url = getParameter("url");

        if (url != null && url.length() > 0) {
            try {
                // Load errors are shown in a dialog, and init carries on.
                viewer.open(new XDoc(DocExporter.readDocumentWithHint(url, format)));

            } catch (Exception ex) {
                ErrorLogger.showError(this, ex);
            }
        }
        try {
            //实现网页初始化回调方法
            AppletContext ctx = this.getAppletContext();
            // The script itself catches the case where the page has no onViewerOpen function.
            URL _url = new URL("javascript:try{onViewerOpen();}catch(err){}");
            ctx.showDocument(_url);
        } catch (MalformedURLException ex) {
        }
    }

    public void start() {

        ParserDelegator parser = new ParserDelegator();
    }

}
