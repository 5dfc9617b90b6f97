/*
 * Action that opens one of the editor's detail panels for the catalog's current element, choosing
 * the panel index by the element's class. The instanceof checks run in order, so the first
 * matching type wins. A row element is shown through a RowElementView. Under an active table field
 * it is shown between start and stop editing. Under a grid editor it is shown inside a temporary
 * one-column table that replaces the grid's table.
 */
package com.beldarex.doc;

import com.hg.doc.TableField;
import com.report.swing.BaseActionListener;

import java.awt.event.ActionEvent;

class ShowPanelAction extends BaseActionListener {
  final FormatCatalog catalog;

  ShowPanelAction (FormatCatalog catalog, Object loadingTag) {
    super(loadingTag);
    this.catalog = catalog;
  }

  public void actionPerformed(ActionEvent evt) {
    if (catalog.element instanceof CrossTableItem) {
      catalog.editor.getPanel(2).showFor((FieldInstance)catalog.element);
    }
    else if (catalog.element instanceof ImageShape) {
      catalog.editor.getPanel(1).showFor((FieldInstance)catalog.element);
    }
    else if (catalog.element instanceof PageSetNode) {
      catalog.editor.getPanel(3).showFor((FieldInstance)catalog.element);
    }
    else if (catalog.element instanceof RowElementView) {
      catalog.editor.getPanel(4).showFor((RowElementView)catalog.element);
    }
    else if (catalog.element instanceof RowElement) {
      if (catalog.editor.getActiveField() instanceof TableField) {
        TableField ted = (TableField)catalog.editor.getActiveField();
        ted.startEditing();
        catalog.editor.getPanel(4).showFor(new RowElementView(catalog.editor, (RowElement)catalog.element));
        ted.stopEditing();
        catalog.editor.select(ted);
      }
      else if (catalog.editor.getActiveField() instanceof GridEditor) {
        // edit the row element inside a temporary table
        GridEditor ted = (GridEditor)catalog.editor.getActiveField();
        RowElement re = (RowElement)catalog.element;
        ElementBuilder sb = new ElementBuilder(catalog.editor.getDragData());
        sb.columns = 26;
        TableField ted2 = new TableField(catalog.editor, sb);
        ted2.ensureRows(2);
        ted2.ensureColumns(1);
        // The original row and column are kept so the grid's cell ranges can be placed relative to
        // them after the element moves to row 1, column 0.
        int org = re.row;
        int oc = re.col;
        re.row = 1;
        re.col = 0;
        ted2.cells[1][0] = re;
        re.row = 1;
        re.col = 0;
        RowElementView rlf = new RowElementView(catalog.editor, re);
        ted2.add(rlf);
        catalog.editor.getPanel(4).showFor(rlf);
        // For example, an original row 3 inserts a range at (2, oc) before setTable and one at (3,
        // oc) after it; an original row 0 inserts only (1, oc) after it.
        if (org > 0)
          ted.getCellRanges().insert(0, new CellRange(org - 1, oc, 1, 1));
        ted.setTable(ted2);
        if (org > 0)
          ted.getCellRanges().insert(0, new CellRange(org, oc, 1, 1));
        else
          ted.getCellRanges().insert(0, new CellRange(org + 1, oc, 1, 1));
        ted.repaint();
      }
    }
    else if (catalog.element instanceof TableField) {
      catalog.editor.getPanel(7).showFor((FieldInstance)catalog.element);
    }
    else if (catalog.element instanceof ParagraphField) {
      catalog.editor.getPanel(0).showFor((ParagraphField)catalog.element);
    }
  }
}
