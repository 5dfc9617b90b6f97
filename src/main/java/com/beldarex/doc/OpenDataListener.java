package com.beldarex.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that chooses a file and applies it as the row's value.
 */
class OpenDataListener implements ActionListener {
  final FormatCatalog.FileRow row;

  OpenDataListener (FormatCatalog.FileRow row) {
    this.row = row;
  }

  /**
   * Only a non-null name is applied and refreshed; otherwise the row keeps its value.
   */
  public void actionPerformed(ActionEvent evt) {
    String fname = DocHelper.chooseFile(row.catalog.editor, DocUtils.getOpenFilters(), row.key());
    if (fname != null) {
      row.applyValue(fname);
      row.refresh();
    }
  }
}
