/*
 * Command action that calls newDocument(true) on the owning Document2, the same as DocEditor$19
 * except for the flag.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocEditor$20 extends CommandAction {
    
    final Document2 this$0;
    
    DocEditor$20(final Document2 this$0, final String x0, final ImageIcon x1, final Object x2) {
        super(x0, x1, x2);
        this.this$0 = this$0;
    }
    
    public void actionPerformed(final ActionEvent e) {
        this.this$0.newDocument(true);
    }
}
