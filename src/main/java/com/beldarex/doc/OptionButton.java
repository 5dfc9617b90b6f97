/*
 * Toolbar button that helps fill the option attribute according to the element type. List-like
 * types get a true/false example, xselect edits its items in a text dialog, and button edits the
 * link of the underlying input element, then reapplies sizes and updates the item in the editor.
 */
package com.beldarex.doc;

import com.report.swing.ErrorLogger;
import com.report.swing.ToolbarButton;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowSetUtil;

class OptionButton extends ToolbarButton {
  final FormatCatalog catalog;
  OptionButton (FormatCatalog catalog) {
    this.catalog = catalog;
  }
  protected void execute() {
    String type = catalog.attr("type");
    // The type is matched by substring search against the comma list, so both "check" and "pcheck"
    // match, for example.
    if ("combo,select,list,radio,check,pcheck".indexOf(type) >= 0) {
      int idx = ErrorLogger.choose(this, LocaleSettings.getString("doc.Example"), new String[] {
                                   LocaleSettings.getString("doc.TrueFalse"),
                                   LocaleSettings.getString("doc.TrueFalseWithCode")}, 0);
      // The second example writes lines in the form "code,label", with codes 1 and 2 before the
      // localized words.
      if (idx == 0)
        catalog.setAttr("option", new StringBuffer().append(LocaleSettings.getString("swing.True")).append("\n").append(
                      LocaleSettings.getString("swing.False")).toString());
      else if (idx == 1)
        catalog.setAttr("option", new StringBuffer().append("1,").append(LocaleSettings.getString("swing.True")).append(
            "\n").append("2,").append(LocaleSettings.getString("swing.False")).toString());
    }
    else if (type.equals("xselect")) {
      TextEditDialog dlg = new TextEditDialog(catalog);
      dlg.setLocationRelativeTo(catalog);
      dlg.setItems(RowSetUtil.parseItems(catalog.attr("option")));
      if (dlg.confirmed)
        catalog.setAttr("option", dlg.getText());
    }
    else if (type.equals("button")) {
      InputElement el = (InputElement)((FieldSizes)catalog.element).model;
      DocHelper.showHrefDialogFor(catalog.editor, el, this);
      ((FieldSizes)catalog.element).applySizes();
      catalog.editor.updateItem((FieldSizes)catalog.element, true);
    }
  }
}
