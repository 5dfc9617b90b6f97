/*
 * Background task that serializes a document into the editor's resource store under a relative
 * name, then attaches it and applies the form options. execute turns val$xdoc into bytes in memory
 * before adding them to the store. finished attaches the stored resource, marks the editor
 * modified, and passes val$form and val$format on to applyOptions.
 */
package com.beldarex.doc;

import com.beldarex.doc.DragData;
import com.beldarex.doc.DocExporter;
import com.report.swing.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;

class DocEditor$57 extends BackgroundTask {
    
    final Document2 this$0;
    /**
     * Document reference captured at construction; it is serialized only when execute runs.
     */
    private final DragData val$xdoc;
    private final String val$url;
    private final boolean val$form;
    private final String val$format;
    
    DocEditor$57(final Document2 this$0, final JComponent x0, final DragData val$xdoc, final String val$url, final boolean val$form, final String val$format) {
        super(x0);
        this.this$0 = this$0;
        this.val$xdoc = val$xdoc;
        this.val$url = val$url;
        this.val$form = val$form;
        this.val$format = val$format;
    }
    
    public void execute() throws Exception {
        final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        // The format comes from val$url through getFileFormat, not from val$format, so the stored
        // bytes follow the target name.
        DocExporter.writeToStream(this.val$xdoc, ostream, DocExporter.getFileFormat(this.val$url));
        // Drops the leading "./", so "./f.xdoc" is stored as "f.xdoc".
        this.this$0.store.addResource(new ByteArrayInputStream(ostream.toByteArray()), this.val$url.substring("./".length()));
    }
    
    public void finished() {
        // Always attached as "xdoc"; val$format goes only to applyOptions, which runs after the
        // resource is stored and attached.
        this.this$0.attachDocument(this.val$url, "xdoc");
        this.this$0.modified = true;
        this.this$0.applyOptions(this.val$url, this.val$form, this.val$format);
    }
}
