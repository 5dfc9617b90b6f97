package com.hg.jpdviewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * One recorded drawing op of a page, as PageGraphics writes it and OpReader reads it. stateIndex
 * names the graphics state (an entry of the page's graphics stack) the op works on; for LAYER it is
 * the state the new one is made from. Shapes, images and glyph outlines are referred to by index.
 * Coordinates are the writer's user space; TRANSFORM holds the writer's whole transform, which is
 * put after the transform the page was painted with (kept as transform 0 of the page).
 */
public class PageOp {
	/** {Integer argb} */
	public static final int COLOR = 1;
	/** {Float x1, Float y1, Integer argb1, Float x2, Float y2, Integer argb2, Boolean cyclic} */
	public static final int GRADIENT = 2;
	/** {String name, Integer style, Float size, double[] transform or null} */
	public static final int FONT = 3;
	/** {Integer rule, Float alpha} */
	public static final int COMPOSITE = 4;
	/** {String text, Integer -1, float[] {x, y}, Float pageX, Float pageY, Integer ascent} */
	public static final int TEXT = 5;
	/** {Integer shape} */
	public static final int DRAW = 6;
	/** {Integer shape} */
	public static final int FILL = 7;
	/** {Integer image, double[] transform} */
	public static final int IMAGE = 8;
	/** {double[] transform} */
	public static final int TRANSFORM = 9;
	/** {Float width, Integer cap, Integer join, Float miter, float[] dash or null, Float phase} */
	public static final int STROKE = 10;
	/** {Integer shape, -1 for none: the whole page} */
	public static final int SET_CLIP = 11;
	/** {Integer shape} */
	public static final int CLIP = 12;
	/** {Integer argb} */
	public static final int BACKGROUND = 14;
	/** {Integer argb} for XOR mode, {} for paint mode */
	public static final int XOR = 17;
	/** {} a new graphics state made from state stateIndex */
	public static final int LAYER = 24;
	/** as TEXT, with args[1] the index of the text's outline in the font entry */
	public static final int GLYPHS = 56;
	/** {String target, Integer shape} */
	public static final int LINK = 57;
	/** {Integer kind, Integer sheetIndex, Integer pagesPerSheet, Integer sheetLimit} */
	public static final int ANIMATE = 59;
	/** {String text, Integer shape} */
	public static final int TOOLTIP = 60;
	/** {String name, Rectangle bounds, String type, Map attrs} */
	public static final int ITEM = 61;

	public int type;
	public Object[] args;
	public int stateIndex;

	public PageOp(int type, int stateIndex, Object[] args) {
		this.type = type;
		this.stateIndex = stateIndex;
		this.args = args;
	}

	/**
	 * Applies this op to its graphics in gs. LAYER adds a graphics to gs. Links, tooltips,
	 * animations and items are not drawn here.
	 */
	public void paint(ArrayList gs, Page page, ArrayList shapes) {
		if (page.transforms.isEmpty()) {
			page.addTransform(((Graphics2D) gs.get(0)).getTransform());
		}
		if (stateIndex >= gs.size()) {
			return;
		}
		Graphics2D g = (Graphics2D) gs.get(stateIndex);
		switch (type) {
		case COLOR:
			g.setColor(color(0));
			break;
		case GRADIENT:
			g.setPaint(new GradientPaint(f(0), f(1), color(2), f(3), f(4), color(5), ((Boolean) args[6]).booleanValue()));
			break;
		case FONT:
			Font font = new Font((String) args[0], i(1), 1).deriveFont(f(2));
			if (args[3] != null) {
				font = font.deriveFont(new AffineTransform((double[]) args[3]));
			}
			g.setFont(font);
			break;
		case COMPOSITE:
			g.setComposite(AlphaComposite.getInstance(i(0), f(1)));
			break;
		case TEXT:
			g.drawString((String) args[0], ((float[]) args[2])[0], ((float[]) args[2])[1]);
			break;
		case GLYPHS:
			g.fill(AffineTransform.getTranslateInstance(((float[]) args[2])[0], ((float[]) args[2])[1]).createTransformedShape((Shape) page.document.fonts.get(i(1))));
			break;
		case DRAW:
			g.draw((Shape) shapes.get(i(0)));
			break;
		case FILL:
			g.fill((Shape) shapes.get(i(0)));
			break;
		case IMAGE:
			g.drawImage(page.getPageImage(i(0)), new AffineTransform((double[]) args[1]), null);
			break;
		case TRANSFORM:
			AffineTransform t = new AffineTransform(page.getTransform2(0));
			t.concatenate(new AffineTransform((double[]) args[0]));
			g.setTransform(t);
			break;
		case STROKE:
			g.setStroke(new BasicStroke(f(0), i(1), i(2), f(3), (float[]) args[4], f(5)));
			break;
		case SET_CLIP:
			if (i(0) < 0) {
				AffineTransform t0 = g.getTransform();
				g.setTransform(page.getTransform2(0));
				g.setClip(0, 0, page.document.pageWidth, page.document.pageHeight);
				g.setTransform(t0);
			} else {
				g.setClip((Shape) shapes.get(i(0)));
			}
			break;
		case CLIP:
			g.clip((Shape) shapes.get(i(0)));
			break;
		case BACKGROUND:
			g.setBackground(color(0));
			break;
		case XOR:
			if (args.length > 0) {
				g.setXORMode(color(0));
			} else {
				g.setPaintMode();
			}
			break;
		case LAYER:
			gs.add(g.create());
			break;
		}
	}

	private int i(int k) {
		return ((Integer) args[k]).intValue();
	}

	private float f(int k) {
		return ((Float) args[k]).floatValue();
	}

	private Color color(int k) {
		return new Color(i(k), true);
	}
}
