package com.report.swing;

import com.alvotec.util.LocaleSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * This class extends the basic JPopupMenu to provide cut/copy/paste/delete for
 * various JComponents. The JPopupMenu is shared among all the components, so
 * the install method is applied to all the components.
 */
public class EditPopupMenu extends JPopupMenu implements
        MouseListener, ActionListener {

    private JComponent target; // The component on which the popup menu applies

    // These are the various menu items.
    private JMenuItem cutItem = new JMenuItem(LocaleSettings.getString("swing.Cut"), Resource
            .getIcon("cut")), copyItem, pasteItem, deleteItem, selectAllItem;

    /**
     * One shared menu serves every installed component. target records which component opened it
     * last.
     */
    private static EditPopupMenu instance = new EditPopupMenu();

    /**
     * Only a mouse listener is added. The accelerators shown on the items display keys but do not
     * bind them on the component.
     */
    public static void install(JComponent com) {
        com.addMouseListener(instance);
    }

    private void setTarget(JComponent target) {
        this.target = target;
    }

    public EditPopupMenu() {
        cutItem.addActionListener(this);
        copyItem = new JMenuItem(LocaleSettings.getString("swing.Copy"), Resource.getIcon("copy"));
        copyItem.addActionListener(this);
        pasteItem = new JMenuItem(LocaleSettings.getString("swing.Paste"), Resource.getIcon("paste"));
        pasteItem.addActionListener(this);
        deleteItem = new JMenuItem(LocaleSettings.getString("swing.Delete"), Resource.getIcon("delete"));
        deleteItem.addActionListener(this);
        selectAllItem = new JMenuItem(LocaleSettings.getString("swing.SelectAll"), Resource
                .getIcon("selectall"));
        selectAllItem.addActionListener(this);

        this.add(cutItem);
        this.add(copyItem);
        this.add(pasteItem);
        this.add(deleteItem);
        this.addSeparator();
        this.add(selectAllItem);

        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                InputEvent.CTRL_MASK));
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                InputEvent.CTRL_MASK));
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                InputEvent.CTRL_MASK));
        deleteItem
                .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        selectAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                InputEvent.CTRL_MASK));

    }

    // When the right mouse button is clicked on an enabled component,
    // make it the active component, and show the popup menu.
    public void mouseClicked(MouseEvent e) {
        // The menu opens on a completed right-button click, not on the platform's popup trigger.
        if (e.getButton() == MouseEvent.BUTTON3) {
            JComponent c = (JComponent) e.getSource();
            if (c.isEnabled()) {
                setTarget(c);
                this.show(c, e.getX(), e.getY());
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
        Action action = null;

        // Get the actions the target component supports.
        Object obj = e.getSource();
        // target is set only by mouseClicked. An action fired before any right-click would
        // dereference null.
        ActionMap actionMap = target.getActionMap();

        // Figure out which menu item the user selected,
        // and get the corresponding action from the target component.
        if (obj == cutItem)
            action = actionMap.get("cut");
        else if (obj == copyItem)
            action = actionMap.get("copy");
        else if (obj == pasteItem)
            action = actionMap.get("paste");
        else if (obj == selectAllItem)
            action = actionMap.get("select-all");
        else if (obj == deleteItem)
            action = actionMap.get("delete-next");

        // The action is looked up in the target's own ActionMap by name. A component that lacks a
        // key, or has disabled it, silently ignores that menu item.
        if (action != null && action.isEnabled()) {
            // Perform the action.
            action.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED,
                    (String) action.getValue(Action.NAME)));
        }
    }

}
