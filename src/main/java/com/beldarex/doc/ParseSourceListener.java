/*
 * Parses the entity element's source text into its data using the catalog's format. It then clears
 * the source text, the parsed text and the src attribute; on a parse error it logs the error and
 * leaves them as they were.
 */
package com.beldarex.doc;

import com.report.swing.ErrorLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ParseSourceListener implements ActionListener {
  final FormatCatalog.FileRow row;

  ParseSourceListener (FormatCatalog.FileRow row) {
    this.row = row;
  }

  public void actionPerformed(ActionEvent e) {
    EntityData ed = (EntityData)((FieldInstance)row.catalog.element).model;
    if (ed.sourceText.length() > 0) {
      try {
        ed.data = DocUtils.parseSource(ed.sourceText, row.catalog.attr("format"));
        ed.sourceText = "";
        ed.parsedText = "";
        row.catalog.setAttr("src", "");
      }
      catch (Exception e2) {
        ErrorLogger.log(null, e2);
      }
    }
    // The row refreshes even when there was no source text to parse.
    row.refresh();
  }
}
