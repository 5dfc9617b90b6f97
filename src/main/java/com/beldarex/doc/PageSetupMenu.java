/*
 * A quick page-setup menu with submenus for paper size, orientation and margins. Every action
 * reads the active pane's PageSetup, changes fields on that object, then hands it back to the
 * active pane through apply, so both helpers must resolve to the same pane between the read and
 * the apply. Sizes and margins are in units of 96 per inch.
 */
package com.beldarex.doc;

import com.report.swing.BaseMenuItem;
import com.report.swing.Resource;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class PageSetupMenu extends BaseMenuItem {
    private Document2 owner;
    private ArrayList paperSizes;

    public PageSetupMenu(Document2 doc) {
        super(LocaleSettings.getString("doc.QuickPageSetup"), "");
        owner = doc;
        JMenu paperMenu = new JMenu(LocaleSettings.getString("doc.Paper"));
        popupMenu.add(paperMenu);
        MediaSizeName[] names = new MediaSizeName[] { MediaSizeName.ISO_A3, MediaSizeName.ISO_A4, MediaSizeName.ISO_A5,
                MediaSizeName.ISO_B4, MediaSizeName.ISO_B5 };
        String[] labels = new String[] { "A3", "A4", "A5", "B4", "B5" };
        paperSizes = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            MediaSize size = MediaSize.getMediaSizeForName(names[i]);
            // ISO sizes are converted from inches at 96 per inch and truncated, so A4, about 8.27
            // x 11.69 inches, gives 793 x 1122.
            if (size != null)
                paperSizes.add(new PaperSize(labels[i], (int) (size.getX(MediaSize.INCH) * 96.0F),
                        (int) (size.getY(MediaSize.INCH) * 96.0F)));
        }
        paperSizes.add(new PaperSize("400x300", 400, 300));
        paperSizes.add(new PaperSize("440x600", 440, 600));
        paperSizes.add(new PaperSize("640x480", 640, 480));
        paperSizes.add(new PaperSize("800x600", 800, 600));
        ActionListener paperListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each item's name is its index in paperSizes, which maps the click back to its
                // size; only width and height change, and other settings stay.
                PaperSize paperSize = (PaperSize) paperSizes
                        .get(RowConverter.toInt(((JMenuItem) e.getSource()).getName()));
                PageSetup setup = getPageSettings();
                setup.width = paperSize.width;
                setup.height = paperSize.height;
                applyPageSetup();
            }
        };
        for (int i = 0; i < paperSizes.size(); i++) {
            JMenuItem item = paperMenu.add(new JMenuItem(((PaperSize) paperSizes.get(i)).label));
            item.setName(String.valueOf(i));
            item.addActionListener(paperListener);
            // The separator follows the entry at index names.length - 1, which splits the ISO
            // sizes from the fixed pixel sizes when all five lookups succeed.
            if (i == names.length - 1) {
                paperMenu.addSeparator();
            }
        }
        JMenu dirMenu = new JMenu(LocaleSettings.getString("doc.PaperDirection"));
        popupMenu.add(dirMenu);
        JMenuItem item = dirMenu.add(new JMenuItem(LocaleSettings.getString("doc.PaperVertical"), Resource.getIcon("setup")));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PageSetup setup = getPageSettings();
                // Portrait puts the shorter side in width, so 1122 x 793 becomes 793 x 1122; a
                // page that is already portrait stays unchanged.
                int width = Math.min(setup.width, setup.height);
                int height = Math.max(setup.width, setup.height);
                setup.width = width;
                setup.height = height;
                applyPageSetup();
            }
        });
        item = dirMenu.add(new JMenuItem(LocaleSettings.getString("doc.PaperHorizontal"), Resource.getIcon("setup2")));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PageSetup setup = getPageSettings();
                // Landscape does the reverse and puts the longer side in width.
                int width = Math.max(setup.width, setup.height);
                int height = Math.min(setup.width, setup.height);
                setup.width = width;
                setup.height = height;
                applyPageSetup();
            }
        });
        JMenu marginMenu = new JMenu(LocaleSettings.getString("doc.PaperMargin"));
        popupMenu.add(marginMenu);
        ActionListener marginListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PageSetup setup = getPageSettings();
                // The item name is the margin in 96-per-inch units, such as 24 for a quarter inch,
                // and it is passed to setAllMargins.
                setup.setAllMargins(Integer.parseInt(((JMenuItem) e.getSource()).getName()));
                applyPageSetup();
            }
        };
        // The labels show inches while the names carry units: 0, 24, 48 and 96 match 0, 0.25, 0.5
        // and 1 inch at 96 per inch.
        String[][] margins = { { "0", LocaleSettings.getString("doc.NoMargin") },
                { "24", LocaleSettings.getString("doc.Inch", "0.25") },
                { "48", LocaleSettings.getString("doc.Inch", "0.5") },
                { "96", LocaleSettings.getString("doc.Inch", "1") } };
        for (int i = 0; i < margins.length; i++) {
            item = marginMenu.add(new JMenuItem(margins[i][1]));
            item.setName(margins[i][0]);
            item.addActionListener(marginListener);
        }
    }

    /**
     * Hands the edited settings to whichever pane is active at the time of the call.
     */
    protected void applyPageSetup() {
        owner.getActivePane().apply(getPageSettings());
    }

    protected PageSetup getPageSettings() {
        return owner.getActivePane().getPageSetup();
    }
}
