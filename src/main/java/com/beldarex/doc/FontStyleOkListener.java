/*
 * Listener for the font style popup's OK button; it writes the selected toggle buttons back
 * through the panel.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FontStyleOkListener implements ActionListener {
  final FontStylePanel styles;
  FontStyleOkListener (FontStylePanel styles) {
    this.styles = styles;
  }
  public void actionPerformed(ActionEvent e) {
    styles.applyStyles();
  }
}
