/*
 * Base for viewers of a Document2: it holds the viewer, the page list and the current document,
 * keeps an attached frame's title in step with the document, and lazily creates a toolbar. Two
 * check menu items hold whether the toolbar and navigation panel are shown. View methods return
 * neutral defaults, static helpers supply a translucent selection colour and draw a scaled shape
 * outlined in it, and outline entries can be found by a comma-separated path of one-based
 * positions.
 */
package com.hg.jpdviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class ViewerBase {
    protected JpdViewer jpdViewer;
    protected ArrayList pageList;
    private JFrame f;
    protected Document2 document;
    protected JToolBar toolBar;
    /**
     * The selected state of these check items is the visibility flag itself; the setters below
     * only change the check mark.
     */
    protected JMenuItem showToolBarItem = new JCheckBoxMenuItem(Resource.getString("jpd.ToolBar"));
    protected JMenuItem showSidePanelItem = new JCheckBoxMenuItem(Resource.getString("jpd.Navigation"));
    /**
     * Selection colour computed on first use and cached for all later calls.
     */
    private static Color auswahlFarbe = null;
    
    public ViewerBase(JpdViewer viewer, ArrayList pageList) {
        this.jpdViewer = viewer;
        this.pageList = pageList;
    }
    
    /**
     * Returns a new empty panel on each call, so setDocument's requestFocus acts on a panel that
     * is not shown.
     */
    public JComponent getPageView() {
        return new JPanel();
    }
    
    /**
     * Reads the document title, so a document must be set before a frame is attached.
     */
    public void attachFrame(JFrame f) {
        this.f = f;
        f.setTitle(document.title);
    }
    
    public String getTitle() {
        return document.title;
    }

    public void onLayoutChanged(int pagesX, int pagesY, int paddingTop) {
    }

    /**
     * Three zero padding values.
     */
    public int[] getDefaultPadding() {
        return new int[3];
    }

    public Point2D getZoomPoint() {
        return new Point2D.Double(1d, 1d);
    }
    
    /**
     * The title is updated only when a frame is attached; otherwise attachFrame sets it later.
     */
    public void setDocument(Document2 doc) {
        this.document = doc;
        getPageView().requestFocus();
        if (f != null) {
            f.setTitle(doc.title);
        }
    }

    /**
     * The current position as {page, x, y}; the base class has no view and answers the first
     * page.
     */
    public int[] getPageSelection() {
        // Returns {0, 0, 0}.
        return new int[3];
    }

    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = new JToolBar();
        }
        return toolBar;
    }
    
    public boolean isNavigationVisible() {
        return showSidePanelItem.isSelected();
    }

    public boolean isToolBarVisible() {
        return showToolBarItem.isSelected();
    }
    
    public void setToolBarVisible(boolean b) {
        showToolBarItem.setSelected(b);
    }
    
    public void setNavigationVisible(boolean b) {
        showSidePanelItem.setSelected(b);
    }
    
    public static Color getSelectionColor() {
        if (auswahlFarbe == null) {
            // Takes the look-and-feel list selection colour, or gray when none is defined, and
            // gives it alpha 192 of 255; later look-and-feel changes are not picked up because of
            // the cache.
            auswahlFarbe = UIManager.getColor("List.selectionBackground");
            if (auswahlFarbe == null) {
                auswahlFarbe = Color.gray;
            }
            auswahlFarbe = new Color(auswahlFarbe.getRed(), auswahlFarbe.getGreen(), auswahlFarbe.getBlue(), 192);
        }
        return auswahlFarbe;
    }
    
    /**
     * Scales the shape, moves it to s plus one pixel and draws a half-transparent white stroke
     * 5·scaleX wide, then moves it back one pixel and draws the selection colour over it with the
     * same stroke, leaving a light edge down and right. The stroke is reset afterwards, the colour
     * is not.
     */
    public static void drawOutlined(Graphics2D g, Shape shape, Point s, double scaleX, double scaleY) {
        g.setColor(new Color(255, 255, 255, 128));
        g.setStroke(new BasicStroke((float)(5d * scaleX), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        AffineTransform tx = new AffineTransform();
        tx.scale(scaleX, scaleY);
        shape = tx.createTransformedShape(shape);
        tx = new AffineTransform();
        tx.translate(s.x + 1, s.y + 1);
        shape = tx.createTransformedShape(shape);
        g.draw(shape);

        tx = new AffineTransform();
        tx.translate(-1d, -1d);
        shape = tx.createTransformedShape(shape);
        g.setColor(getSelectionColor());
        g.draw(shape);
        g.setStroke(new BasicStroke());    
    }
    
    /**
     * Get an outline entry by its path, e.g. 1,2, which is item number 2 of sub entries of item 1 of the root entries
     */
    protected Destination findOutlineByPath(String path) {
        // Non-numeric parts count as 1 and out-of-range numbers are skipped without descending; an
        // empty path gives the first root entry, and "2,x,9" gives the first child of the second
        // root entry when that child has fewer than nine entries below it.
        String[] xp =  path.split(",");
        ArrayList ar = document.outlines;
        Destination pr = null;
        if (ar != null) {
            for (int i = 0; i < xp.length; i++) {
                int k;
                try {
                    k = Integer.parseInt(xp[i]);
                } catch (Exception ex) {
                    k = 1;
                }
                if (k > 0 && k <= ar.size()) {
                    // Pick dest
                    pr = (Destination)ar.get(k - 1);
                    // Descent into further path
                    ar = pr.children;
                }
            }
        }
        return pr;
    }

    /**
     * Uses toolBar directly, so getToolBar must have created it; the separator runs across the
     * bar, 2×20 in a horizontal bar and 20×2 otherwise.
     */
    public void addToolBarSeparator() {
        JSeparator s = new JSeparator(toolBar.getOrientation() == JToolBar.HORIZONTAL ? JSeparator.VERTICAL : JSeparator.HORIZONTAL);
        if (toolBar.getOrientation() == JToolBar.HORIZONTAL) {
            s.setMaximumSize(new Dimension(2, 20));
        } else {
            s.setMaximumSize(new Dimension(20, 2));
        }
        s.setSize(s.getMaximumSize());
        toolBar.add(s);
    }
}
