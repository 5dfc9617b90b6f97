/*
 * Lays out weighted words as a cloud of non-overlapping text outlines and paints it scaled to a
 * target size. Words are added one by one or built from a RowSet by createCloud. layout then
 * orders them, sizes each outline between minSize and maxSize by weight, and keeps the first word
 * at the origin. Every later word spirals outward from the weighted center of the words already
 * placed until it hits none of them, and finally all shapes shift so the cloud starts at 0,0.
 * layout must run before paint, getShapes or getTextShapes, because they read the shapes, bounds
 * and cloud size it sets.
 */
package com.report.swing;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.beldarex.doc.DocUtils;
import com.beldarex.doc.TextOutlines;
import com.beldarex.doc.XFont;
import com.alvotec.util.RowConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Lays out weighted words as a cloud and paints it.
 */
public class WordCloud {

    /**
     * Holds one word's text and weight plus an optional font, paints, label and tooltip; a null
     * font or paint means the cloud-wide setting is used, and shape and bounds are written only by
     * layout.
     */
    public static class Word {
        private String fontName = null;
        private int weight;
        private String text = "";
        /**
         * After layout this is the outline in cloud coordinates, and bounds is always reset
         * together with it.
         */
        private Shape shape;
        private Rectangle2D bounds;

        private Paint fillPaint = null;
        private Paint outlinePaint = null;
        /**
         * Width of the stroke paint uses when drawing this word's outline.
         */
        private float strokeWidth = 1f;

        private String labelText = null;
        private String tooltip = null;

        public String getText() {
            return text;
        }

        public int getWeight() {
            return weight;
        }

