/*
 * Command action that asks the owning Document2 to open a recently used document through
 * openRecent.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocEditor$22 extends CommandAction {
    
    final Document2 this$0;
    
    DocEditor$22(final Document2 this$0, final String x0, final ImageIcon x1, final Object x2) {
        super(x0, x1, x2);
        this.this$0 = this$0;
    }
    
    public void actionPerformed(final ActionEvent e) {
        this.this$0.openRecent();
    }
}
