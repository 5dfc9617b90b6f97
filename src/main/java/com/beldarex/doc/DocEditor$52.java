/*
 * Background task that uploads the editor's current document to a server and then shows the
 * resulting link with an option to copy it. execute resolves the server, builds a unique file
 * name, serializes the document as "xdoc" and uploads it, storing the link in publishedUrl.
 * finished reads that field to build the dialog, so it needs execute to have set it.
 */
package com.beldarex.doc;

import com.beldarex.doc.DragData;
import com.beldarex.doc.DocExporter;
import com.report.swing.BackgroundTask;
import com.report.swing.ComponentHelper;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.SysMgr;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

class DocEditor$52 extends BackgroundTask {
    
    private String publishedUrl;
    final Document2 this$0;
    
    DocEditor$52(final Document2 this$0, final JComponent x0) {
        super(x0);
        this.this$0 = this$0;
    }
    
    public void execute() throws Exception {
        String serverUrl = SysMgr.getProperty("doc.server");
        // An empty property falls back to the default server.
        if (serverUrl.length() == 0) {
            serverUrl = DocUtils.defaultServer;
        }
        if (!serverUrl.endsWith("/")) {
            serverUrl = serverUrl + "/";
        }
        this.publishedUrl = serverUrl;
        final String name = this.this$0.store.source.getName();
        final DragData doc = this.this$0.getDragData();
        // name and document id, both padded, form the published file name
        final String uniqueName = "a_" + Base64Codec.padRight(name, 10, "0") + Base64Codec.padRight(doc.getMeta().getId(), 14, "0");
        final String format = "xdoc";
        this.publishedUrl = this.publishedUrl + "_" + uniqueName + ".xdoc.d";
        final DocumentPublisher publisher = new DocumentPublisher();
        // The second setServer argument is always an empty string.
        publisher.setServer(serverUrl, "");
        final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        // The whole document is buffered in memory before upload.
        DocExporter.writeToStream(doc, ostream, format);
        publisher.upload(new ByteArrayInputStream(ostream.toByteArray()), "_" + uniqueName + "." + format, name);
    }
    
    public void finished() {
        final JEditorPane view = new JEditorPane();
        view.setBorder(BorderFactory.createEtchedBorder());
        view.setContentType("text/html");
        // Link clicks go to DocEditor$53, which opens them in a browser.
        view.addHyperlinkListener(new DocEditor$53(this));
        view.setEditable(false);
        final String url = this.publishedUrl;
        view.setText("<html><body><a href=\"" + url + "\">" + url + "</body></html>");
        ComponentHelper.setupPane(view);
        final Object[] options = { LocaleSettings.getString("swing.Copy"), LocaleSettings.getString("swing.OK") };
        // Option type 0 and message type 1 are the Swing yes/no and information constants, with
        // the two custom labels as buttons.
        final int choice = JOptionPane.showOptionDialog(this.this$0, view, LocaleSettings.getString("doc.PublishSuccess"), 0, 1, null, options, null);
        // Index 0 is the first option, Copy. OK returns 1 and closing the dialog returns -1, so
        // both skip copying.
        if (choice == 0) {
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(this.publishedUrl), null);
        }
    }
}
