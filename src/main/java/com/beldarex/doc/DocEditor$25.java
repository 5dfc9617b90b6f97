/*
 * Command action that opens a mail dialog for the owning Document2 and fills it from that editor's
 * source.
 */
package com.beldarex.doc;

import com.beldarex.doc.MailDialog;
import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocEditor$25 extends CommandAction {
    
    final Document2 this$0;
    
    DocEditor$25(final Document2 this$0, final String x0, final ImageIcon x1, final Object x2) {
        super(x0, x1, x2);
        this.this$0 = this$0;
    }
    
    public void actionPerformed(final ActionEvent e) {
        new MailDialog(this.this$0).fillFromSource();
    }
}
