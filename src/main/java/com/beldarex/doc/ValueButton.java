/*
 * Toolbar button that fills the catalog's value attribute with a helper chosen by the element
 * type. Images and signatures take the editor selection; stat takes a statistic name; date and
 * time types take placeholders; color uses a color chooser; xlabel uses a label editor; list-like
 * types take one or more option entries. Dialog branches write value only when the result is
 * confirmed or non-null.
 */
package com.beldarex.doc;

import com.report.swing.ErrorLogger;
import com.report.swing.ToolbarButton;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.LocaleSettings;

import java.awt.Color;

import javax.swing.JColorChooser;

class ValueButton extends ToolbarButton {
  final FormatCatalog catalog;
  ValueButton (FormatCatalog catalog) {
    this.catalog = catalog;
  }

  protected void execute() {
    String tag = catalog.attr("type");
    if (tag.equals("image") || tag.equals("sign")) {
      String img = catalog.editor.getSelection().getValue();
      if (img != null) {
        catalog.setAttr("value", img);
      }
    }
    else if (tag.equals("stat")) {
      ChoiceListDialog sdlg = new ChoiceListDialog(new String[] {"sum", "avg", "count", "max", "min"}, LocaleSettings.getString("doc.StatType"));
      sdlg.setSize(200, 200);
      sdlg.setLocationRelativeTo(this);
      sdlg.setVisible(true);
      if (sdlg.confirmed)
        catalog.setAttr("value", sdlg.getSelected());
    }
    else if (tag.equals("date"))
      catalog.setAttr("value", "%date%");
    else if (tag.equals("time"))
      catalog.setAttr("value", "%time%");
    else if (tag.equals("datetime"))
      catalog.setAttr("value", "%datetime%");
    else if (tag.equals("color")) {
      // The current value seeds the chooser, with black as the fallback passed to the parser; the
      // chosen color is stored as hex.
      Color clr = JColorChooser.showDialog(catalog.editor,
                                           LocaleSettings.getString("doc.Select",
                                                                       LocaleSettings.getString("doc.Color")),
                                           ColorUtil.parseColor(catalog.attr("value"), Color.BLACK));
      if (clr != null)
        catalog.setAttr("value", ColorUtil.toHex(clr, true));
    }
    else if (tag.equals("xlabel")) {
      LabelEditDialog htmlDlg = new LabelEditDialog(catalog.editor);
      htmlDlg.setValue(catalog.attr("value"));
      htmlDlg.showDialog();
      if (htmlDlg.confirmed)
        catalog.setAttr("value", htmlDlg.getValue());
    }
    else if ("combo,select,list,radio,check,pcheck".indexOf(tag) >= 0) {
      String options = catalog.attr("option");
      // An empty option list is first replaced by the localized sample and saved, so the choice
      // dialogs always have entries.
      if (options.length() == 0) {
        options = LocaleSettings.getString("doc.a.Option");
        catalog.setAttr("option", options);
      }
      String items[] = options.split("\n");
      // Each option line keeps only the part before its first comma, e.g. "1,True" yields "1".
      for (int i = 0; i < items.length; i++)
        if (items[i].indexOf(",") >= 0)
          items[i] = items[i].substring(0, items[i].indexOf(","));
      // combo, select and radio take one choice; list, check and pcheck take several, joined with
      // commas. For example, picking entries 0 and 2 of A, B, C gives "A,C".
      if ("combo,select,radio".indexOf(tag) >= 0) {
        int sel = ErrorLogger.choose(catalog.editor, LocaleSettings.getString("swing.Select"), items, 0);
        if (sel >= 0)
          catalog.setAttr("value", items[sel]);
      }
      else {
        int sels[] = ErrorLogger.chooseMany(catalog.editor, LocaleSettings.getString("swing.Select"), items);
        if (sels != null) {
          StringBuffer sb = new StringBuffer();
          for (int i = 0; i < sels.length; i++) {
            if (i > 0)
              sb.append(",");
            sb.append(items[sels[i]]);
          }
          catalog.setAttr("value", sb.toString());
        }
      }
    }
  }
}
