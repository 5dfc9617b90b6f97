package com.report.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileSystemView;

/**
 * The shared look of the program: registered components follow look-and-feel changes, popups open
 * at a given side of their anchor, and borders, colours and sizes come from one place.
 */
public class ComponentRegistry {
    /** Popup positions for showPopup: below, above, below and right aligned, right of. */
    public static final int BELOW = 1, ABOVE = 2, BELOW_RIGHT = 3, RIGHT = 4;

    private static ArrayList registered = new ArrayList();
    private static Frame mainFrame;

    /**
     * Applies the current look and feel to every open window and to each registered component
     * that is not in one, such as a popup or a dialog not yet shown.
     */
    public static void refreshAll() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            SwingUtilities.updateComponentTreeUI(windows[i]);
        }
        for (int i = 0; i < registered.size(); i++) {
            Component c = (Component) registered.get(i);
            if (SwingUtilities.getWindowAncestor(c) == null)
                SwingUtilities.updateComponentTreeUI(c);
        }
    }

    /**
     * Registers a component for refreshAll. The first frame registered becomes the main frame;
     * what is not a component is ignored.
     */
    public static void register(Object obj) {
        if (obj instanceof Component && !registered.contains(obj)) {
            registered.add(obj);
            if (mainFrame == null && obj instanceof Frame)
                mainFrame = (Frame) obj;
        }
    }

    /**
     * The registered main frame, else the first showing frame, else null.
     */
    public static Frame getMainFrame() {
        if (mainFrame != null)
            return mainFrame;
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
            if (frames[i].isShowing())
                return frames[i];
        return null;
    }

    /**
     * Shows the popup beside the anchor at one of BELOW, ABOVE, BELOW_RIGHT or RIGHT.
     */
    public static void showPopup(JComponent anchor, JPopupMenu popup, int position) {
        Dimension size = popup.getPreferredSize();
        int x = 0, y = anchor.getHeight();
        if (position == ABOVE)
            y = -size.height;
        else if (position == BELOW_RIGHT)
            x = anchor.getWidth() - size.width;
        else if (position == RIGHT) {
            x = anchor.getWidth();
            y = 0;
        }
        popup.show(anchor, x, y);
    }

    /**
     * Shows the component in a popup beside the anchor, as showPopup places it; the component
     * closes it by hiding its JPopupMenu ancestor.
     */
    public static void popup(JComponent anchor, JComponent content, int position) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(content);
        showPopup(anchor, popup, position);
    }

    /**
     * Adds the separator itself, since a toolbar's addSeparator may be one that calls this.
     */
    public static void addSeparator(JToolBar bar) {
        bar.add(new JToolBar.Separator(new Dimension(6, defaultHeight())));
    }

    public static Color getBorderColor() {
        Color c = UIManager.getColor("controlShadow");
        return c == null ? Color.GRAY : c;
    }

    public static Color selectionColor() {
        Color c = UIManager.getColor("textHighlight");
        return c == null ? new Color(0xB8CFE5) : c;
    }

    /** A one-pixel line in the border colour. */
    public static Border createBorder() {
        return BorderFactory.createLineBorder(getBorderColor());
    }

    /** The border of a swatch or cell: a line with a one-pixel gap inside. */
    public static Border getCellBorder() {
        return BorderFactory.createCompoundBorder(createBorder(),
                BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    /** The border of a panel: a line on top, with room around the content. */
    public static Border getPanelBorder() {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, getBorderColor()),
                BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }

    /** The height of a toolbar, a status bar or a one-line control. */
    public static int defaultHeight() {
        return 24;
    }

    public static void initPanel(JPanel panel) {
        panel.setBorder(getPanelBorder());
        register(panel);
    }

    public static void initChooser(JFileChooser chooser) {
        register(chooser);
    }

    /** Shows the icon at the left of a component's content, as a combo box shows it. */
    public static void installIcon(JComponent c, Icon icon) {
        c.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, icon.getIconWidth() + 2, 0, 0, icon),
                c.getBorder()));
    }

    /** Gives the frame holding the component (or the component itself, if a frame) the icon. */
    public static void setIcon(Component c, Image image) {
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        if (w != null)
            w.setIconImage(image);
    }

    /** The system icon of a file, or a placeholder icon for a path that does not exist. */
    public static Icon fileIcon(String path) {
        File file = new File(path);
        if (file.exists())
            return FileSystemView.getFileSystemView().getSystemIcon(file);
        return Resource.getIcon("file");
    }

    public static void setFixedSize(JComponent c, int width, int height) {
        Dimension d = new Dimension(width, height);
        c.setPreferredSize(d);
        c.setMinimumSize(d);
        c.setMaximumSize(d);
    }
}