        public Word(String text, int weight) {
            this.text = text;
            this.weight = weight;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public String getFontName() {
            return fontName;
        }

        public void setFillPaint(Paint fillPaint) {
            this.fillPaint = fillPaint;
        }

        public Paint getFillPaint() {
            return fillPaint;
        }

        public void setOutlinePaint(Paint outlinePaint) {
            this.outlinePaint = outlinePaint;
        }

        public Paint getOutlinePaint() {
            return outlinePaint;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public void setLabelText(String labelText) {
            this.labelText = labelText;
        }

        public String getLabelText() {
            return labelText;
        }

        public void setTooltip(String tooltip) {
            this.tooltip = tooltip;
        }

        public String getTooltip() {
            return tooltip;
        }
    }

    /**
     * The maximum font size to use.
     */
    private int maxSize = 72;
    /**
     * The minimum font size to use.
     */
    private int minSize = 8;
    /**
     * The words in the cloud.
     */
    private List words = new ArrayList();

    private String fontName = XFont.defaultFontName;

    /**
     * Drives the shuffle, the rotation choice, each spiral's start angle and createCloud's random
     * font pick.
     */
    private Random random = new Random();

    /**
     * The size of the cloud.
     */
    private Rectangle2D bounds = null;

    private Paint fillPaint = Color.BLACK;
    private Paint outlinePaint = Color.BLACK;
    /**
     * The increment for the radius the algorithm will move on in each step.
     */
    private double radiusStep = 10;
    /**
     * The increment for the angle the algorithm will move on in each step.
     */
    private int angleStep = 10;

    /**
     * True tests collisions on the exact glyph outlines through Area intersection; false tests
     * only bounding rectangles, which is coarser and cheaper.
     */
    private boolean useArea = false;
    /**
     * The sort mode that is used.
     */
    private int sortMode = -1;

    /**
     * When true, layout turns each word by 90 degrees with probability one half.
     */
    private boolean rotate = false;

    public WordCloud() {
    }

    /**
     * Layout the word cloud.
     */
    public void layout() {
        // bounds is reset before the empty check, so an empty cloud reports a 0x0 size. paint
        // then draws nothing.
        bounds = new Rectangle2D.Double(0, 0, 0, 0);
        if (words.isEmpty()) {
            return;
        }

        // Mode 1 sorts by descending weight, 2 by ascending weight, 3 alphabetically ignoring
        // case, and any other value (the default is -1) shuffles. The sort reorders the shared
        // list in place, so getWords sees the laid-out order.
        switch (sortMode) {
        case 1:
            // Descending order by weight.
            Collections.sort(words, new Comparator() {
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof Word && o2 instanceof Word) {
                        Word word1 = (Word) o1;
                        Word word2 = (Word) o2;

                        return word2.getWeight() - word1.getWeight();
                    }
                    return 0;
                }
            });
            break;
        case 2:
            // Ascending order by weight.
            Collections.sort(words, new Comparator() {
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof Word && o2 instanceof Word) {
                        Word word1 = (Word) o1;
                        Word word2 = (Word) o2;

                        return word1.getWeight() - word2.getWeight();
                    }
                    return 0;
                }
            });
            break;
        case 3:
            // Alphabetical order
            Collections.sort(words, new Comparator() {
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof Word && o2 instanceof Word) {
                        Word word1 = (Word) o1;
                        Word word2 = (Word) o2;

                        return word1.getText().compareToIgnoreCase(
                                word2.getText());
                    }
                    return 0;
                }
            });
            break;
        default:
            Collections.shuffle(words, random);
            break;
        }

        AffineTransform at;

        // The first word stays at the center of the cloud.
        Word biggest = (Word) words.get(0);

        // Starting at the opposite extremes lets the first weight replace both bounds.
        double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
        // We need to find the minimum and maximum weights.
        for (int i = 0; i < words.size(); i++) {
            Word word = (Word) words.get(i);
            max = Math.max(max, word.getWeight());
            min = Math.min(min, word.getWeight());
        }
        // We want to calculate the size of each word.
        for (int i = 0; i < words.size(); i++) {
            Word word = (Word) words.get(i);

            String wordFont = word.getFontName();
            if (wordFont == null)
                wordFont = fontName;
            // Size scales linearly between minSize and maxSize by weight. With weights 1..9,
            // minSize 8 and maxSize 72, weight 5 gives (4/8)*64+8 = 40. When all weights are
            // equal, 0.0/0.0 is NaN, which the int cast turns into 0, so every word gets minSize.
            Font font = XFont.createFont(wordFont, Font.PLAIN,
                    (int) (((word.getWeight() - min) / (max - min)) * (maxSize - minSize)) + minSize,
                    word.getText());

            Shape s = TextOutlines.outline(word.getText(), font);

            if (rotate && random.nextBoolean()) {
                s = AffineTransform.getRotateInstance(Math.PI / 2).createTransformedShape(s);
            }

            Rectangle2D b = s.getBounds2D();
            // Centering each shape's box on the origin makes the first word sit at 0,0 and makes
            // every offset x,y below the position of a word's center.
            at = AffineTransform.getTranslateInstance(-b.getCenterX(), -b.getCenterY());
            word.shape = at.createTransformedShape(s);
            word.bounds = word.shape.getBounds2D();
        }
        Point2D.Double c = new Point2D.Double(0, 0);

        for (int i = 1; i < words.size(); i++) {
            // We need to position each word.
            Word word = (Word) words.get(i);

            c.x = 0;
            c.y = 0;
            // Weighted mean of the placed centers: centers (0,0) with weight 3 and (40,0) with
            // weight 1 give (10,0), so new words gather around heavy ones.
            double wt = 0;

            // Weighted center of the words placed so far.
            for (int j = 0; j < i; j++) {
                Word word2 = (Word) words.get(j);
                c.x += word2.bounds.getCenterX() * word2.getWeight();
                c.y += word2.bounds.getCenterY() * word2.getWeight();
                wt += word2.getWeight();
            }
            c.x /= wt;
            c.y /= wt;

            boolean fits = false;

            // This radius represents the distance from the center of the
            // cloud. This distance constitue a spiral if the radius continues
            // growing large.
            double radius = Math.min(biggest.bounds.getWidth(), biggest.bounds.getHeight());
            radius *= 0.5;
            // Each pass tries one full ring of angles at the current radius; when every position
            // collides, the radius grows by radiusStep and the ring is tried again.
            while (!fits) {
                int angle = random.nextInt(360);

                // We need to take the first step of the spiral in a random
                // direction so we don't have clouds with words layed out in the
                // exact same order.
                int ox = -1, oy = -1;
                int x = 0, y = 0;
                Area area = null;
                Rectangle2D box = null;
                // With angleStep 10 the ring is sampled at 36 points, starting at the random
                // angle.
                for (int r = angle; r < angle + 360; r += angleStep) {
                    // The step value r is in degrees and is converted to radians for cos/sin, so
                    // the ring is sampled at points spaced evenly by angleStep degrees.
                    double a = (r * Math.PI) / 180;
                    x = (int) (c.x + radius * Math.cos(a));
                    y = (int) (c.y + radius * Math.sin(a));
                    // At small radii neighbouring angles can truncate to the same integer point,
                    // which would only repeat the same test, so it is skipped.
                    if (ox == x && oy == y)
                        continue;
                    ox = x;
                    oy = y;
                    at = AffineTransform.getTranslateInstance(x, y);
                    Shape s = at.createTransformedShape(word.shape);
                    if (useArea) {
                        area = new Area(s);
                    } else {
                        // The box equals the translated shape's bounds, built directly from the
                        // centered bounds without asking the shape.
                        box = new Rectangle2D.Double(word.bounds.getX() + x,
                                word.bounds.getY() + y,
                                word.bounds.getWidth(),
                                word.bounds.getHeight());
                    }
                    // j reaches i only when no earlier word collided; any break leaves it below i.
                    int j = 0;
                    for (; j < i; j++) {
                        if (useArea) {
                            Area area2 = new Area(((Word) words.get(j)).shape);
                            area2.intersect(area);
                            if (!area2.isEmpty())
                                break;
                        } else {
                            if (box.intersects(((Word) words.get(j)).bounds))
                                break;
                        }
                    }
                    if (j == i) {
                        // The placed shape replaces the centered one, so later words test against
                        // its final position.
                        word.shape = s;
                        word.bounds = s.getBounds2D();
                        fits = true;
                        break;
                    }
                }
                if (!fits) {
                    // If the word didn't fit then try again at a larger
                    // distance.
                    radius += radiusStep;
                }
            }
        }

        double minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
        double maxx = -Integer.MAX_VALUE, maxy = -Integer.MAX_VALUE;
        // Now we need to recalculate the size of the cloud and position it in
        // the top left corner of the image.
        for (int i = 0; i < words.size(); i++) {
            Word word = (Word) words.get(i);

            // Adding 1 to every edge leaves width and height unchanged but makes the shift below
            // stop one unit short, so the leftmost and topmost shapes end at -1; paint's
            // translate(1,1) brings them back to 0.
            minx = Math.min(minx, word.bounds.getMinX() + 1);
            miny = Math.min(miny, word.bounds.getMinY() + 1);
            maxx = Math.max(maxx, word.bounds.getMaxX() + 1);
            maxy = Math.max(maxy, word.bounds.getMaxY() + 1);
        }

        at = AffineTransform.getTranslateInstance(-minx, -miny);
        for (int i = 0; i < words.size(); i++) {
            Word word = (Word) words.get(i);
            word.shape = at.createTransformedShape(word.shape);
            word.bounds = word.shape.getBounds2D();
        }

        // The cloud size is the extent of all placed words, with its origin at 0,0.
        bounds = new Rectangle2D.Double(0, 0, maxx - minx, maxy - miny);
    }

    /**
     * Appends only; layout must run again before the word is positioned or painted.
     */
    public void addWord(Word word) {
        words.add(word);
    }

    /**
     * Scales x and y independently to fill the given size, so a 200x100 cloud painted at 400x400
     * is stretched by 2 and 4. The scale and translation stay on g2, so passing the same
     * Graphics2D to getShapes or getTextShapes afterwards maps bounds to the painted positions.
     */
    public void paint(Graphics2D g2, int width, int height) {
        if (bounds.isEmpty())
            return;
        g2.scale(width / bounds.getWidth(), height / bounds.getHeight());
        // Move image down because of painting.
        g2.translate(1, 1);

        // Step through each word.
        for (int i = 0; i < words.size(); i++) {
            Word word = (Word) words.get(i);

            // The outline is drawn before the fill, so the fill covers the inner half of the
            // stroke.
            Paint paint = word.getOutlinePaint();
            if (paint == null)
                paint = outlinePaint;

            if (paint != null) {
                // The caller's stroke is saved and put back so only the outline uses the word's
                // width.
                Stroke stroke = g2.getStroke();

                g2.setStroke(new BasicStroke(word.getStrokeWidth(),
                        BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
                g2.setPaint(paint);
                g2.draw(word.shape);

                g2.setStroke(stroke);
            }

            paint = word.getFillPaint();
            if (paint == null)
                paint = fillPaint;

            if (paint != null) {
                g2.setPaint(paint);
                g2.fill(word.shape);
            }
        }
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public void setUseArea(boolean useArea) {
        this.useArea = useArea;
    }

    public List getWords() {
        return words;
    }

    /**
     * The given list is used as is, and layout sorts or shuffles it in place.
     */
    public void setWords(List words) {
        this.words = words;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    public void setOutlinePaint(Paint outlinePaint) {
        this.outlinePaint = outlinePaint;
    }

    public boolean isRotate() {
        return rotate;
    }

    /**
     * Column 0 gives each word's text, and column 1, when present, gives its weight through
     * RowConverter.toInt; otherwise every weight is 1. Rows with weight 0 or less or empty text
     * are dropped. Both size limits shift by fontDelta minus XFont.defaultFontSize. Words are
     * rotated, have no cloud-wide outline, and get colors cycled from the palette. Any Throwable
     * makes the method return null.
     */
    public static WordCloud createCloud(RowSet rows, String fontName,
            int fontDelta, Paint[] colors, String tooltipTemplate, String labelTemplate) {
        try {
            WordCloud cloud = new WordCloud();
            cloud.fontName = fontName;
            cloud.rotate = true;
            cloud.outlinePaint = null;
            cloud.setMaxSize(cloud.getMaxSize() + fontDelta
                    - XFont.defaultFontSize);
            cloud.setMinSize(cloud.getMinSize() + fontDelta
                    - XFont.defaultFontSize);

            if (colors == null)
                colors = ColorPalette.PAINTS;

            int c = 0;
            List newData = new ArrayList();
            if (rows.fieldSize() > 0) {
                String[] fonts = XFont.getFontNames();
                for (int i = 0; i < rows.size(); i++) {
                    Row row = rows.get(i);
                    String word = RowConverter.toText(row.get(0));
                    int weight;
                    if (rows.fieldSize() > 1)
                        weight = RowConverter.toInt(row.get(1), 1);
                    else
                        weight = 1;
                    if (weight > 0 && word.length() != 0) {
                        Word w = new Word(word, weight);
                        if (fontName.length() == 0)
                            w.setFontName(fonts[Math.abs(cloud.random.nextInt()
                                    % fonts.length)]);
                        // c counts only kept rows, so with three colors the kept words take colors
                        // 1, 2, 3, 1 and so on.
                        w.setFillPaint(colors[c++ % colors.length]);
                        if (tooltipTemplate.length() > 0)
                            w.setTooltip(TextTemplate.render(tooltipTemplate,
                                    rowValues(row)));
                        if (labelTemplate.length() > 0)
                            w.setLabelText(TextTemplate.render(labelTemplate,
                            		rowValues(row)));

                        newData.add(w);
                    }
                }
            }

            cloud.words = newData;
            cloud.layout();
            return cloud;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Converts every field to text at the same index, for use as template arguments.
     */
    private static String[] rowValues(Row row) {
        String[] data = new String[row.fieldSize()];
        for (int c = 0; c < row.fieldSize(); c++) {
            data[c] = RowConverter.toText(row.get(c));
        }
        return data;
    }

    /**
     * Pairs each word's formatted tooltip, with nullText passed for a missing one, with its
     * bounding box mapped through g's current transform; boxes are used, not the glyph outlines.
     */
    public List getTextShapes(Graphics2D g, String nullText) {
        List result = new ArrayList();
        for (int c = 0; c < words.size(); c++) {
            Word word = (Word) words.get(c);
            result.add(new LabeledShape(DocUtils.formatText(word.getTooltip(), nullText),
                    g.getTransform().createTransformedShape(word.bounds)));
        }
        return result;
    }

    /**
     * The label is null for words built without a label template.
     */
    public List getShapes(Graphics2D g) {
        List result = new ArrayList();
        for (int c = 0; c < words.size(); c++) {
            Word word = (Word) words.get(c);
            result.add(new LabeledShape(word.getLabelText(),
                    g.getTransform().createTransformedShape(word.bounds)));
        }
        return result;
    }

}
