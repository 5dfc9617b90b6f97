/*
 * A toolbar button that opens a popup of value kinds and inserts the value the user enters into
 * the button's text field. Each menu item carries its kind as its component name. One shared
 * listener builds a single-option ValueDialog for that kind and, when it is confirmed, passes the
 * result to insert, which notifies the value listeners.
 */
package com.beldarex.doc;

import com.report.swing.ComponentRegistry;
import com.report.swing.Resource;
import com.report.swing.ToolbarButton;
import com.alvotec.util.LocaleSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class InsertMenuPanel extends ToolbarButton {

    private DocPanel parent;
    private Document2 context;
    private JPopupMenu menu;

    public InsertMenuPanel(DocPanel parent, Document2 context) {
        this.parent = parent;
        this.context = context;
        menu = new JPopupMenu();
        ActionListener al = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The item's name, set in the loop below, becomes the option type handed to the
                // dialog.
                String type = ((JMenuItem) e.getSource()).getName();
                ArrayList<OptionItem> items = new ArrayList<OptionItem>();
                OptionItem item = new OptionItem();
                item.type = type;
                items.add(item);
                ValueDialog dlg = new ValueDialog(items, "", InsertMenuPanel.this.context);
                dlg.setTitle(LocaleSettings.getString("doc.a.Value"));
                dlg.setSize(300, dlg.getHeight());
                dlg.setLocationRelativeTo(InsertMenuPanel.this);
                dlg.setVisible(true);
                // confirmed is read as soon as setVisible returns; when it is false nothing is
                // inserted.
                if (dlg.confirmed) {
                    InsertMenuPanel.this.insert(dlg.getResult(item.label));
                }
            }
        };
        // types, labels and iconResIds are parallel by index and must keep the same length,
        // because the loop indexes all three up to the length of types.
        String[] types = "data,image,file,date,shape,color".split(",");
        String[] labels = "doc.TableData,doc.input.image,swing.File,doc.input.date,doc.CompPath,doc.input.color"
                .split(",");
        String[] iconResIds = "table,img,open,date,path,color".split(",");
        for (int i = 0; i < types.length; i++) {
            JMenuItem item = new JMenuItem(LocaleSettings.getString(labels[i]),
                    Resource.getIcon(iconResIds[i]));
            item.setName(types[i]);
            item.addActionListener(al);
            menu.add(item);
        }
    }

    /**
     * Puts the value in the text at the caret, in place of the selection, and tells the listeners
     * of the property "value".
     */
    protected void insert(String value) {
        valueField.replaceSelection(value);
        firePropertyChange("value", null, getValue());
    }

    protected void execute() {
        ComponentRegistry.showPopup(anchor, menu, 4);
    }
}
