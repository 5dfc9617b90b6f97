/*
 * Opens the published document link from DocEditor$52's result pane in the system browser when the
 * user activates it.
 */
package com.beldarex.doc;

import com.alvotec.util.BrowserLauncher;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class DocEditor$53 implements HyperlinkListener {
    
    final /* synthetic */ DocEditor$52 this$1;
    
    DocEditor$53(final DocEditor$52 this$1) {
        this.this$1 = this$1;
    }
    
    public void hyperlinkUpdate(final HyperlinkEvent e) {
        // Hover enter and exit events are ignored, so only an actual click opens the browser.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            final String url = e.getURL().toString();
            BrowserLauncher.open(url);
        }
    }
}
