/*
 * A library panel that lists saved styles, renders a preview of each and applies the selected one
 * through the editor's style painter. loadItems builds StyleItem objects from the lib document and
 * saveLib writes them back. buildItem turns an item into a Figure, which renderItem paints and
 * createItem hands out for transfer. applyStyle runs from the brush button and from onOpen.
 */
package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.report.swing.ComponentRegistry;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

public class StyleLibPanel extends ItemListPanel {

    /**
     * Default library file name, shared by all instances and returned by getFileName.
     */
    public static String styleFile = "style.xdoc";

    protected String getFileName() {
        return styleFile;
    }

    public StyleLibPanel(Document2 context, String path) {
        super(context, path);
    }

    /**
     * The zoom is ignored: the item width is fixed at 192, and each cell gets 12 extra pixels
     * across and 32 down, so an item 192 wide and h high takes 204 by h+32.
     */
    protected void layoutSize(double zoom) {
        itemWidth = 192;
        panel.updateSize(itemWidth + 12, itemHeight + 32);
    }

    protected Figure createItem(int row) {
        Figure item = this.buildItem(lib, row);
        return item;
    }

    protected Object getItemValue(int row) {
        return TransferUtil.toTransferData(createItem(row));
    }

    public void insertItem(int row, Figure item) {
        items.add(row, new StyleItem(item));
    }

    private JButton brushButton;

    protected void initToolbar() {
        super.initToolbar();
        ComponentRegistry.register(toolbar);
        brushButton = new JButton(Resource.getIcon("gen&brush"));
        brushButton.setToolTipText(LocaleSettings.getString("doc.SetStyle"));
        toolbar.add(brushButton);
        brushButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                applyStyle();
            }
        });
    }

    protected void onOpen() {
        applyStyle();
    }

    private void applyStyle() {
        int row = selectedIndex(false);
        if (row >= 0) {
            // The painter's toggle is switched on only for the apply call and then off again,
            // leaving the painter unselected once the style is applied.
            editor.stylePainter.style = (StyleItem) items.get(row);
            editor.stylePainter.toggle.setSelected(true);
            editor.stylePainter.apply();
            editor.stylePainter.toggle.setSelected(false);
        }
    }

    protected String getItemLabel(Object item) {
        return ((StyleItem) item).getLabel();
    }

    protected String getLibKey() {
        return "styleLib";
    }

    protected String getStyleKey() {
        return "style";
    }

    protected String getLibTitle() {
        return LocaleSettings.getString("doc.StyleLib");
    }

    /**
     * Rebuilds lib in place by clearing its figures and blocks and refilling them from the items,
     * Figure nodes into figures and all others into blocks, then saves it under the name from
     * getStamp(). A locked library file is left untouched, and failures are only logged.
     */
    protected void saveLib() {
        if (DocUtils.isLocked(getLibFile())) {
            return;
        }
        try {
            DragData doc = this.lib;
            doc.fileName = getStamp();
            doc.figures.clear();
            doc.blocks.clear();
            for (int i = 0; i < items.size(); i++) {
                Element2 nd = ((StyleItem) items.get(i)).toNode(doc);
                if (nd instanceof Figure) {
                    doc.figures.add(nd);
                }
                else {
                    doc.blocks.add(nd);
                }
            }
            DocUtils.save(doc, doc.fileName);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected void loadItems() {
        items.clear();
        for (int i = 0; i < lib.figures.size(); i++) {
            StyleItem item = new StyleItem((Figure) lib.figures.get(i));
            items.add(item);
        }
        for (int i = 0; i < lib.blocks.size(); i++) {
            BlockElement block = (BlockElement) lib.blocks.get(i);
            StyleItem item;
            // A block whose single child is a Figure becomes one item for that figure; any other
            // block becomes an item itself, plus one item for each TextAttributeCollector child
            // after the first.
            if (block.children.size() == 1 && block.children.get(0) instanceof Figure) {
                item = new StyleItem((Figure) block.children.get(0));
                items.add(item);
            }
            else {
                item = new StyleItem(block);
                items.add(item);
                for (int j = 1; j < block.children.size(); j++) {
                    if (!(block.children.get(j) instanceof TextAttributeCollector))
                        continue;
                    item = new StyleItem((TextAttributeCollector) block.children.get(j));
                    items.add(item);
                }
            }
        }
    }

    protected Object getCurrentValue() {
        return editor.stylePainter.getValue(false);
    }

    protected Figure buildItem(DragData refDoc, int row) {
        Element2 nd = ((StyleItem) items.get(row)).toNode(refDoc);
        Figure item;
        // Non-figure nodes are wrapped in a new Figure named __blank with no group, so every item
        // can be painted and transferred as a Figure; all items get a default size of 96 by 24.
        if (nd instanceof BlockElement) {
            item = new Figure(refDoc);
            item.group = null;
            item.children.add(nd);
            item.name = "__blank";
        }
        else {
            item = (Figure) nd;
        }
        item.width = 96;
        item.height = 24;
        return item;
    }

    public BufferedImage renderItem(int row) {
        BufferedImage buffer = new BufferedImage(itemWidth, itemHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) buffer.getGraphics();
        ImageUtil.setRenderingHints(g);
        Rectangle rect = new Rectangle(0, 0, buffer.getWidth(), buffer.getHeight());
        g.setColor(Color.WHITE);
        g.fill(rect);
        Figure item = buildItem(lib, row);
        // The preview figure is one pixel smaller than the buffer each way, for example 191 wide
        // for an itemWidth of 192.
        item.width = buffer.getWidth() - 1;
        item.height = buffer.getHeight() - 1;
        item.paint(g);
        g.dispose();
        return buffer;
    }
}
