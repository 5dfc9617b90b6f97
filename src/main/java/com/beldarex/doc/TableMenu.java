/*
 * Builds the table context menu: a submenu of row, column, merge and element-type commands,
 * followed by the items from TableMenuFactory. getActions creates the command objects once and
 * caches them by key. buildMenuItems and createToolBar both read from that map, so a menu item and
 * its toolbar button share one action. Every command acts on owner.getActiveField(), cast to
 * TableField.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;
import com.report.swing.ComponentRegistry;
import com.report.swing.Resource;
import com.alvotec.util.LocaleSettings;
import com.hg.doc.TableField;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Table Menu
 */
public class TableMenu extends JPopupMenu {
	/**
	 * Read when an action runs, not when it is created, so actions see the owner's active field at
	 * that moment.
	 */
	Document2 owner;

	/**
	 * Null until the first getActions call; the constructor triggers that through buildMenuItems.
	 */
	private HashMap actions;

	/**
	 * Constructor
	 */
	public TableMenu(Document2 owner) {
		super();
		this.owner = owner;
		// Table menu
		JMenu oMenuTab = new JMenu(LocaleSettings.getString("doc.CompTable"));
		oMenuTab.setIcon(Resource.getIcon("xtable"));
		// Entries that are not JMenuItem act as separator markers; buildMenuItems uses an empty
		// string for this.
		ArrayList menus = buildMenuItems();
		for (int i = 0; i < menus.size(); i++) {
			if (menus.get(i) instanceof JMenuItem) {
				oMenuTab.add((JMenuItem) menus.get(i));
			} else {
				oMenuTab.addSeparator();
			}
		}
		add(oMenuTab);

		// Factory items go straight onto the popup after the table submenu; each is cast to
		// JMenuItem.
		ArrayList oMenuItems = new TableMenuFactory(owner).createMenuItems();
		for (int i = 0; i < oMenuItems.size(); i++) {
			add((JMenuItem) oMenuItems.get(i));
		}
	}

	public HashMap getActions() {
		// Lazy creation gives every caller the same action objects; the keys used here must match
		// the ones looked up in buildMenuItems and createToolBar.
		if (actions == null) {
			actions = new HashMap();
			actions.put("insertRow", new CommandAction(LocaleSettings
					.getString("doc.InsertRow"), Resource.getIcon("addRow")) {
				// The cast needs a table to be the active field; any other field type makes it
				// throw ClassCastException. The row, column and merge edits call owner.refresh
				// afterward to redraw.
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).addRow();
					owner.refresh();
				}
			});
			actions.put("appendRow", new CommandAction(LocaleSettings
					.getString("doc.AppendRow"), Resource.getIcon("appendRow")) {
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).addRowBelow();
					owner.refresh();
				}
			});
			actions.put("insertCol", new CommandAction(LocaleSettings
					.getString("doc.InsertCol"), Resource.getIcon("addCol")) {
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).addColumn();
					owner.refresh();
				}
			});
			actions.put("appendCol", new CommandAction(LocaleSettings
					.getString("doc.AppendCol"), Resource.getIcon("appendCol")) {
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).addColumnRight();
					owner.refresh();
				}
			});
			actions.put("delRow", new CommandAction(LocaleSettings
					.getString("doc.DeleteRow"), Resource.getIcon("delRow")) {
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).deleteRows();
					owner.refresh();
				}
			});
			actions.put("delCol", new CommandAction(LocaleSettings
					.getString("doc.DeleteCol"), Resource.getIcon("delCol")) {
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).deleteColumns();
					owner.refresh();
				}
			});
			actions.put("merge", new CommandAction(LocaleSettings
					.getString("doc.MergeSplitCell"), Resource.getIcon("merge")) {
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).toggleMerge();
					owner.refresh();
				}
			});
			actions.put("toinput", new CommandAction(LocaleSettings
					.getString("doc.ToInput"), Resource.getIcon("textfield")) {
				// The element-type commands pass a fixed type name to applyElementType: textfield
				// here, rectangle in torect.
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).applyElementType("textfield");
				}
			});
			actions.put("torect", new CommandAction(LocaleSettings.getString("doc.ToRect"), Resource.getIcon("rectangle")) {
				public void actionPerformed(ActionEvent e) {
					((TableField) owner.getActiveField()).applyElementType("rectangle");
				}
			});
		}
		return actions;
	}

	private ArrayList buildMenuItems() {
		ArrayList menus = new ArrayList();
		HashMap actions = getActions();
		JMenuItem oMenuTabIns = new JMenuItem((CommandAction) actions.
                get("insertRow"));
		menus.add(oMenuTabIns);
		oMenuTabIns = new JMenuItem((CommandAction) actions.get("appendRow"));
		menus.add(oMenuTabIns);
		oMenuTabIns = new JMenuItem((CommandAction) actions.get("insertCol"));
		menus.add(oMenuTabIns);
		oMenuTabIns = new JMenuItem((CommandAction) actions.get("appendCol"));
		menus.add(oMenuTabIns);
		oMenuTabIns = new JMenuItem((CommandAction) actions.get("delRow"));
		menus.add(oMenuTabIns);
		oMenuTabIns = new JMenuItem((CommandAction) actions.get("delCol"));
		menus.add(oMenuTabIns);
		oMenuTabIns = new JMenuItem((CommandAction) actions.get("merge"));
		menus.add(oMenuTabIns);
		// Marks where the constructor inserts a separator, between the structure commands and the
		// two element-type commands.
		menus.add("");
		JMenuItem oMenuMode = new JMenuItem((CommandAction) actions.get("toinput"));
		menus.add(oMenuMode);
		oMenuMode = new JMenuItem((CommandAction) actions.get("torect"));
		menus.add(oMenuMode);
		return menus;
	}

	/**
	 * Builds a rollover toolbar with the same actions in the same order as the submenu, with a
	 * separator in the same place.
	 */
	public JToolBar createToolBar() {
		JToolBar bar = new DocToolBar(LocaleSettings.getString("doc.CompTable"));
		bar.setRollover(true);
		HashMap actions = getActions();
		bar.add((CommandAction) actions.get("insertRow"));
		bar.add((CommandAction) actions.get("appendRow"));
		bar.add((CommandAction) actions.get("insertCol"));
		bar.add((CommandAction) actions.get("appendCol"));
		bar.add((CommandAction) actions.get("delRow"));
		bar.add((CommandAction) actions.get("delCol"));
		bar.add((CommandAction) actions.get("merge"));
		ComponentRegistry.addSeparator(bar);
		bar.add((CommandAction) actions.get("toinput"));
		bar.add((CommandAction) actions.get("torect"));
		// The toolbar is returned hidden; showing it is left to the caller.
		bar.setVisible(false);
		return bar;
	}
}
