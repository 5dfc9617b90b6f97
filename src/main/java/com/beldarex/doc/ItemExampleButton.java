/*
 * Toolbar button that fills the catalog's itemsText attribute with one of three example item lists
 * chosen by the user: a localized true/false pair keyed 1 and 2, or a pair of checkbox or radio
 * symbols.
 */
package com.beldarex.doc;

import com.report.swing.ErrorLogger;
import com.report.swing.ToolbarButton;
import com.alvotec.util.LocaleSettings;

class ItemExampleButton extends ToolbarButton {
  final FormatCatalog catalog;
  ItemExampleButton (FormatCatalog catalog) {
    this.catalog = catalog;
  }
  protected void execute() {
    int idx = ErrorLogger.choose(catalog.editor, LocaleSettings.getString("doc.Example"), new String[] {
                                 LocaleSettings.getString("doc.TrueFalse"),
                                 LocaleSettings.getString("doc.a.Check"),
                                 LocaleSettings.getString("doc.a.Radio")}, 0);
    // Index 0 builds "1=<True>" and "2=<False>" lines from the localized words; any other returned
    // index leaves itemsText unchanged.
    if (idx == 0)
      catalog.setAttr("itemsText", new StringBuffer().append("1=").append(LocaleSettings.getString("swing.True")).append(
                    "\n").append("2=").append(LocaleSettings.getString("swing.False")).toString());
    else if (idx == 1)
      catalog.setAttr("itemsText", "1=\u2611\n=\u2610"); // 2611: checked box, 2610: empty box
    else if (idx == 2)
      catalog.setAttr("itemsText", "1=\u25cf\n=\u25cb"); // 25CF: filled circle, 25CB: empty circle
  }
}
