/*
 * Opens the source of the catalog's entity element. With no source text, it opens an embedded
 * editor on the element's data, titled with the entity name. Otherwise it opens the source text
 * for editing, or in a separate document window when the editor is read-only.
 */
package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenSourceListener implements ActionListener {
  final FormatCatalog.FileRow row;

  OpenSourceListener (FormatCatalog.FileRow row) {
    this.row = row;
  }

  public void actionPerformed(ActionEvent e) {
    EntityData ed = (EntityData)((FieldInstance)row.catalog.element).model;
    if (ed.sourceText.length() == 0) {
      if (!(ed.data instanceof DragData))
        ed.data = new DragData();
      ((DragData)ed.data).attributes.put("title", "["+LocaleSettings.getString("doc.CompCDoc")+"]:"+ed.name);
      row.catalog.editor.openEditor((DragData)ed.data, ed);
    }
    else if (!row.catalog.editor.isReadOnly()) {
      row.catalog.editor.openSource(ed.sourceText, row.catalog.attr("format"));
    }
    else {
      DocHelper.openDocWindow(ed.sourceText, row.catalog.attr("format"));
    }
  }
}
