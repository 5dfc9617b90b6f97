/*
 * Background task that serializes a DragData document into memory, stores the bytes as a resource
 * of the editor's store, and then attaches it by URL and marks the editor modified. The document,
 * URL and format are captured at construction, and execute and finished both read them.
 */
package com.beldarex.doc;

import com.beldarex.doc.DragData;
import com.beldarex.doc.DocExporter;
import com.report.swing.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;

class DocEditor$2 extends BackgroundTask {
    
    final Document2 this$0;
    private final DragData val$fxdoc;
    private final String val$url;
    private final String val$format;
    
    DocEditor$2(final Document2 this$0, final JComponent x0, final DragData val$fxdoc, final String val$url, final String val$format) {
        super(x0);
        this.this$0 = this$0;
        this.val$fxdoc = val$fxdoc;
        this.val$url = val$url;
        this.val$format = val$format;
    }
    
    public void execute() throws Exception {
        final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        // The export format comes from the URL, not from the separate format value, which is used
        // only when attaching.
        DocExporter.writeToStream(this.val$fxdoc, ostream, DocExporter.getFileFormat(this.val$url));
        // The resource name drops the first two characters of the URL unchecked, so "./part.xdoc"
        // is stored as "part.xdoc".
        this.this$0.store.addResource(new ByteArrayInputStream(ostream.toByteArray()), this.val$url.substring("./".length()));
    }
    
    public void finished() {
        this.this$0.attachDocument(this.val$url, this.val$format);
        // Setting modified after attaching marks the editor as having unsaved changes.
        this.this$0.modified = true;
    }
}
