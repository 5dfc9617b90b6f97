/*
 * Swing panel that shows a document's parameters, database connections and row-set groups in a
 * DesignTree, with a toolbar, a right-click menu and Ctrl+X/C/V, all running the command actions
 * kept in the actions map. The tree is filled from the session's DragData, and add, delete and
 * merge change that DragData before reloading either one group root or the whole tree. Copy writes
 * the selected items as document XML and as plain text; paste merges document XML back in or adds
 * entity references for figure paths. The drag button picks the drag type that buildExpression
 * uses when nodes are dragged out.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;
import com.report.swing.ComponentRegistry;
import com.report.swing.ErrorLogger;
import com.report.swing.ObjectTransferable;
import com.report.swing.Resource;
import com.alvotec.util.Config;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * Document panel
 */
public class DocPanel extends JPanel implements DocumentView, TreeHost
{
	private DesignTree tree;
	private Document2 session;
	private JButton dragButton;
	private DragHandler dragHandler;
	private SourceSelector sourceSelector;
	/**
	 * Chosen drag type, kept equal to tree.dragMode by setDragType and used by buildExpression;
	 * the constructor starts it at 0.
	 */
	private int dragType;

	/**
	 * Command actions under the keys "add", "edit", "del", "copy", "paste", "cut" and "refresh",
	 * filled by createActions; the toolbar, popup menu and tree ActionMap all share these same
	 * instances.
	 */
	public HashMap actions = new HashMap();
	private JPopupMenu popupMenu;

