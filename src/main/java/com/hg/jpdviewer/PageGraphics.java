/*
 * Every drawing or state call is first applied to the scratch graphics, then written through op()
 * as one record: a type byte, this graphics' state index as a short, an argument count byte and
 * the tagged arguments that OpReader.readArg reads back. A graphics writes its full state only
 * when its first op is written, and a page with no ops writes no state. Every PageGraphics of a
 * page shares one output stream, the states list and the images list, so the ops of all layers
 * interleave in call order. Shapes are appended on every call, while images are shared per page by
 * object identity and glyph outlines across the Jpd by a text key.
 */
package com.hg.jpdviewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * The Graphics2D of one .jpd page: everything drawn is written at once as PageOp ops to the page
 * entry. Shapes (as encodeShape bytes), images (as PNG) and embedded glyph outlines go to the
 * Jpd's lists, and the ops refer to them by index. The scratch graphics in graphics keeps the
 * state and answers metrics. create() opens a new graphics state (op LAYER); a state's colour,
 * font, stroke, composite, transform and clip are written when it starts, so a layer can be drawn
 * apart from its parent.
 */
public class PageGraphics extends Graphics2D {
	/**
	 * Must be assigned before the first drawing or state call, because every method reads or
	 * updates it; create() assigns a copy of the parent's to each child layer.
	 */
	public Graphics2D graphics;
	/**
	 * When true, drawString writes a GLYPHS op that points at an outline in jpd.fonts instead of a
	 * plain TEXT op.
	 */
	public boolean embedFont;
	private DataOutputStream out;
	private int pageIndex;
	/**
	 * Shared by all graphics of one page; a graphics' position in it is the stateIndex written
	 * with each of its ops.
	 */
	private ArrayList states;
	private Jpd jpd;
	/**
	 * Shared per page as {Image, Integer} pairs, so a layer reuses an image its parent already
	 * wrote.
	 */
	private ArrayList images;
	private int stateIndex;
	/**
	 * started turns true once this graphics' state has been written; colorSet once any non-null
	 * paint has been set.
	 */
	private boolean started, colorSet;

	/**
	 * states is the page's graphics stack, which this graphics joins; images the page's images
	 * already written, as {Image, Integer index} pairs.
	 */
	public PageGraphics(OutputStream out, int pageIndex, ArrayList states, Jpd jpd, ArrayList images) {
		// An existing DataOutputStream is reused, so a child made by create() writes to the same
		// stream object as its parent.
		this.out = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
		this.pageIndex = pageIndex;
		this.states = states;
		this.jpd = jpd;
		this.images = images;
		// The index is the list size before adding, so the first graphics of a page gets 0 and its
		// first create() gets 1.
		stateIndex = states.size();
		states.add(this);
	}

