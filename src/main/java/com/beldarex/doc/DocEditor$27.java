/*
 * Background task that reads a document from a URL with a format hint and hands the result to
 * finishPublish on the owning editor. The URL, template and open-new flag are captured at
 * construction. Success and failure both end in finishPublish, and only the failure path passes
 * the exception.
 */
package com.beldarex.doc;

import com.beldarex.doc.DragData;
import com.report.swing.BackgroundTask;

import javax.swing.JComponent;

class DocEditor$27 extends BackgroundTask {
    
    /**
     * Set only by execute, so it stays null unless readDocumentWithHint returns.
     */
    private DragData document;
    final Document2 this$0;
    private final String val$url;
    private final String val$format;
    private final String val$template;
    private final boolean val$openNew;
    
    DocEditor$27(final Document2 this$0, final JComponent x0, final String val$url, final String val$format, final String val$template, final boolean val$openNew) {
        super(x0);
        this.this$0 = this$0;
        this.val$url = val$url;
        this.val$format = val$format;
        this.val$template = val$template;
        this.val$openNew = val$openNew;
    }
    
    public void execute() throws Exception {
        this.document = DocExporter.readDocumentWithHint(this.val$url, this.val$format);
    }
    
    public void finished() {
        // A null exception tells finishPublish that reading succeeded.
        this.this$0.finishPublish(this.val$url, this.val$template, this.val$openNew, this.document, null);
    }
    
    public void failed(final Exception ex) {
        // Same call as on success plus the exception; document stays null if reading it threw.
        this.this$0.finishPublish(this.val$url, this.val$template, this.val$openNew, this.document, ex);
    }
}
