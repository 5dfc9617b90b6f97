/*
 * Popup button with a link icon that lists link targets: the document's collected names plus each
 * drag-data option label not starting with an underscore, sorted.
 */
package com.beldarex.doc;

import com.report.swing.PopupListButton;
import com.report.swing.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinkTargetList extends PopupListButton {
  private Document2 document;

  public LinkTargetList(Document2 doc) {
    super(Resource.getIcon("link"));
    this.document = doc;
  }

  public List getTargetNames() {
    ArrayList list = document.getDragData().collectNames();
    ArrayList options = document.getDragData().params;
    for (int i = 0; i < options.size(); i++) {
      OptionItem item = (OptionItem) options.get(i);
      // names starting with "_" are internal
      if (!item.label.startsWith("_")) {
        list.add(item.label);
      }
    }
    // Natural-order sort, so every element must be mutually Comparable or this throws.
    Collections.sort(list);
    return list;
  }
}