	private void op(int type, Object[] args) {
		// started is set before writeState because each setter that writeState calls comes back
		// through op(); without it the state would be rewritten without end.
		if (!started) {
			started = true;
			// With no paint set yet, black is the colour written.
			if (!colorSet) {
				graphics.setColor(Color.BLACK);
			}
			writeState();
		}
		try {
			out.writeByte(type);
			out.writeShort(stateIndex);
			out.writeByte(args.length);
			for (int i = 0; i < args.length; i++) {
				writeArg(out, args[i]);
			}
		} catch (IOException e) {
			// Graphics2D methods cannot throw IOException, so a write failure is rethrown
			// unchecked.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Each attribute goes through the public setter, which sets the same value on graphics again
	 * and writes its op; a null clip writes no SET_CLIP op.
	 */
	private void writeState() {
		setPaint(graphics.getPaint());
		setFont(graphics.getFont());
		setStroke(graphics.getStroke());
		setComposite(graphics.getComposite());
		setBackground(graphics.getBackground());
		writeTransform();
		if (graphics.getClip() != null) {
			setClip(graphics.getClip());
		}
	}

	/**
	 * Tags and layouts must match OpReader.readArg one for one, or every later op of the page is
	 * misread.
	 */
	static void writeArg(DataOutputStream out, Object a) throws IOException {
		if (a == null) {
			out.writeByte(OpReader.NULL);
		} else if (a instanceof Integer) {
			out.writeByte(OpReader.INT);
			out.writeInt(((Integer) a).intValue());
		} else if (a instanceof Float) {
			out.writeByte(OpReader.FLOAT);
			out.writeFloat(((Float) a).floatValue());
		} else if (a instanceof String) {
			// The length written is in UTF-8 bytes, not characters: "é" writes 2.
			byte[] b = ((String) a).getBytes("UTF-8");
			out.writeByte(OpReader.STRING);
			out.writeInt(b.length);
			out.write(b);
		} else if (a instanceof double[]) {
			double[] d = (double[]) a;
			out.writeByte(OpReader.DOUBLES);
			out.writeInt(d.length);
			for (int i = 0; i < d.length; i++) {
				out.writeDouble(d[i]);
			}
		} else if (a instanceof float[]) {
			float[] f = (float[]) a;
			out.writeByte(OpReader.FLOATS);
			out.writeInt(f.length);
			for (int i = 0; i < f.length; i++) {
				out.writeFloat(f[i]);
			}
		} else if (a instanceof Rectangle) {
			Rectangle r = (Rectangle) a;
			out.writeByte(OpReader.RECT);
			out.writeInt(r.x);
			out.writeInt(r.y);
			out.writeInt(r.width);
			out.writeInt(r.height);
		} else if (a instanceof Map) {
			Map m = (Map) a;
			out.writeByte(OpReader.MAP);
			out.writeInt(m.size());
			for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				// Keys and non-null values are written as strings, so a map holding Integer 5
				// reads back "5".
				writeArg(out, String.valueOf(e.getKey()));
				writeArg(out, e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		} else if (a instanceof Boolean) {
			out.writeByte(OpReader.BOOL);
			out.writeBoolean(((Boolean) a).booleanValue());
		} else {
			throw new IOException("bad op argument " + a.getClass().getName());
		}
	}

	private static Integer n(int i) {
		return Integer.valueOf(i);
	}

	private static Float n(float f) {
		return Float.valueOf(f);
	}

	/**
	 * A shape as bytes: the winding rule, then each segment as its type and its points as floats,
	 * then -1. Document.decodeShape reads it back.
	 */
	public static byte[] encodeShape(Shape s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		try {
			PathIterator it = s.getPathIterator(null);
			out.writeByte(it.getWindingRule());
			float[] c = new float[6];
			for (; !it.isDone(); it.next()) {
				int t = it.currentSegment(c);
				out.writeByte(t);
				int n = t == PathIterator.SEG_CUBICTO ? 6 : t == PathIterator.SEG_QUADTO ? 4 : t == PathIterator.SEG_CLOSE ? 0 : 2;
				for (int i = 0; i < n; i++) {
					out.writeFloat(c[i]);
				}
			}
			// The end marker is written as the byte 0xFF.
			out.writeByte(-1);
		} catch (IOException e) {
		}
		return b.toByteArray();
	}

	private Integer addShape(Shape s) {
		// Shapes are never shared: drawing the same shape twice stores two entries, and the index
		// returned is the position of the new one.
		jpd.shapes.add(encodeShape(s));
		return n(jpd.shapes.size() - 1);
	}

	/**
	 * The target's area, in page units. "#p,x,y" is a page point, "#:path" a bookmark, "@:name"
	 * an anchor; any other target goes to the viewer's go.
	 */
	public void addHref(String url, Shape s) {
		// The area goes through the current transform, so it is stored in page units whatever
		// layer or transform the link is drawn in.
		op(PageOp.LINK, new Object[] {url, addShape(graphics.getTransform().createTransformedShape(s))});
	}

	public void addToolTip(String text, Shape s) {
		op(PageOp.TOOLTIP, new Object[] {text, addShape(graphics.getTransform().createTransformedShape(s))});
	}

	/**
	 * Animates the state this graphics stands for, which must be a layer made by create() and
	 * given no other layer since: type is a Jpd.atype_* animation, pause the order in which the
	 * animated layers of a page start, duration the steps (of about a second) it takes, and style
	 * how often it runs, -1 for ever.
	 */
	public void setAnimate(int duration, int pause, int type, int style) {
		// The arguments are written as type, pause, duration, style, not in the parameter order.
		op(PageOp.ANIMATE, new Object[] {n(type), n(pause), n(duration), n(style)});
	}

	/**
	 * A form field: name, type (an Item type) and attrs (the Item attributes) over bounds.
	 */
	public void addItem(String name, Rectangle bounds, String type, Map attrs) {
		// Marks the Jpd as having a form once any item is added.
		jpd.hasForm = true;
		// The bounds go through the transform and are reduced to their bounding box, so rotated
		// bounds become a larger axis-aligned rectangle.
		op(PageOp.ITEM, new Object[] {name, graphics.getTransform().createTransformedShape(bounds).getBounds(), type, attrs});
	}

	public Graphics create() {
		// The child gets the next index of the shared states list and shares the stream and the
		// images list.
		PageGraphics g = new PageGraphics(out, pageIndex, states, jpd, images);
		g.graphics = (Graphics2D) graphics.create();
		g.embedFont = embedFont;
		// The LAYER op is written under the parent's index, and after the parent's own state if
		// that was not written yet, so it comes before any op of the child.
		op(PageOp.LAYER, new Object[0]);
		// started is set before the child's state is written, so the black default of op() is
		// never applied and the child keeps the colour copied from its parent.
		g.started = true;
		g.writeState();
		return g;
	}

	public void draw(Shape s) {
		op(PageOp.DRAW, new Object[] {addShape(s)});
	}

	public void fill(Shape s) {
		op(PageOp.FILL, new Object[] {addShape(s)});
	}

	/**
	 * Text keeps its string, for the text search, with its start and ascent in page units. With
	 * embedFont the outline of the text is kept in the font entry and drawn instead.
	 */
	public void drawString(String str, float x, float y) {
		// An empty string writes no op at all.
		if (str.length() == 0) {
			return;
		}
		Font font = graphics.getFont();
		float[] pt = new float[2];
		// pt is the start in page units: after translate(10, 20), drawing at (5, 5) gives (15,
		// 25).
		graphics.getTransform().transform(new float[] {x, y}, 0, pt, 0, 1);
		// Only the vertical scale is used, truncated: an ascent of 12 under a scale of 2 gives 24.
		int ascent = (int) (graphics.getFontMetrics().getAscent() * graphics.getTransform().getScaleY());
		int glyphs = -1;
		if (embedFont) {
			// The key holds font, size, font transform and text, so the same text in the same font
			// reuses one outline across all pages of the Jpd.
			String key = "glyphs:" + font + "\n" + font.getSize2D() + "\n" + font.getTransform() + "\n" + str;
			Integer k = (Integer) jpd.resources.get(key);
			if (k == null) {
				// The outline is built at the origin; the op carries the position separately.
				jpd.fonts.add(font.createGlyphVector(getFontRenderContext(), str).getOutline());
				k = n(jpd.fonts.size() - 1);
				jpd.resources.put(key, k);
			}
			glyphs = k.intValue();
		}
		// Arguments: the text, the outline index or -1, the start in user space, the start in page
		// units and the ascent.
		op(embedFont ? PageOp.GLYPHS : PageOp.TEXT, new Object[] {str, n(glyphs), new float[] {x, y}, n(pt[0]), n(pt[1]), n(ascent)});
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator it, float x, float y) {
		// Attributed text is written as a filled outline, so no text op is written for it.
		fill(new TextLayout(it, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	public void drawString(AttributedCharacterIterator it, int x, int y) {
		drawString(it, (float) x, (float) y);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		fill(g.getOutline(x, y));
	}

	/**
	 * Images are written once per page each, as PNG. An image that has no size yet is skipped.
	 */
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		BufferedImage b = toBufferedImage(img);
		if (b == null) {
			return false;
		}
		Integer k = null;
		// Images are matched by object identity: two distinct Image objects with the same pixels
		// are stored twice.
		for (int i = 0; i < images.size() && k == null; i++) {
			if (((Object[]) images.get(i))[0] == img) {
				k = (Integer) ((Object[]) images.get(i))[1];
			}
		}
		if (k == null) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			try {
				ImageIO.write(b, "png", png);
			} catch (IOException e) {
				return false;
			}
			jpd.images.add(png.toByteArray());
			k = n(jpd.images.size() - 1);
			images.add(new Object[] {img, k});
		}
		double[] m = new double[6];
		(xform == null ? new AffineTransform() : xform).getMatrix(m);
		op(PageOp.IMAGE, new Object[] {k, m});
		return true;
	}

	private static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		// A negative width means the image is not loaded yet; ImageIcon loads it, and if it still
		// has no size the image is skipped.
		if (img == null || img.getWidth(null) < 0) {
			img = img == null ? null : new ImageIcon(img).getImage();
		}
		if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0) {
			return null;
		}
		// Any other image is copied into an ARGB buffer, which is what gets encoded as PNG.
		BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		b.getGraphics().drawImage(img, 0, 0, null);
		return b;
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		drawImage(op == null ? img : op.filter(img, null), AffineTransform.getTranslateInstance(x, y), null);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		if (img instanceof BufferedImage) {
			drawImage((BufferedImage) img, xform, null);
		} else {
			BufferedImage b = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			b.createGraphics().drawRenderedImage(img, new AffineTransform());
			drawImage(b, xform, null);
		}
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, AffineTransform.getTranslateInstance(x, y), observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		BufferedImage b = toBufferedImage(img);
		if (b == null) {
			return false;
		}
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		// The scale maps the image onto the target size: a 100x50 image into 200x200 scales by 2
		// and 4.
		t.scale((double) width / b.getWidth(), (double) height / b.getHeight());
		// The original img is passed, not the copy, so the identity lookup still finds it on a
		// later call.
		return drawImage(img, t, observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		BufferedImage b = toBufferedImage(img);
		return b != null && drawImage(img, x, y, b.getWidth(), b.getHeight(), bgcolor, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		// The background rectangle is filled first, then the previous paint is set again, which
		// writes another paint op.
		if (bgcolor != null) {
			Paint p = getPaint();
			setColor(bgcolor);
			fillRect(x, y, width, height);
			setPaint(p);
		}
		return drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		BufferedImage b = toBufferedImage(img);
		// An empty source area is rejected, since the cropped buffer below cannot have zero width
		// or height.
		if (b == null || sx1 == sx2 || sy1 == sy2) {
			return false;
		}
		// The crop is a new object on each call, so it never matches an earlier image and each
		// call stores its own PNG.
		BufferedImage part = new BufferedImage(Math.abs(sx2 - sx1), Math.abs(sy2 - sy1), BufferedImage.TYPE_INT_ARGB);
		part.getGraphics().drawImage(b, 0, 0, part.getWidth(), part.getHeight(), sx1, sy1, sx2, sy2, null);
		AffineTransform t = AffineTransform.getTranslateInstance(dx1, dy1);
		// A target with dx2 < dx1 or dy2 < dy1 gives a negative scale, which mirrors the crop.
		t.scale((double) (dx2 - dx1) / part.getWidth(), (double) (dy2 - dy1) / part.getHeight());
		return drawImage(part, t, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		if (bgcolor != null) {
			Paint p = getPaint();
			setColor(bgcolor);
			fillRect(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
			setPaint(p);
		}
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		return graphics.hit(rect, s, onStroke);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return graphics.getDeviceConfiguration();
	}

	/**
	 * Only AlphaComposite is kept; other composites are drawn as source over.
	 */
	public void setComposite(Composite comp) {
		graphics.setComposite(comp);
		// Any composite other than AlphaComposite is written as SrcOver, while the scratch
		// graphics keeps the real one.
		AlphaComposite a = comp instanceof AlphaComposite ? (AlphaComposite) comp : AlphaComposite.SrcOver;
		op(PageOp.COMPOSITE, new Object[] {n(a.getRule()), n(a.getAlpha())});
	}

	/**
	 * Colours and gradients are kept. Other paints are drawn in the colour set before them.
	 */
	public void setPaint(Paint paint) {
		// A null paint is ignored and the previous paint stays.
		if (paint == null) {
			return;
		}
		// colorSet turns true for any paint, even one that writes no op.
		colorSet = true;
		graphics.setPaint(paint);
		// Only colours and gradient paints write an op, so any other paint leaves the reader on
		// the last colour written.
		if (paint instanceof Color) {
			op(PageOp.COLOR, new Object[] {n(((Color) paint).getRGB())});
		} else if (paint instanceof GradientPaint) {
			GradientPaint p = (GradientPaint) paint;
			// Arguments: point 1 x and y, colour 1, point 2 x and y, colour 2, then the cyclic
			// flag.
			op(PageOp.GRADIENT, new Object[] {n((float) p.getPoint1().getX()), n((float) p.getPoint1().getY()), n(p.getColor1().getRGB()), n((float) p.getPoint2().getX()), n((float) p.getPoint2().getY()), n(p.getColor2().getRGB()), Boolean.valueOf(p.isCyclic())});
		}
	}

	/**
	 * Only BasicStroke is kept; other strokes draw as the default stroke.
	 */
	public void setStroke(Stroke s) {
		graphics.setStroke(s);
		// Any stroke other than BasicStroke is written as a default BasicStroke of width 1.
		BasicStroke b = s instanceof BasicStroke ? (BasicStroke) s : new BasicStroke();
		op(PageOp.STROKE, new Object[] {n(b.getLineWidth()), n(b.getEndCap()), n(b.getLineJoin()), n(b.getMiterLimit()), b.getDashArray(), n(b.getDashPhase())});
	}

	/**
	 * Rendering hints write no op; they only affect the scratch graphics used for metrics.
	 */
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		graphics.setRenderingHint(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return graphics.getRenderingHint(hintKey);
	}

	public void setRenderingHints(Map hints) {
		graphics.setRenderingHints(hints);
	}

	public void addRenderingHints(Map hints) {
		graphics.addRenderingHints(hints);
	}

	public RenderingHints getRenderingHints() {
		return graphics.getRenderingHints();
	}

	private void writeTransform() {
		double[] m = new double[6];
		// The whole matrix is written after each change, not the change alone, so each TRANSFORM
		// op replaces the one before it.
		graphics.getTransform().getMatrix(m);
		op(PageOp.TRANSFORM, new Object[] {m});
	}

	public void translate(int x, int y) {
		translate((double) x, (double) y);
	}

	public void translate(double tx, double ty) {
		graphics.translate(tx, ty);
		writeTransform();
	}

	public void rotate(double theta) {
		graphics.rotate(theta);
		writeTransform();
	}

	public void rotate(double theta, double x, double y) {
		graphics.rotate(theta, x, y);
		writeTransform();
	}

	public void scale(double sx, double sy) {
		graphics.scale(sx, sy);
		writeTransform();
	}

	public void shear(double shx, double shy) {
		graphics.shear(shx, shy);
		writeTransform();
	}

	public void transform(AffineTransform tx) {
		graphics.transform(tx);
		writeTransform();
	}

	public void setTransform(AffineTransform tx) {
		graphics.setTransform(tx);
		writeTransform();
	}

	public AffineTransform getTransform() {
		return graphics.getTransform();
	}

	public Paint getPaint() {
		return graphics.getPaint();
	}

	public Composite getComposite() {
		return graphics.getComposite();
	}

	public void setBackground(Color color) {
		graphics.setBackground(color);
		// Unlike the paint setter, a background colour always writes an op.
		op(PageOp.BACKGROUND, new Object[] {n(color.getRGB())});
	}

	public Color getBackground() {
		return graphics.getBackground();
	}

	public Stroke getStroke() {
		return graphics.getStroke();
	}

	public void clip(Shape s) {
		graphics.clip(s);
		// The clip shape is stored as given, in the current user space, not run through the
		// transform as link areas are.
		op(PageOp.CLIP, new Object[] {addShape(s)});
	}

	public FontRenderContext getFontRenderContext() {
		return graphics.getFontRenderContext();
	}

	public Color getColor() {
		return graphics.getColor();
	}

	public void setColor(Color c) {
		setPaint(c);
	}

	public void setPaintMode() {
		graphics.setPaintMode();
		// An XOR op without arguments stands for paint mode; with one it carries the XOR colour.
		op(PageOp.XOR, new Object[0]);
	}

	public void setXORMode(Color c) {
		graphics.setXORMode(c);
		op(PageOp.XOR, new Object[] {n(c.getRGB())});
	}

	public Font getFont() {
		return graphics.getFont();
	}

	public void setFont(Font font) {
		if (font == null) {
			return;
		}
		graphics.setFont(font);
		double[] m = null;
		if (font.isTransformed()) {
			// The font matrix is sent only for a transformed font; otherwise the argument is null.
			font.getTransform().getMatrix(m = new double[6]);
		}
		op(PageOp.FONT, new Object[] {font.getName(), n(font.getStyle()), n(font.getSize2D()), m});
	}

	public FontMetrics getFontMetrics(Font f) {
		return graphics.getFontMetrics(f);
	}

	public Rectangle getClipBounds() {
		return graphics.getClipBounds();
	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	public Shape getClip() {
		return graphics.getClip();
	}

	public void setClip(Shape clip) {
		graphics.setClip(clip);
		// Index -1 stands for no clip.
		op(PageOp.SET_CLIP, new Object[] {clip == null ? n(-1) : addShape(clip)});
	}

	/**
	 * The page keeps no pixels to copy, so this draws nothing.
	 */
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height) {
		// Clearing fills with the background colour through ordinary ops, then sets the previous
		// paint again.
		Paint p = getPaint();
		setColor(getBackground());
		fillRect(x, y, width, height);
		setPaint(p);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// A filled arc is a pie slice and a drawn one an open curve, as Graphics defines them.
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	private static Path2D.Float poly(int[] xPoints, int[] yPoints, int nPoints, boolean close) {
		Path2D.Float p = new Path2D.Float();
		for (int i = 0; i < nPoints; i++) {
			if (i == 0) {
				p.moveTo(xPoints[i], yPoints[i]);
			} else {
				p.lineTo(xPoints[i], yPoints[i]);
			}
		}
		// With no points the path stays empty and is not closed.
		if (close && nPoints > 0) {
			p.closePath();
		}
		return p;
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		draw(poly(xPoints, yPoints, nPoints, false));
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(poly(xPoints, yPoints, nPoints, true));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(poly(xPoints, yPoints, nPoints, true));
	}

	public void dispose() {
		try {
			// Only flushes: the stream is shared with the page's other layers, so it stays open.
			out.flush();
		} catch (IOException e) {
		}
	}
}