	/**
	 * Reloads one source root of the tree model and fires its change: "param" for parameters,
	 * "conn" for connections, "rowset" for row sets; any other kind only repaints. When a load
	 * fails, the error is logged and the repaint is skipped.
	 */
	public void refreshSource(String kind)
	{
		DesignTreeModel treeModel = (DesignTreeModel)tree.getModel();
		try
		{
			if (kind.equals("param"))
			{
				treeModel.params.load();
				treeModel.params.fireChanged();
			}
			else if (kind.equals("conn"))
			{
				treeModel.connections.load();
				treeModel.connections.fireChanged();
			}
			else if (kind.equals("rowset"))
			{
				treeModel.rowSets.load();
				treeModel.rowSets.fireChanged();
			}
			tree.updateUI();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	public DocPanel(Document2 session)
	{
		super(new BorderLayout());
		this.session = session;
		tree = new DesignTree(session);
		// Group roots load their children just before they expand; a load failure is logged and
		// the expansion still goes ahead, since no veto is thrown.
		tree.addTreeWillExpandListener(new TreeWillExpandListener()
		{
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
			{}

			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
			{
				Object node = event.getPath().getLastPathComponent();
				try
				{
					if (node instanceof TreeRoot)
						((TreeRoot)node).load();
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}

			}
		});
		tree.addMouseListener(new MouseListener()
		{
			public void mouseEntered(MouseEvent event)
			{}

			public void mouseExited(MouseEvent event)
			{}

			// A right click opens the menu only when something is selected (see showPopup); a left
			// double click runs edit on the selection.
			public void mouseClicked(MouseEvent event)
			{
				if (event.getButton() == MouseEvent.BUTTON3)
					showPopup(event.getX(), event.getY());
				if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2)
					edit();
			}

			public void mousePressed(MouseEvent event)
			{}

			public void mouseReleased(MouseEvent event)
			{}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		// Must run before any actions.get below, since the toolbar, menu and ActionMap all look up
		// entries that only createActions puts in the map.
		createActions();
		toolBar.add((CommandAction)actions.get("add"));
		sourceSelector = new SourceSelector(session);
		// Choosing another source rebuilds the whole tree from the session's current DragData.
		sourceSelector.listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				tree.loadData(session.getDragData());
				tree.updateUI();
			}
		};
		toolBar.add(sourceSelector);
		toolBar.add((CommandAction)actions.get("edit"));
		toolBar.add((CommandAction)actions.get("del"));
		ComponentRegistry.register(toolBar);
		dragButton = new JButton();
		// Must follow creating dragButton, because setDragType writes its tooltip and icon; the
		// panel starts on drag type 0 with the text label.
		setDragType(0, LocaleSettings.getString("swing.Text"), Resource.getIcon("text"));
		dragHandler = new DragHandler();
		dragButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (e.getSource() instanceof JComponent)
				{
					// The handler is attached to this panel before the chooser pops up over the
					// clicked button.
					dragHandler.attach(DocPanel.this);
					ComponentRegistry.popup((JComponent)e.getSource(), dragHandler, 4);
				}
			}
		});
		toolBar.add(dragButton);
		add(toolBar, BorderLayout.NORTH);
		popupMenu = new JPopupMenu();
		popupMenu.add((CommandAction)actions.get("add"));
		popupMenu.add((CommandAction)actions.get("edit"));
		popupMenu.addSeparator();
		// The accelerators are shown in the menu, while the tree's ActionMap entries below send
		// the tree's own cut, copy and paste key bindings to the same actions.
		popupMenu.add((CommandAction)actions.get("cut")).setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		popupMenu.add((CommandAction)actions.get("copy")).setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		popupMenu.add((CommandAction)actions.get("paste")).setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		popupMenu.add((CommandAction)actions.get("del"));
		ActionMap treeActionMap = tree.getActionMap();
		treeActionMap.put("copy", ((CommandAction)actions.get("copy")));
		treeActionMap.put("paste", ((CommandAction)actions.get("paste")));
		treeActionMap.put("cut", ((CommandAction)actions.get("cut")));
	}

	public void refreshSources()
	{
		sourceSelector.refresh();
	}

	/**
	 * Keeps dragType and the tree's dragMode equal and shows the choice on the drag button, with
	 * text appended to the localized label after a colon.
	 */
	public void setDragType(int type, String text, Icon icon)
	{
		this.dragType = type;
		tree.dragMode = type;
		dragButton.setToolTipText(LocaleSettings.getString("doc.DragType") + ":" + text);
		dragButton.setIcon(icon);
	}
	public int getDragType()
	{
		return dragType;
	}

	private void createActions()
	{
		actions.put("add", new AddAction(this, LocaleSettings.getString("swing.Add"),
				Resource.getIcon("add"), DocPanel.this));
		actions.put("edit", new EditAction(this, LocaleSettings.getString("swing.Edit"),
				Resource.getIcon("edit"), DocPanel.this));
		actions.put("del", new DeleteAction(this, LocaleSettings.getString("swing.Delete"),
				Resource.getIcon("delete"), DocPanel.this));
		actions.put("copy", new CopyAction(this, LocaleSettings.getString("swing.Copy"),
				Resource.getIcon("copy"), DocPanel.this));
		actions.put("paste", new PasteAction(this, LocaleSettings.getString("swing.Paste"),
				Resource.getIcon("paste"), DocPanel.this));
		actions.put("cut", new CutAction(this, LocaleSettings.getString("swing.Cut"),
				Resource.getIcon("cut"), DocPanel.this));
		actions.put("refresh",
				new RefreshAction(this, LocaleSettings.getString("swing.Refresh"),
						Resource.getIcon("refresh"), DocPanel.this));
	}

	/**
	 * Scans the clipboard's flavors in order. Document XML is parsed and merged through mergeFrom;
	 * a failure there is logged and the scan goes on. A paths flavor resolves each path to a
	 * figure in the session's DragData, and each entity with a ref adds that ref to
	 * session.entities; the method returns once a paths flavor has been handled.
	 */
	protected void paste()
	{
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable data = clipboard.getContents(null);
		DataFlavor[] flavors = data.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++)
		{
			if (flavors[i] == TransferFlavors.docFlavor)
			{
				try
				{
					mergeFrom(TransferUtil.parse((String)data.getTransferData(flavors[i])));
				}
				catch (Exception e)
				{
					ErrorLogger.log(this, e);
				}
			}
			else if (flavors[i] == TransferFlavors.pathsFlavor)
			{
				try
				{
					String[] paths = (String[])data.getTransferData(flavors[i]);
					for (int j = 0; j < paths.length; j++)
					{
						FieldInstance fi = FieldInstance.create(session,
								DocUtils.findFigure(session.getDragData(), paths[j]));
						if (fi instanceof EntityInstance)
						{
							EntityData ent = (EntityData)fi.model;
							if (ent.ref != null)
								session.entities.add(ent.ref);
						}
					}
					return;
				}
				catch (Exception e)
				{
					return;
				}
			}
		}
	}

	/**
	 * Merges incoming data into the session's DragData: a parameter replaces the first existing
	 * one with the same label or is appended, and connections and groups are put by name,
	 * replacing same-named entries. Example: existing params [a, b] with incoming [b', c] give [a,
	 * b', c]. Only when something came in are the params updated and the tree reloaded.
	 */
	public void mergeFrom(DragData drag)
	{
		if (drag.params.size() > 0 || drag.connections.size() > 0 || drag.groups.size() > 0)
		{
			DragData doc = session.getDragData();
			for (int i = 0; i < drag.params.size(); i++)
			{
				OptionItem p = (OptionItem)drag.params.get(i);
				for (int j = 0; j < doc.params.size(); j++)
				{
					if (((OptionItem)doc.params.get(j)).label.equals(p.label))
					{
						doc.params.set(j, p);
						// Clearing p marks it as placed, so it is not appended a second time after
						// the loop.
						p = null;
						break;
					}
				}
				if (p != null)
					doc.params.add(p);
			}
			for (Iterator iter = drag.connections.keySet().iterator(); iter.hasNext();)
			{
				String key = (String)iter.next();
				doc.connections.put(key, drag.connections.get(key));
			}
			for (Iterator iter = drag.groups.keySet().iterator(); iter.hasNext();)
			{
				String key = (String)iter.next();
				doc.groups.put(key, drag.groups.get(key));
			}
			doc.updateParams();
			tree.loadData(doc);
			tree.updateUI();
		}
	}

	/**
	 * Collects the selected items whose parent is a group root into a DragData and puts it on the
	 * clipboard as document XML plus plain text. Parameters go into the text as ${label}, and
	 * connections and groups as their names, one per line; the names joined by commas become the
	 * title attribute. Example: selecting parameter x and then connection db gives the text
	 * "${x}\ndb" and the title "x,db". Nothing is put on the clipboard if no item qualifies.
	 */
	protected void copy()
	{
		if (tree.getSelectionPaths() != null)
		{
			DragData drag = new DragData();
			try
			{
				TreePath[] paths = tree.getSelectionPaths();
				StringBuffer buf = new StringBuffer();
				StringBuffer names = new StringBuffer();
				for (int i = 0; i < paths.length; i++)
				{
					// Paths of one or two nodes are the tree root or a group root, which are never
					// copied themselves.
					if (paths[i].getPathCount() > 2)
					{
						Object node = paths[i].getLastPathComponent();
						Object root = paths[i].getParentPath().getLastPathComponent();
						if (root instanceof TreeRoot)
						{
							Object data = ((DefaultMutableTreeNode)node).getUserObject();
							if (((TreeRoot)root).kind.equals("params"))
							{
								drag.params.add(data);
								if (buf.length() > 0)
									buf.append('\n');
								buf.append("${" + ((OptionItem)data).label + "}");
								if (names.length() > 0)
									names.append(',');
								names.append(((OptionItem)data).label);
							}
							else if (((TreeRoot)root).kind.equals("dbconns"))
							{
								Config conn = (Config)data;
								drag.connections.put(conn.name, conn);
								if (buf.length() > 0)
									buf.append('\n');
								buf.append(conn.name);
								if (names.length() > 0)
									names.append(',');
								names.append(conn.name);
							}
							else if (((TreeRoot)root).kind.equals("rowsets"))
							{
								GroupNode gn = (GroupNode)data;
								drag.groups.put(gn.name, gn);
								if (buf.length() > 0)
									buf.append('\n');
								buf.append(gn.name);
								if (names.length() > 0)
									names.append(',');
								names.append(gn.name);
							}
						}
					}
				}
				if (drag.params.size() > 0 || drag.connections.size() > 0 || drag.groups.size() > 0)
				{
					drag.attributes.put("title", names.toString());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					ObjectTransferable content = new ObjectTransferable(
							new Object[] { TransferUtil.toXml(drag, false), buf.toString() },
							new DataFlavor[] { TransferFlavors.docFlavor, DataFlavor.stringFlavor });
					clipboard.setContents(content, null);
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(this, e);
			}
		}
	}

	/**
	 * The menu opens only with a selection, so its actions have a path to work on.
	 */
	protected void showPopup(int x, int y)
	{
		if (tree.getSelectionPath() != null)
		{
			popupMenu.show(tree, x, y);
		}
	}

	/**
	 * Reloads the selected node only when it is itself a group root; a selected item leaves the
	 * tree as it is.
	 */
	protected void refresh()
	{
		if (tree.getSelectionPath() != null)
		{
			Object root = tree.getSelectionPath().getLastPathComponent();
			try
			{
				if (root instanceof TreeRoot)
					((TreeRoot)root).load();
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Removes the item at this path from the session's DragData according to its group root's
	 * kind, then runs updateParams or updateConnections for those two kinds; row-set groups are
	 * only removed. The tree is reloaded by delete, not here.
	 */
	private void removeNode(TreePath treeNode) throws HgException
	{
		Object node = treeNode.getLastPathComponent();
		Object root = treeNode.getParentPath().getLastPathComponent();
		if (root instanceof TreeRoot)
		{
			Object data = ((DefaultMutableTreeNode)node).getUserObject();

			if (((TreeRoot)root).kind.equals("params"))
			{
				session.getDragData().params.remove((OptionItem)data);
				session.getDragData().updateParams();
			}
			else if (((TreeRoot)root).kind.equals("dbconns"))
			{
				session.getDragData().connections.remove(((Config)data).name);
				session.getDragData().updateConnections();
			}
			else if (((TreeRoot)root).kind.equals("rowsets"))
			{
				session.getDragData().groups.remove(((GroupNode)data).name);
			}
		}
	}

	/**
	 * Removes every selected path deeper than a group root. If all selected paths share one
	 * parent, only that parent is reloaded when it is a group root; otherwise the whole tree is
	 * rebuilt from the DragData. Example: two parameters reload the parameter root, while a
	 * parameter and a connection rebuild everything.
	 */
	protected void delete()
	{
		if (tree.getSelectionPaths() != null)
		{
			try
			{
				TreePath[] paths = tree.getSelectionPaths();
				TreePath node = null;
				boolean del = false;
				boolean single = true;
				for (int i = 0; i < paths.length; i++)
				{
					// node holds the previous path's parent here, so any change of parent between
					// paths clears single.
					if (node != null && !node.equals(paths[i].getParentPath()))
					{
						single = false;
					}
					// One selected path deeper than a group root is enough to run removal for
					// every selected path below a group root.
					if (paths[i].getPath().length > 2)
						del = true;
					node = paths[i].getParentPath();
				}
				if (del)
				{
					for (int i = 0; i < paths.length; i++)
					{
						if (paths[i].getPath().length > 2)
							removeNode(paths[i]);
					}
					if (single)
					{
						// After the loop node is the last path's parent, which is the parent
						// shared by all paths when single holds.
						Object root = node.getLastPathComponent();
						try
						{
							if (root instanceof TreeRoot)
								((TreeRoot)root).load();
						}
						catch (Exception e)
						{
							ErrorLogger.log(e);
						}
					}
					else
					{
						tree.loadData(session.getDragData());
					}
					tree.updateUI();
				}
			}
			catch (Exception e)
			{
				ErrorLogger.log(this, e);
			}
		}
	}

	/**
	 * Edits the lead selection through its parent group root's editItem and then repaints; a
	 * selected tree root has no parent path and does nothing.
	 */
	protected void edit()
	{
		TreePath path = tree.getSelectionPath();
		if (path != null && path.getParentPath() != null)
		{
			Object node = path.getLastPathComponent();
			Object root = path.getParentPath().getLastPathComponent();
			if (root instanceof TreeRoot)
			{
				Object data = ((DefaultMutableTreeNode)node).getUserObject();
				((TreeRoot)root).editItem(data);
				tree.updateUI();
			}
		}
	}

	/**
	 * Runs addItem on each TreeRoot along the selected path and reloads it, so the new item shows
	 * up under its group root.
	 */
	protected void addNode()
	{
		if (tree.getSelectionPath() != null)
		{
			Object[] nodes = tree.getSelectionPath().getPath();
			if (nodes.length == 1)
			{
				// With only the tree root selected, row 1, the row after the root, is selected and
				// its path is used instead.
				tree.setSelectionInterval(1, 1);
				nodes = tree.getSelectionPath().getPath();
			}
			for (int i = 0; i < nodes.length; i++)
			{
				if (nodes[i] instanceof TreeRoot)
				{
					try
					{
						((TreeRoot)nodes[i]).addItem();
						((TreeRoot)nodes[i]).load();
						tree.updateUI();
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
				}
			}
		}
	}

	/**
	 * Selecting row 1 after loading gives the add button and the popup menu a selection to work on
	 * from the start.
	 */
	public void setDocument(DragData document)
	{
		tree.loadData(document);
		tree.setSelectionInterval(1, 1);
	}

	// the host of the XML data tree (TreeTransferHandler)

	/**
	 * The data is read from its source and not written back, so its nodes are dragged out, not
	 * moved inside the tree.
	 */
	public boolean isEditable()
	{
		return false;
	}

	/**
	 * Reads the document through the session on every call; the panel keeps no reference of its
	 * own.
	 */
	public DragData getDocument()
	{
		return session.getDragData();
	}

	/**
	 * The markup of the figure that the node gives with the drag type, showing ${path}.
	 */
	public String buildExpression(String path, int profile, String name)
	{
		// Example: path "a.b" gives the figure text "${a.b}", built for the current dragType and
		// then turned into transfer data.
		return TransferUtil.toTransferData(TransferFlavors.createFigure(session, dragType, "${" + path + "}", name));
	}
}
