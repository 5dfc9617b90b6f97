/*
 * Produces transition frames between two page images: the caller gives the start image, target
 * image, frame count and effect, then asks renderFrame for frames 0 to rounds-1, each returned as
 * a new ARGB image also kept in output. Slide effects squeeze both images into moving strips; the
 * others draw the start image and then the target through a growing clip, with an offset or a
 * rotation, faded in by frame. The last frame is always an exact copy of the target.
 */
package com.hg.jpdviewer;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Render animations used for eventually changing contents of a view or a presentation
 */
public class PageAnimator {
    public static final int HIDDEN = -2;
    public static final int RANDOM = -1;
    public static final int SLIDE_FROM_LEFT_WIPE = 0;
    public static final int WIPE_FROM_RIGHT = 1;
    public static final int WIPE_FROM_TOP = 2;
    public static final int WIPE_FROM_BOTTOM = 3;
    public static final int WIPE_FROM_CENTER = 4;
    public static final int STRIPES_VERTICAL = 5;
    public static final int STRIPES_HORIZONTAL = 6;
    public static final int CLOCK_1 = 7;
    public static final int CLOCK_2 = 8;
    public static final int CLOCK_3 = 9;
    public static final int CLOCK_4 = 10;
    public static final int CLOCK_8 = 11;
    public static final int SCROLL_FROM_LEFT = 12;
    public static final int SCROLL_TO_RIGHT = 13;
    public static final int SCROLL_FROM_TOP = 14;
    public static final int SCROLL_TO_BOTTOM = 15;
    public static final int DIAGONAL_TOP_LEFT = 16;
    public static final int DIAGONAL_TOP_RIGHT = 17;
    public static final int DIAGONAL_BOTTOM_LEFT = 18;
    public static final int DIAGONAL_BOTTOM_RIGHT = 19;
    public static final int SLIDE_FROM_LEFT = 21;
    public static final int ROTATE = 20;
    public static final int SLIDE_FROM_RIGHT = 22;
    public static final int SLIDE_FROM_TOP = 23;
    public static final int SLIDE_FROM_BOTTOM = 24;
    /**
     * Effect code fixed at construction; a value matching no effect draws the target without clip,
     * offset or rotation.
     */
    public int type;
    /**
     * RANDOM picks among 0 to 20 inclusive, so the slide effects 21 to 24 are never picked at
     * random while ROTATE can be.
     */
    private static final int LAST_RANDOM_TYPE = 20;
    public BufferedImage from;
    public BufferedImage to;
    /**
     * Number of frames; progress per frame is a fraction of it.
     */
    public int rounds;
    public static final int SLIDE_LAST = SLIDE_FROM_BOTTOM;
    /**
     * Most recently rendered frame, replaced by a new image on every call.
     */
    public BufferedImage output;

    public PageAnimator(BufferedImage from, BufferedImage to, int rounds, int type) {
        this.from = from;
        this.to = to;
        this.rounds = rounds;
        if (type == RANDOM) {
            this.type = java.lang.Math.abs(new java.util.Random().nextInt()) % (LAST_RANDOM_TYPE + 1);
        } else {
            this.type = type;
        }
    }
    
