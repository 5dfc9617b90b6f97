/*
 * Listener for a menu row's items: it finds the index of the entry whose text matches the clicked
 * item, selects it, and then commits the row.
 */
package com.beldarex.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

class MenuItemListener implements ActionListener {
  final FormatCatalog.MenuRow menu;

  MenuItemListener (FormatCatalog.MenuRow menu) {
    this.menu = menu;
  }

  public void actionPerformed(ActionEvent e) {
    String val = ((JMenuItem)e.getSource()).getText();
    menu.select(menu.lookupIndex(val));
    menu.commit();
  }
}
