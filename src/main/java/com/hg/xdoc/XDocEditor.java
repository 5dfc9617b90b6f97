/*
 * Embedded editor component that always shows its document in the web view; load sets the view on
 * the given document before handing it to the editor.
 */
package com.hg.xdoc;

import com.beldarex.doc.Document2;
import com.beldarex.doc.DragData;
import com.report.swing.ErrorLogger;
import com.alvotec.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

public class XDocEditor extends JComponent {
    private Document2 editor;

    public XDocEditor() {
        SysMgr.init();
        editor = new Document2();
        editor.setEmbedded(true);
        setLayout(new BorderLayout());
        // An empty document is loaded before the editor is added, so the component never starts
        // without one.
        load(new DragData());
        add(editor, BorderLayout.CENTER);
        setPreferredSize(new Dimension(200, 200)); //default size is 0,0
    }

    private void load(DragData doc) {
        doc.setView(XDocBuilder.VIEW_TYPE_WEB);
        editor.setDocument(doc);
    }

    public void setXDoc(XDoc doc) {
        try {
            // load changes the passed document's view to web.
            load(doc.getDoc());
        } catch (Exception ex) {
            ErrorLogger.showError(this, ex);
        }
    }

    public XDoc getXDoc() {
        return new XDoc(editor.getActivePane().getDocument());
    }

    public void about() {
        editor.showAbout();
    }

    public void destroy() {
        editor.destroy();
    }
}
