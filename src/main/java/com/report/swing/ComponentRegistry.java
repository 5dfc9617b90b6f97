package com.report.swing;

import java.awt.Window;

import javax.swing.SwingUtilities;

public class ComponentRegistry {
    /**
     * Applies the current look and feel to every open window.
     */
    public static void refreshAll() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            SwingUtilities.updateComponentTreeUI(windows[i]);
        }
    }
}
