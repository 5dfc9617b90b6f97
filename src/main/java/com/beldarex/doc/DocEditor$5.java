/*
 * File-chooser task that reads the document at the chosen file and stores it as the task result,
 * so the caller gets either the loaded document or null.
 */
package com.beldarex.doc;

import com.report.swing.FileChooserTask;

import javax.swing.JFileChooser;

class DocEditor$5 extends FileChooserTask {
    
    final Document2 this$0;
    
    DocEditor$5(final Document2 this$0, final JFileChooser x0) {
        super(x0);
        this.this$0 = this$0;
    }
    
    /**
     * A non-file path or any read error yields a null result instead of an exception.
     */
    public void run() {
        // Precondition: the chooser has a selected file, because this line runs outside the try
        // block.
        final String fileName = this.chooser.getSelectedFile().getPath();
        if (DocUtils.isFilePath(fileName)) {
            try {
                this.setResult(DocUtils.readDocument(DocUtils.toFile(fileName)));
            }
            catch (Exception ex) {
                this.setResult(null);
            }
        }
        else {
            this.setResult(null);
        }
    }
}
