package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class DesignTreeModel extends DefaultTreeModel {
  public TreeRoot params, dbConns, rowsets;

  public DesignTreeModel() {
    super(new DefaultMutableTreeNode(LocaleSettings.getString("doc.ParamAndData")));
  }

  /**
   * Rebuilds the root's children on each call. The dbconns node is added only when databases are
   * enabled; otherwise dbConns stays null or keeps a node from an earlier call.
   */
  public void populate(Document2 editor, DragData context) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)this.root;
    root.removeAllChildren();
    root.add(params = new TreeRoot(editor, context, "params"));
    root.add(rowsets = new TreeRoot(editor, context, "rowsets"));
    if (DocHelper.isDbEnabled())
      root.add(dbConns = new TreeRoot(editor, context, "dbconns"));
  }
}
