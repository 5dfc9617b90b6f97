/*
 * Window listener that, when the frame is closing, resets a second Document2 editor and hides its
 * frame. If the reset editor's current state then has the kind "$thumb$", it also clears the
 * thumbnail on the outer editor.
 */
package com.beldarex.doc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class DocEditor$6 extends WindowAdapter {
    
    final Document2 this$0;
    private final Document2 val$xbuilder;
    private final JFrame val$xframe;
    
    DocEditor$6(final Document2 this$0, final Document2 val$xbuilder, final JFrame val$xframe) {
        this.this$0 = this$0;
        this.val$xbuilder = val$xbuilder;
        this.val$xframe = val$xframe;
    }
    
    public void windowClosing(final WindowEvent e) {
        // Replacing the document and clearing the selection before hiding means reopening the
        // frame starts empty.
        this.val$xbuilder.newDocument(false);
        this.val$xbuilder.getCurrent().state.selection = null;
        this.val$xframe.setVisible(false);
        // Refresh runs after the frame is hidden, so the view is updated for its next display.
        this.val$xbuilder.refresh();
        // This checks the state after newDocument, so it reads the kind of the fresh document.
        if ("$thumb$".equals(this.val$xbuilder.getCurrent().state.kind)) {
            this.this$0.thumbnails.setThumbnail(null);
        }
    }
}
