package com.beldarex.doc;

import com.report.swing.ComponentRegistry;
import com.report.swing.EditableCombo;
import com.report.swing.Resource;
import com.alvotec.util.LocaleSettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * This class is an automatically layouting toolbar. All added components are laid out by an
 * OverflowLayout. If the DocToolBar has too little space to display all components, then the additonal components
 * will be added to a pop up menu.
 */
public class DocToolBar extends JToolBar implements Runnable {
    /**
     * Hides the overflow menu when one of its items is clicked. For a ToolBarButton it is shown
     * again on a later event, so the menu stays open.
     */
    private ActionListener menuItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (overflowMenu != null) {
                overflowMenu.setVisible(false);
                if (e.getSource() instanceof ToolBarButton) {
                    SwingUtilities.invokeLater(DocToolBar.this);
                }
            }
        }
    };

    /**
     * Pop up menu holding the components that don't fit into the toolbar.
     */
    private JPopupMenu overflowMenu;
    /**
     * Button that shows the pop up menu with the additional components.
     */
    private JButton overflowButton;

    /** Creates a DocToolBar. */
    public DocToolBar() {
        this(HORIZONTAL);
    }

    /** Creates a DocToolBar. */
    public DocToolBar(int orientation) {
        this(LocaleSettings.getString("swing.ToolBar"), orientation);
    }

    /** Creates a DocToolBar. */
    public DocToolBar(String name) {
        this(name, HORIZONTAL);
    }

    /** Creates a DocToolBar. */
    public DocToolBar(String name, int orientation) {
        // Vertical and horizontal bars get different OverflowLayout arguments; setOrientation
        // repeats this choice, so the two must stay in step.
        super(name, orientation);
        OverflowLayout layout;
        if (orientation == VERTICAL) {
            layout = new OverflowLayout(this, 3);
        } else {
            layout = new OverflowLayout(this, 2);
        }
        setLayout(layout);
        setRollover(true);

        // create pop up menu
        overflowMenu = new JPopupMenu();

        // create overflow button
        overflowButton = new JButton(Resource.getIcon(orientation == VERTICAL ? "pop1"
                : "pop2"));
        overflowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (getOrientation() == HORIZONTAL) {
                    // Opens the menu just below the button on a horizontal bar, and just to its
                    // right on a vertical one.
                    overflowMenu.show(overflowButton, 0, (int) overflowButton.getPreferredSize().getHeight());
                } else {
                    overflowMenu.show(overflowButton, (int) overflowButton.getPreferredSize().getWidth(), 0);
                }
            }
        });
    }

    /**
     * Appends a toolbar to this one. The method adds a separator between the last component in
     * this DocToolBar and the first component of the given toolbar. Then the given toolbar
     * will be emptied.
     */
    public void appendToolBar(JToolBar bar) {
        addSeparator();
        int componentCount = bar.getComponentCount();
        // Always takes index 0, because adding a component here removes it from bar and the next
        // one moves up.
        for (int i = 0; i < componentCount; i++) {
            add(bar.getComponent(0));
        }
        // The merged name joins both toolbar names with "、".
        setName(getName() + "、" + bar.getName());
    }

    /**
     * Run later by menuItemListener to show the overflow menu again.
     */
    public void run() {
        overflowMenu.setVisible(true);
    }

    /** Adds a separator to this DocToolBar. */
    public void addSeparator(Dimension size) {
        ComponentRegistry.addSeparator(this);
    }

    public void setOrientation(int o) {
        super.setOrientation(o);
        if (overflowButton != null) {
            overflowButton.setIcon(Resource.getIcon(o == VERTICAL ? "pop1" : "pop2"));
        }
        OverflowLayout layout;
        if (o == VERTICAL) {
            layout = new OverflowLayout(this, 3);
        } else {
            layout = new OverflowLayout(this, 2);
        }
        setLayout(layout);
    }

    /**
     * Moves every overflow item back onto the bar, then moves trailing components into the menu
     * until the bar fits in the new width, or height when vertical.
     */
    public void setBounds(int x, int y, int width, int height) {

        Dimension oldSize = getSize();
        boolean sizeChanged = oldSize.width != width || oldSize.height != height;

        // An exception from the superclass is swallowed, so the relayout below still runs.
        try {
            super.setBounds(x, y, width, height);
        } catch (Exception e) {
        }

        if (!sizeChanged) {
            return;
        }

        // Move the overflow components back onto the toolbar
        if (overflowMenu.getComponentCount() > 0) {
            remove(overflowButton);

            int componentCount = overflowMenu.getComponentCount();
            for (int i = 0; i < componentCount; i++) {
                // Always index 0: each pass removes that entry from the menu, so the original
                // order is kept.
                Component comp = overflowMenu.getComponent(0);
                if (comp instanceof OverflowItem) {
                    overflowMenu.remove(comp);
                    // An EditableCombo was wrapped in an OverflowItem for the menu; it is
                    // unwrapped here.
                    add(((OverflowItem) comp).component);
                } else if (comp instanceof JPopupMenu.Separator) {
                    overflowMenu.remove(comp);
                    addSeparator();
                } else {
                    if (comp instanceof AbstractButton) {
                        ((AbstractButton) comp).removeActionListener(menuItemListener);
                    }
                    add(comp);
                }
            }
        }

        // Ends when the bar fits or has no components left.
        for (int i = getComponentCount(); i > 0; i = getComponentCount()) {
            int overflow = 0;
            if (getOrientation() == HORIZONTAL) {
                overflow = (int) getPreferredSize().getWidth()
                        + (overflowMenu.getComponentCount() > 0 ? overflowButton.getSize().width : 0);
                if (overflow <= width) {
                    break;
                }
            } else {
                overflow = (int) getPreferredSize().getHeight()
                        + (overflowMenu.getComponentCount() > 0 ? overflowButton.getSize().height : 0);
                if (overflow <= height) {
                    break;
                }
            }
            // Takes the last component and inserts it at menu index 0, so the menu keeps toolbar
            // order.
            Component comp = getComponent(i - 1);
            if (comp instanceof EditableCombo) {
                remove(comp);
                // A combo is wrapped in an OverflowItem before it goes into the menu.
                comp = new OverflowItem((EditableCombo) comp);
            }
            if (comp instanceof JSeparator) {
                remove(comp);
                // A toolbar separator becomes a popup separator.
                overflowMenu.add(new JPopupMenu.Separator(), 0);
            } else {
                if (comp instanceof AbstractButton) {
                    ((AbstractButton) comp).addActionListener(menuItemListener);
                }
                overflowMenu.add(comp, 0);
            }
        }

        if (overflowMenu.getComponentCount() > 0) {
            // The button is added last, so it always sits after the visible components.
            add(overflowButton);
        }
    }

    /**
     * Lays the toolbar out again, as its commands now are (shown or hidden).
     */
    public void refresh() {
        revalidate();
        repaint();
    }
}