    /**
     * r counts from 0; clip effects use (r+1)/rounds as progress and slides use r/rounds.
     */
    public BufferedImage renderFrame(int r) {
        // Produce one round
        if (r == rounds - 1) {
            // finish by copying again
            output = new BufferedImage(to.getWidth(), to.getHeight(), BufferedImage.TYPE_INT_ARGB);
            ((Graphics2D)output.getGraphics()).drawImage(to, null, 0, 0);
            return output;
        }
        output = new BufferedImage(to.getWidth(), to.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)output.getGraphics();
        
        double w = to.getWidth();
        double h = to.getHeight();
        // A slide scales the start image into the shrinking part and the target into the growing
        // part, e.g. SLIDE_FROM_LEFT at width 800, 10 rounds, r=2: target 160 wide at the left,
        // start 640 wide from x 160. Without a start image the shrinking part stays transparent.
        if (type >= PageAnimator.SLIDE_FROM_LEFT && type <= SLIDE_LAST) {
            // Have source image
            if (from != null) {
                if (type == PageAnimator.SLIDE_FROM_LEFT) {
                    // From left
                    g.drawImage(from, (int)(w * r / rounds), 0, (int)((w * (rounds - r) / rounds)), (int)h, null);
                } else if (type == PageAnimator.SLIDE_FROM_RIGHT) {
                    // From right
                    g.drawImage(from, 0, 0, (int)(w * (rounds - r) / rounds), (int)h, null);
                } else if (type == PageAnimator.SLIDE_FROM_TOP) {
                    // From top
                    g.drawImage(from, 0, (int)(h * r / rounds), (int)w, (int)((h * (rounds - r) / rounds)), null);
                } else if (type == PageAnimator.SLIDE_FROM_BOTTOM) {
                    // From bottom
                    g.drawImage(from, 0, 0, (int)w, (int)(h * (rounds - r) / rounds), null);
                }
            }
            
            if (type == PageAnimator.SLIDE_FROM_LEFT) {
                // From left
                g.drawImage(to, 0, 0, (int)(w * r / rounds), (int)h, null);
            } else if (type == PageAnimator.SLIDE_FROM_RIGHT) {
                // From right
                g.drawImage(to, (int)(w * (rounds - r) / rounds), 0, (int)(w * r / rounds), (int)h, null);
            } else if (type == PageAnimator.SLIDE_FROM_TOP) {
                // From top
                g.drawImage(to, 0, 0, (int)w, (int)(h * r / rounds), null);
            } else if (type == PageAnimator.SLIDE_FROM_BOTTOM) {
                // From bottom
                g.drawImage(to, 0, (int)(h * (rounds - r) / rounds), (int)w, (int)(h * r / rounds), null);
            }
            
            return output;
        } else {
            Shape clip = null;
            
            // Have source image
            if (from != null) {
                g.drawImage(from, null, 0, 0);
                // SRC_OVER with alpha (r+1)/rounds fades the target in inside the clip, e.g. 0.4 at r 3
                // of 10. Without a source the target is drawn opaque.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)((r + 1d) / rounds)));
            }
            
            // Clip effects reveal the target in a region growing by 1/rounds per frame, e.g.
            // WIPE_FROM_CENTER at 800×600, 10 rounds, r=4 is a 400×300 rectangle centred on the
            // image.
            if (type == PageAnimator.SLIDE_FROM_LEFT_WIPE) {
                // From left
                clip = new Rectangle2D.Double(0, 0, w / rounds * (r + 1), h);
            } else if (type == PageAnimator.WIPE_FROM_RIGHT) {
                // From right
                clip = new Rectangle2D.Double(w - (w / rounds * (r + 1)), 0, w / rounds * (r + 1), h);
            } else if (type == PageAnimator.WIPE_FROM_TOP) {
                // From top
                clip = new Rectangle2D.Double(0, 0, w, h / rounds * (r + 1));
            } else if (type == PageAnimator.WIPE_FROM_BOTTOM) {
                // From bottom
                clip = new Rectangle2D.Double(0, h - (h / rounds * (r + 1)), w, (h / rounds * (r + 1)));
            } else if (type == PageAnimator.WIPE_FROM_CENTER) {
                // From center
                clip = new Rectangle2D.Double(w / 2 - ((w / rounds / 2) * (r + 1)), h / 2 - ((h / rounds / 2) * (r + 1)), w / rounds * (r + 1), h / rounds * (r + 1));
            } else if (type == PageAnimator.STRIPES_VERTICAL) {
                // Vertical stripes
                GeneralPath p = new GeneralPath();
                // Six stripes each widen from their left edge; at width 600, 10 rounds, r=4 they
                // start at multiples of 100 and are 50 wide.
                int cnt = 6;
                double iw = w / cnt;
                for (int i = 0; i < cnt; i++) {
                    p.append(new Rectangle2D.Double((int)(i * iw), 0, (int)(iw / rounds * (r + 1)), h), true);
                }
                clip = p;
            } else if (type == PageAnimator.STRIPES_HORIZONTAL) {
                // Horizontal stripes
                GeneralPath p = new GeneralPath();
                // Same stripe scheme as above, with the six stripes stacked down the height and
                // growing downward.
                int cnt = 6;
                double iw = h / cnt;
                for (int i = 0; i < cnt; i++) {
                    p.append(new Rectangle2D.Double(0, (int)(i * iw), w, (int)(iw / rounds * (r + 1))), true);
                }
                clip = p;
            } else if (type == PageAnimator.CLOCK_1) {
                clip = createClockShape(w, h, r, 1);
            } else if (type == PageAnimator.CLOCK_2) {
                clip = createClockShape(w, h, r, 2);
            } else if (type == PageAnimator.CLOCK_3) {
                clip = createClockShape(w, h, r, 3);
            } else if (type == PageAnimator.CLOCK_4) {
                clip = createClockShape(w, h, r, 4);
            } else if (type == PageAnimator.CLOCK_8) {
                clip = createClockShape(w, h, r, 8);
            }
            
            if (clip != null) {
                g.setClip(clip);
            }
            
            // Scroll and diagonal effects move the target in from outside, the offset shrinking by
            // 1/rounds per frame, e.g. SCROLL_FROM_LEFT at width 800, 10 rounds, r=4 draws at x
            // -400; diagonals set both x and y.
            double x = 0d;
            double y = 0d;
            if (type ==PageAnimator.SCROLL_FROM_LEFT || type ==PageAnimator.DIAGONAL_TOP_LEFT || type ==PageAnimator.DIAGONAL_BOTTOM_LEFT) {
                x = w / rounds * (r + 1) - w;
            }
            if (type == PageAnimator.SCROLL_TO_RIGHT || type == PageAnimator.DIAGONAL_BOTTOM_RIGHT || type == PageAnimator.DIAGONAL_TOP_RIGHT) {
                x = w - (w / rounds * (r + 1));
            }
            if (type == PageAnimator.SCROLL_FROM_TOP || type == PageAnimator.DIAGONAL_TOP_LEFT || type == PageAnimator.DIAGONAL_TOP_RIGHT) {
                y = h / rounds * (r + 1) - h;
            }
            if (type == PageAnimator.SCROLL_TO_BOTTOM || type == PageAnimator.DIAGONAL_BOTTOM_LEFT || type == PageAnimator.DIAGONAL_BOTTOM_RIGHT) {
                y = h - (h / rounds * (r + 1));
            }
            
            // Rotate
            if (type == PageAnimator.ROTATE) {
                // Turns the target about the image centre by 360/rounds degrees per frame, e.g.
                // 180 degrees at r=4 of 10.
                g.rotate(Math.toRadians(360d / rounds * (r + 1)), w / 2d, h / 2d);
            }

            g.drawImage(to, null, (int)(x), (int)(y));
            return output;
        }
    }
    
    /**
     * Builds one pie sector per slice over a circle as wide as the image diagonal, so the pies
     * reach every corner; sector i starts at 90 - i·360/slices degrees and sweeps clockwise by
     * 360/slices·(r+1)/rounds. For 800×600 the diameter is 1000; 4 slices at r=4 of 10 sweep 45
     * degrees from 90, 0, -90 and -180.
     */
    private Shape createClockShape(double w, double h, int r, int slices) {
        // Max diameter
        int dm = (int)java.lang.Math.pow((java.lang.Math.pow(w, 2) + java.lang.Math.pow(h, 2)), 0.5d);
        GeneralPath p = new GeneralPath();
        for (int i = 0; i < slices; i++) {
            Arc2D arc = new Arc2D.Double();
            arc.setAngleStart(90 - (i * 360 / slices));
            arc.setAngleExtent(-360d / slices / rounds * (r + 1));
            arc.setFrame((w - dm) / 2, (h - dm) / 2, dm, dm);
            arc.setArcType(Arc2D.PIE);
            p.append(arc, false);
        }
        return p;
    }
}
