/*
 * Holds one page as a list of PageOp drawing operations, read at construction from the resource
 * named by the one-based page number, and derives everything else from that list. Painting hands
 * most ops to PageOp.paint with a graphics-state stack, while type-57 and type-60 ops are
 * collected once into hitRegions and linkRegions as {String, Shape} pairs that findHitAt,
 * findLinkAt and findAnchor search. buildHitMap records type-59 link targets, and buildLayers must
 * follow it, since it reads those targets to render linked layers into their own bitmaps for
 * paintLayers.
 */
package com.hg.jpdviewer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Page {
    /**
     * Drawing operations in file order; the items, regions, link targets and layers of the page
     * are all derived from this list.
     */
    protected ArrayList ops = new ArrayList();
    public Document document;
    public int pageIndex;
    public ArrayList transforms = new ArrayList();
    /**
     * Item list built on the first getItems call and returned unchanged afterwards.
     */
    private ArrayList items = null;
    /**
     * Decoded images keyed by the decimal resource number; placeholders for unreadable resources
     * are cached too, so a failing resource is read only once.
     */
    private HashMap imageCache = new HashMap();
    /**
     * Pairs {String key, Shape} from type-57 ops, null until paintPage, buildHitMap or findAnchor
     * fills it; keys starting with ANCHOR_PREFIX are anchor targets, which findLinkAt skips.
     */
    protected ArrayList hitRegions = null;
    /**
     * Pairs {String, Shape} from type-60 ops, created in the same step as hitRegions, so it is
     * non-null whenever hitRegions is.
     */
    protected ArrayList linkRegions = null;
    // Stack of extra images for layers
    private ArrayList layers = null;
    /**
     * Set by buildHitMap once any usable link target is found and returned by every later call.
     */
    private boolean hasLinks = false;
    private boolean linkMapBuilt = false;
    /**
     * Maps the number of type-24 ops seen before a type-59 op to that op's four int values;
     * buildLayers looks layers up by the same kind of count.
     */
    private HashMap linkTargets;
    /**
     * Scale of the last buildLayers run; both start at 0, and a repeat call with the same pair
     * returns at once.
     */
    private double scaleX;
    private double scaleY;
    private static final String ANCHOR_PREFIX = "@:";

    /**
     * Page index 0 reads resource "1", index 1 reads "2" and so on; all ops are read eagerly here.
     */
    public Page(Document document, int number) {
        this.document = document;
        this.pageIndex = number;
        OpReader r = new OpReader(openResource(String.valueOf(number + 1)), this);
        while (r.hasNext()) {
            ops.add(r.next());
        }
    }
    
    /**
     * Converts each type-61 op into an Item from its four args in order (String, Rectangle,
     * String, Map); with no such ops the list stays empty but is still cached.
     */
    public ArrayList getItems() {
        if (items == null) {
            items = new ArrayList();
            for (int j = 0; j < ops.size(); j++) {
                PageOp op = (PageOp)ops.get(j);
                // Item op
                if (op.type == 61) {
                    if (items == null) {
                        items = new ArrayList();
                    }
                    items.add(new Item((String)op.args[0], (Rectangle)op.args[1], (String)op.args[2], (Map)op.args[3]));
                }
            }
        }
        return items;
    }
    
    /**
     * Returns the first hit region containing the point whose key is not an anchor, or null; only
     * hitRegions is searched, and nothing is found before the regions are built.
     */
    public Object[] findLinkAt(int x, int y) {
        Object[] result = null;
        if (hitRegions != null) {
            // Find hit region
            for (int i = 0; i < hitRegions.size(); i++) {
                if (((Shape)((Object[])hitRegions.get(i))[1]).contains(x, y) && !((String)((Object[])hitRegions.get(i))[0]).startsWith(ANCHOR_PREFIX)) {
                    return (Object[])hitRegions.get(i);
                }
            }
        }
        return result;
    }

    /**
     * A link region wins over a hit region at the same point. For hit regions the returned array
     * may be a copy with a rewritten key, so the stored pair keeps its original text.
     */
    public Object[] findHitAt(int x, int y) {
        Object[] result = null;
        
        if (hitRegions != null) {
            // Link regions first
            for (int i = 0; i < linkRegions.size(); i++) {
                if (((Shape)((Object[])linkRegions.get(i))[1]).contains(x, y)) {
                    result = (Object[])linkRegions.get(i);
                    break;
                }
            }
            if (result == null) {
                // Then hit regions
                for (int i = 0; i < hitRegions.size(); i++) {
                    if (((Shape)((Object[])hitRegions.get(i))[1]).contains(x, y)) {
                        result = (Object[])hitRegions.get(i);
                        String s = (String)result[0];
                        // A key like data:abc%20d;base64,... becomes the percent-decoded text
                        // between the prefix and ";base64,", here "abc d"; if decoding throws, the
                        // undecoded text is kept.
                        if (s.startsWith("data:") && s.indexOf(";base64,") > 0) {
                            // Replace with new array so not to destroy the definition
                            Object[] nr = new Object[result.length];
                            for (int j = 0; j < nr.length; j++) {
                                nr[j] = result[j];
                            }
                            result = nr;
                            result[0] = s.substring("data:".length(), s.indexOf(";base64,"));
                            try {
                                result[0] = java.net.URLDecoder.decode((String)result[0], "UTF-8");
                            } catch (Exception ex) {
                                // Just return plain
                            }
                        } else {
                            // Cut at returns
                            if ( s.indexOf("\n") >= 0) {
                                // Only the first line of a multi-line key is returned, e.g. "a\nb"
                                // gives "a"; cloning keeps the stored pair unchanged.
                                result = result.clone();
                                result[0] = s.substring(0, s.indexOf("\n"));
                            }
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Page ops are requested by page number and images by "img" plus the resource number, both
     * through the document's stream lookup.
     */
    public InputStream openResource(String name) {
        return document.openStream(name);
    }
    
    /**
     * Returns the cached image for the resource number or loads "img"+n once; an IOException or a
     * null result from ImageIO yields a 2×10 grayscale placeholder that is cached like a real
     * image.
     */
    public BufferedImage getPageImage(int resourceNo) {
        BufferedImage r;
        String k = String.valueOf(resourceNo);
        if (imageCache.containsKey(k)) {
            return (BufferedImage)imageCache.get(k);
        } else {
            r = null;
            try {
                InputStream in = openResource("img" + k);
                try {
                    r = ImageIO.read(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (IOException ex) {
            }
            if (r == null) {
                // indicate a resource that cannot be read
                r = new BufferedImage(2, 10, BufferedImage.TYPE_BYTE_GRAY);
            }
            imageCache.put(k, r);
        }
        return r;
    }

    /**
     * Paints ops only when the document's paintOps flag is set, but always paints items and the
     * canvas; the two-argument form always paints ops.
     */
    public void paint(Graphics2D g) {
        paintPage(g, true, document.paintOps);
    }
    
    public void paint(Graphics2D g, boolean hr) {
        paintPage(g, hr, true);
    }
    
    /**
     * Draws in a fixed order: ops first, then items when hr is true, then the page's canvas on
     * top. gs is the graphics-state stack handed to each op, starting with g; with paintOps false
     * the regions are neither built nor changed.
     */
    private void paintPage(Graphics2D g, boolean hr, boolean paintOps) {
        // Transforms that ops register through addTransform are indexed per render, so the list is
        // reset before the ops run again.
        transforms.clear();
        ArrayList gs = new ArrayList();
        gs.add(g);
        boolean b = false;
        // Regions are collected only on the first paint of the ops, so repeated paints do not add duplicates.
        if (hitRegions == null && paintOps) {
            hitRegions = new ArrayList();
            linkRegions = new ArrayList();
            b = true;
        }
        if (paintOps) {
            // Print all graphic ops
            for (int j = 0; j < ops.size(); j++) {
                PageOp op = (PageOp)ops.get(j);
                if (op.type == 57) {
                    if (b) {
                        // args[0] is the region key and args[1] an index into document.shapes.
                        hitRegions.add(new Object[] {(String)op.args[0], document.shapes.get(((Integer)op.args[1]).intValue())});
                    }
                } else if (op.type == 60) {
                    if (b) {
                        linkRegions.add(new Object[] {(String)op.args[0], document.shapes.get(((Integer)op.args[1]).intValue())});
                    }
                } else {
                    // Paint all other ops
                    op.paint(gs, this, document.shapes);
                }
            }
        }

        if (hr) {
            // Print items
            ArrayList al = document.getItems(pageIndex, true);
            if (al != null) {
                for (int j = 0; j < al.size(); j++) {
                    Item it = (Item)al.get(j);
                    // Adjust bounds
                    Rectangle bounds = it.getComp().getBounds();
                    it.setLocation(null, 0, 0, 1d);
                    Rectangle r = it.getRect();
                    Item.printComp(g.create(r.x, r.y, r.width, r.height), it.getComp());
                    // Set to previous bounds
                    it.getComp().setBounds(bounds);
                }
            }
        }
        
        Canvas can = document.getCanvas(this.pageIndex);
        if (can != null) {
            can.draw(g);
        }
    }
    
    /**
     * Paint layer to a window
     * @return true if painting was done to the end of all layers, false otherwise.
     */
    public boolean paintLayers(Graphics2D g, int scrollX, int paintHeight) {
        // Draws each layer sheet at its offset; the result stays true only if every sheet reports
        // isBeyondSheet for scrollX. layers is set only by buildLayers, so that must run first.
        boolean result = true;
        for (int i = 0; i < layers.size(); i++) {
            PageSheet ls = (PageSheet)layers.get(i);
            BufferedImage image = ls.getPageImage(scrollX, paintHeight);
            if (image != null) {
                g.drawImage(image, ls.offsetX, ls.offsetY, null);
            }
            
            if (!ls.isBeyondSheet(scrollX)) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Does its work once per page; later calls only return the cached hasLinks. Also fills the
     * region lists if no paint has done so yet.
     */
    public boolean buildHitMap() {
        if (!linkMapBuilt) {
            boolean b = false;
            if (hitRegions == null) {
                hitRegions = new ArrayList();
                linkRegions = new ArrayList();
                b = true;
            }

            linkTargets = new HashMap();
            // Find links to layer
            ArrayList al = new ArrayList(); // One entry per layer begun so far
            for (int j = 0; j < ops.size(); j++) {
                PageOp op = (PageOp)ops.get(j);
                if (op.type == 57) {
                    if (b) {
                        hitRegions.add(new Object[] {(String)op.args[0], document.shapes.get(((Integer)op.args[1]).intValue())});
                    }
                } else if (op.type == 60) {
                    if (b) {
                        linkRegions.add(new Object[] {(String)op.args[0], document.shapes.get(((Integer)op.args[1]).intValue())});
                    }
                } else {
                    if (op.type == 24) {
                        // Each type-24 op adds one entry, so al.size() at a later type-59 op is
                        // the number of layer ops begun before it.
                        al.add(null);
                    } else if (op.type == 59) {
                        int k = 0;
                        // The four ints are copied by buildLayers into sheetKind, sheetIndex,
                        // pagesPerSheet and sheetLimit in this order; a kind of -2 or a zero third
                        // or fourth value drops the target.
                        int[] z = new int[] {((Integer)op.args[k++]).intValue(),
                                ((Integer)op.args[k++]).intValue(),
                                ((Integer)op.args[k++]).intValue(),
                                ((Integer)op.args[k++]).intValue()};
                        // Only link layers with a sheet and a non-zero size
                        if (z[0] != -2 && z[2] != 0 && z[3] != 0) {
                            linkTargets.put(new Integer(al.size()), z);
                            hasLinks = true;
                        }
                    }
                }
            }
            linkMapBuilt = true;
        }
        return hasLinks;
    }
    
    /**
     * Renders the page at the given scale into one bitmap for the page plus one per linked layer,
     * wraps each in a PageSheet, then gives each sheet the page number its sheet group starts at.
     * Needs buildHitMap first, since linkTargets is read here.
     */
    public void buildLayers(double scaleX, double scaleY) {
        // Build layer bitmaps on the fly
        if (this.scaleX == scaleX && this.scaleY == scaleY) {
            // Already done
            return;
        }
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Bitmap size is page size times scale, truncated; a page width of 600 at scale 1.5 gives
        // 900 pixels.
        BufferedImage b = new BufferedImage((int)(document.pageWidth * scaleX), (int)(document.pageHeight * scaleY), BufferedImage.TYPE_INT_ARGB);
        // Clean transformation cache
        transforms.clear();
        ArrayList gs = new ArrayList(); // The stack of the graphics states, starting with the current page
        ArrayList images = new ArrayList(); // The stack of the layer bitmaps
        Graphics2D z = (Graphics2D)b.getGraphics();
        Document.applyRenderingHints(z);
        
        z.scale(scaleX, scaleY);
        images.add(b);
        gs.add(z);
        // Pairs of graphics and link data of the layer bitmaps
        ArrayList al = new ArrayList();
        al.add(z);
        al.add(null);
        for (int i = 0; i < ops.size(); i++) {
            PageOp op = (PageOp)ops.get(i);
            if (op.type == 24) {
                Graphics2D gr;
                // The key is the current depth of the gs stack, matched against the layer counts
                // buildHitMap stored for type-59 ops.
                if (linkTargets.containsKey(new Integer(gs.size()))) {
                    // Mark this level as a link layer, use own bitmap and clip
                    BufferedImage b2 = new BufferedImage((int)(document.pageWidth * scaleX), (int)(document.pageHeight * scaleY), BufferedImage.TYPE_INT_ARGB);
                    // Remember current layer
                    images.add(b2);
                    gr = (Graphics2D)b2.getGraphics();
                    al.add(gr);
                    al.add(linkTargets.get(new Integer(gs.size())));
                } else {
                    // Inherit graphics state with clip
                    gr = (Graphics2D)((Graphics2D)gs.get(op.stateIndex)).create();
                }
                Document.applyRenderingHints(gr);
                // Whichever graphics is used takes the transform, including the scale, of the
                // state the op refers to, so a separate link bitmap draws at the same place as its
                // parent.
                gr.setTransform(((Graphics2D)gs.get(op.stateIndex)).getTransform());
                gs.add(gr);
            } else {
                op.paint(gs, this, document.shapes);
            }
        }
        // Now really all layers are drawn. Clip their bitmaps.
        Canvas can = document.getCanvas(this.pageIndex);
        // The canvas is drawn onto the page bitmap only, not onto link layer bitmaps.
        if (can != null) {
            can.draw(z);
        }
        
        BufferedImage b2 = null;
        layers = new ArrayList();
        for (int i = 0; i < images.size(); i++) {
            b = (BufferedImage)images.get(i);
            Graphics2D lx = (Graphics2D)al.get(i * 2);
            PageSheet ls = new PageSheet();
            layers.add(ls);
            int[] re = (int[])al.get(i * 2 + 1);
            
            if (re != null) {
                // re == null is for page layer
                Rectangle c = lx.getClipBounds();
                // Without a clip the layer may draw on the whole page, so its sheet is its whole bitmap.
                if (c == null) {
                    ls.sheetImage = b;
                } else {
                    // clip image
                    b2 = new BufferedImage((int)(c.width * scaleX), (int)(c.height * scaleY), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D z2 = (Graphics2D)b2.getGraphics();
                    z2.drawImage(b, (int)(-lx.getTransform().getTranslateX()), (int)(-lx.getTransform().getTranslateY()), null);
                    ls.sheetImage = b2;
                    ls.offsetX = (int)lx.getTransform().getTranslateX();
                    ls.offsetY = (int)lx.getTransform().getTranslateY();
                }

                ls.sheetKind = re[0];
                ls.sheetIndex = re[1];
                ls.pagesPerSheet = re[2];
                ls.sheetLimit = re[3];
            } else {
                // Page layer, do not trim
                ls.sheetImage = b;
            }
            
        }
        
        b2 = null;
        // For each sheet index, ho keeps the largest pagesPerSheet among its sheets, ignoring
        // sheets of kind -2.
        HashMap ho = new HashMap();
        // Get aggregated maximum for each sheet
        for (int i = 0; i < layers.size(); i++) {
            PageSheet ls = (PageSheet)layers.get(i);
            
            if (ls.sheetKind != -2) {
                if (ho.containsKey(new Integer(ls.sheetIndex))) {
                    if (ls.pagesPerSheet > ((Integer)ho.get(new Integer(ls.sheetIndex))).intValue()) {
                        ho.put(new Integer(ls.sheetIndex), new Integer(ls.pagesPerSheet));
                    }
                } else {
                    ho.put(new Integer(ls.sheetIndex), new Integer(ls.pagesPerSheet));
                }
            }
        }

        ArrayList sortedKeys = new ArrayList();
        sortedKeys.addAll(ho.keySet());
        Collections.sort(sortedKeys);        
        // Sheets start after the page layer's own count
        int firstPage = ((PageSheet)layers.get(0)).pagesPerSheet;
        for (int i = 0; i < sortedKeys.size(); i++) {
            for (int j = 0; j < layers.size(); j++) {
                PageSheet ls = (PageSheet)layers.get(j);

                if (ls.sheetKind != -2 && ls.sheetIndex == ((Integer)sortedKeys.get(i)).intValue()) {
                    ls.firstPage = firstPage;
                }
            }
            firstPage += ((Integer)ho.get(sortedKeys.get(i))).intValue();
        }
    }
    
    /**
     * Collects type-5 and type-56 ops as SearchEntry items with x from args[3] and y from args[4]
     * minus args[5]; an entry with the same y as the one before it is appended to that one, so
     * "Chap" and "ter" on one line give "Chapter".
     */
    public ArrayList getOutlineEntries() {
        ArrayList h = new ArrayList();
        SearchEntry p = null;
        for (int i = 0; i < ops.size(); i++) {
            PageOp op = (PageOp)ops.get(i);
            if (op.type == 5 || op.type == 56) {
                SearchEntry k = new SearchEntry((String)op.args[0], pageIndex, ((Float)op.args[3]).intValue(), ((Float)op.args[4]).intValue() - ((Integer)op.args[5]).intValue());
                if (p != null && p.y == k.y) {
                    // Join at this height
                    String s = p.text;
                    p.text = s + k.text;
                } else {
                    h.add(k);
                    p = k;
                }
            }
        }
        return h;
    }
    
    public ArrayList getPageLinks() {
        return document.getLinks();
    }

    /**
     * Returns the transform registered at that index during the current render, or null when out
     * of range.
     */
    public AffineTransform getTransform2(int index) {
        if (index >= 0 && index < transforms.size()) {
            return (AffineTransform)transforms.get(index);
        }
        return null;
    }
    
    /**
     * Adds a transform only if no equal one is present (indexOf uses equals), so an index keeps
     * pointing at the same transform during a render.
     */
    public void addTransform(AffineTransform at) {
        if (transforms.indexOf(at) < 0) {
            transforms.add(at);
        }
    }

    /**
     * Returns {pageIndex, x, y} of the bounding-box corner of the region whose key is "@:" plus
     * the given key, or null. With no regions yet, a paint to a throwaway 1×1 image without items
     * builds them.
     */
    public int[] findAnchor(String key) {
        key = ANCHOR_PREFIX + key;
        if (hitRegions == null) {
            // Build hit regions only
            paintPage((Graphics2D)new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics(), false, true);
        }

        for (int i = 0; i < hitRegions.size(); i++) {
            if (((String)((Object[])hitRegions.get(i))[0]).equals(key)) {
                Point p = ((Shape)((Object[])hitRegions.get(i))[1]).getBounds().getLocation();
                return new int[] {pageIndex, p.x, p.y};
            }
        }
        return null;
    }
}
