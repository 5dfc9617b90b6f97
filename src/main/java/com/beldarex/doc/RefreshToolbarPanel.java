/*
 * Label panel whose action refreshes the catalog editor's toolbar.
 */
package com.beldarex.doc;

class RefreshToolbarPanel extends com.report.swing.BaseLabelPanel {
  final FormatCatalog catalog;
  RefreshToolbarPanel (FormatCatalog catalog) {
    this.catalog = catalog;
  }
  
  protected void doAction() {
    catalog.editor.toolbar.refresh();
  }
}
