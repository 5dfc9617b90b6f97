/*
 * Background task that pairs an export through DocExporter with attaching the result to the owning
 * editor; the document, target and format are captured at construction and never changed.
 */
package com.beldarex.doc;

import com.beldarex.doc.DragData;
import com.report.swing.BackgroundTask;

import javax.swing.JComponent;

/**
 * Writes the document to the file at val$url, and attaches that file only in finished.
 */
class DocEditor$4 extends BackgroundTask {
    
    final Document2 this$0;
    private final DragData val$fxdoc;
    private final String val$url;
    private final String val$format;
    
    DocEditor$4(final Document2 this$0, final JComponent x0, final DragData val$fxdoc, final String val$url, final String val$format) {
        super(x0);
        this.this$0 = this$0;
        this.val$fxdoc = val$fxdoc;
        this.val$url = val$url;
        this.val$format = val$format;
    }
    
    public void execute() throws Exception {
        DocExporter.exportToTarget(this.val$fxdoc, this.val$url);
    }
    
    public void finished() {
        // val$format is passed only here; execute hands exportToTarget just the document and
        // val$url.
        this.this$0.attachDocument(this.val$url, this.val$format);
    }
}
