/*
 * Label panel whose action lets the user pick data items from the catalog's field names in a
 * selection dialog. The dialog opens with the items of the current comma-separated dataItem value
 * preselected, and the result is stored unless the dialog returns null.
 */
package com.beldarex.doc;

import com.hg.data.Field;
import com.report.swing.BaseLabelPanel;

import java.util.List;

/**
 * Choose data item Panel.
 */
 class DataItemPanel extends BaseLabelPanel {
  final FormatCatalog catalog;
  DataItemPanel (FormatCatalog catalog) {
    this.catalog = catalog;
  }
  protected void doAction() {
    List fields = catalog.getFields();
    // Nothing opens when the catalog returns no field list.
    if (fields != null) {
      String names[] = new String[fields.size()];
      for (int i = 0; i < names.length; i++)
        names[i] = ((Field)fields.get(i)).name;
      DocSelectDialog dlg = new DocSelectDialog(catalog.editor, names, catalog.attr("dataItem").split(","));
      dlg.setLocationRelativeTo(catalog.row("dataItem").component);
      dlg.setVisible(true);
      String value = dlg.getSelectedItems();
      if (value != null)
        setValue(value);
    }
  }
}
