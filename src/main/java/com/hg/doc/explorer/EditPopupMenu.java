/*
 * Provides one shared right-click menu with Copy, Paste and Delete for any component passed to
 * install. A right click on an enabled component makes it the target and shows the menu at the
 * click point. Choosing an item looks up "copy", "paste" or "delete" in the target's ActionMap and
 * runs that action only if it exists and is enabled. Components opt in by registering actions
 * under those keys, as DocBrowser does for delete.
 */
package com.hg.doc.explorer;

import com.report.swing.Resource;
import com.alvotec.util.LocaleSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class EditPopupMenu extends JPopupMenu implements MouseListener,
		ActionListener {

	private JComponent target;

	private JMenuItem copyItem = new JMenuItem(LocaleSettings.getString("swing.Copy"),
			Resource.getIcon("copy"));

	private JMenuItem pasteItem;

	private JMenuItem deleteItem;

	/**
	 * Every installed component shares this one menu, so target always reflects the last
	 * right-clicked component.
	 */
	private static EditPopupMenu instance = new EditPopupMenu();

	public static void install(JComponent c) {
		c.addMouseListener(instance);
	}

	private void setTarget(JComponent t) {
		target = t;
	}

	public EditPopupMenu() {
		copyItem.addActionListener(this);

		pasteItem = new JMenuItem(LocaleSettings.getString("swing.Paste"), Resource
				.getIcon("paste"));
		pasteItem.addActionListener(this);

		deleteItem = new JMenuItem(LocaleSettings.getString("swing.Delete"),
				Resource.getIcon("delete"));
		deleteItem.addActionListener(this);

		add(copyItem);
		add(pasteItem);
		add(deleteItem);

		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				ActionEvent.CTRL_MASK));
		pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
				ActionEvent.CTRL_MASK));
		deleteItem.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}

	public void mouseClicked(MouseEvent e) {
		// The menu opens on a completed right-button click, not on press.
		if (e.getButton() == MouseEvent.BUTTON3) {
			JComponent c = (JComponent) e.getSource();
			if (c.isEnabled()) {
				instance.setTarget(c);
				instance.show(c, e.getX(), e.getY());
			}
		}
	}

	public void mousePressed(MouseEvent e) {

	}

	public void mouseReleased(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	public void actionPerformed(ActionEvent e) {
		Action a = null;
		Object s = e.getSource();
		ActionMap actionMap = target.getActionMap();

		if (s == copyItem) {
			a = actionMap.get("copy");

		} else if (s == pasteItem) {
			a = actionMap.get("paste");
			
		} else if (s == deleteItem) {
			a = actionMap.get("delete");
		}

		if (a != null && a.isEnabled()) {
			// The event's source is the target, so the action works on that component, with the
			// action's name as the command.
			a.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_FIRST,
					(String) a.getValue(Action.NAME)));
		}
	}
}
