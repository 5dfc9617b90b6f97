package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class DesignTreeModel extends DefaultTreeModel {
  public TreeRoot params, connections, rowSets;

  public DesignTreeModel() {
    super(new DefaultMutableTreeNode(LocaleSettings.getString("doc.ParamAndData")));
  }

  /**
   * Rebuilds the root's children on each call. The dbconns node is added only when databases are
   * enabled; otherwise connections stays null or keeps a node from an earlier call.
   */
  public void loadData(Document2 editor, DragData context) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)this.root;
    root.removeAllChildren();
    root.add(params = new TreeRoot(editor, context, "params"));
    root.add(rowSets = new TreeRoot(editor, context, "rowsets"));
    if (DocHelper.isDbEnabled())
      root.add(connections = new TreeRoot(editor, context, "dbconns"));
  }
}
