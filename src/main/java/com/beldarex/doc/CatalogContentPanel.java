/*
 * Content panel for a format catalog. On every resize it resets the selected sub-panel's preferred
 * width to zero and keeps its preferred height, so only the height is requested.
 */
package com.beldarex.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

class CatalogContentPanel extends JPanel {
  final FormatCatalog catalog;
  CatalogContentPanel (FormatCatalog catalog) {
    this.catalog = catalog;
  }
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    if (catalog.panels[catalog.selectedIndex] != null)
      catalog.panels[catalog.selectedIndex].setPreferredSize(new Dimension(
        0, catalog.panels[catalog.selectedIndex].getPreferredSize().height));
  }
}
