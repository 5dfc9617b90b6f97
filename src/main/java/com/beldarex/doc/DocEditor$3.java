/*
 * Converts the document through a remote HTTP service, saves the reply at val$url, and then
 * attaches that location to the owning editor. execute sends the serialized document as the
 * request body and copies the response into the ResourceLocator output for val$url. Streams and
 * the connection are released in nested finally blocks, and attaching is left to finished.
 */
package com.beldarex.doc;

import com.beldarex.doc.DragData;
import com.beldarex.doc.TransferUtil;
import com.hg.jpdviewer.Base64Util;
import com.report.swing.BackgroundTask;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.SysMgr;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JComponent;

class DocEditor$3 extends BackgroundTask {
    
    final Document2 this$0;
    private final DragData val$fxdoc;
    private final String val$url;
    private final String val$format;
    
    DocEditor$3(final Document2 this$0, final JComponent x0, final DragData val$fxdoc, final String val$url, final String val$format) {
        super(x0);
        this.this$0 = this$0;
        this.val$fxdoc = val$fxdoc;
        this.val$url = val$url;
        this.val$format = val$format;
    }
    
    public void execute() throws Exception {
        // The service address comes from the serverUrl property, with the function name as the
        // _func value.
        final String serviceUrl = SysMgr.getProperty("serverUrl") + "/xdoc?_func=";
        final String funcName = "xdoc2pdf";
        final HttpURLConnection con = (HttpURLConnection)new URL(serviceUrl + funcName).openConnection();
        con.setRequestProperty("Content-Type", "application/octet-stream");
        // Needed before getOutputStream; with a request body and the default method,
        // HttpURLConnection sends the request as a POST.
        con.setDoOutput(true);
        try {
            final OutputStream ostream = con.getOutputStream();
            try {
                TransferUtil.write(this.val$fxdoc, ostream);
                ostream.flush();
            } finally {
                ostream.close();
            }
            // The reply is read only after the request body is flushed and closed.
            final InputStream in = con.getInputStream();
            try {
                // Opened only after getInputStream succeeds, and that call throws on an HTTP error
                // status, so a failed request leaves val$url unwritten.
                final OutputStream out = new ResourceLocator(this.val$url).getOutputStream();
                try {
                    // The response bytes become the file at val$url.
                    Base64Util.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            // Runs even when writing or reading throws, so a failure never leaves the connection
            // open.
            con.disconnect();
        }
    }
    
    public void finished() {
        this.this$0.attachDocument(this.val$url, this.val$format);
    }
}
