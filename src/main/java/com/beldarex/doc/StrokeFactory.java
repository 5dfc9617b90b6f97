package com.beldarex.doc;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Strokes that draw a line as copies of something laid along it: the letters of a text, or a
 * shape.
 */
public class StrokeFactory {
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/**
	 * The letters of the text laid along the line, each turned to its direction; with repeat they
	 * follow each other to the end of the line, with stretch they are spaced to fill it once.
	 */
	public static Stroke createStroke(final String text, final Font font, final boolean stretch, final boolean repeat) {
		final GlyphVector glyphs = font.createGlyphVector(FRC, text.length() > 0 ? text : " ");
		return new Stroke() {
			public Shape createStrokedShape(Shape line) {
				int n = glyphs.getNumGlyphs();
				float total = (float) glyphs.getLogicalBounds().getWidth();
				float gap = stretch && !repeat ? Math.max(0, (length(line) - total) / Math.max(n - 1, 1)) : 0;
				final float ascent = font.getSize2D() / 3;
				return layOut(line, new Placer() {
					int i;

					public Shape next(float[] advance) {
						if (i >= n) {
							if (!repeat)
								return null;
							i = 0;
						}
						Rectangle2D b = glyphs.getGlyphLogicalBounds(i).getBounds2D();
						advance[0] = (float) b.getWidth() + gap;
						Shape s = glyphs.getGlyphOutline(i);
						i++;
						return AffineTransform.getTranslateInstance(-b.getX(), ascent).createTransformedShape(s);
					}
				});
			}
		};
	}

	/**
	 * Copies of the shape laid along the line, each turned to its direction and centred on it,
	 * with the gap between them.
	 */
	public static Stroke createPathStroke(final Shape shape, final float gap) {
		final Rectangle2D b = shape.getBounds2D();
		final Shape origin = AffineTransform.getTranslateInstance(-b.getX(), -b.getCenterY()).createTransformedShape(shape);
		return new Stroke() {
			public Shape createStrokedShape(Shape line) {
				return layOut(line, new Placer() {
					public Shape next(float[] advance) {
						advance[0] = (float) b.getWidth() + gap;
						return origin;
					}
				});
			}
		};
	}

	/** gives the next piece to lay, and how far on the one after it starts; null to stop */
	interface Placer {
		Shape next(float[] advance);
	}

	private static float length(Shape line) {
		float total = 0;
		float[] c = new float[6];
		float lastX = 0, lastY = 0, moveX = 0, moveY = 0;
		for (PathIterator it = new FlatteningPathIterator(line.getPathIterator(null), 1); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				moveX = c[0];
				moveY = c[1];
			}
			if (type == PathIterator.SEG_CLOSE) {
				c[0] = moveX;
				c[1] = moveY;
			}
			if (type != PathIterator.SEG_MOVETO)
				total += (float) Math.hypot(c[0] - lastX, c[1] - lastY);
			if (type != PathIterator.SEG_CLOSE) {
				lastX = c[0];
				lastY = c[1];
			}
		}
		return total;
	}

	/**
	 * Walks the flattened line and puts each piece at the point it starts at, turned to the
	 * direction of the segment there.
	 */
	private static Shape layOut(Shape line, Placer placer) {
		GeneralPath result = new GeneralPath();
		float[] c = new float[6];
		float[] advance = new float[1];
		float lastX = 0, lastY = 0, moveX = 0, moveY = 0, next = 0;
		Shape piece = placer.next(advance);
		for (PathIterator it = new FlatteningPathIterator(line.getPathIterator(null), 1); !it.isDone() && piece != null; it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				moveX = lastX = c[0];
				moveY = lastY = c[1];
				next = 0;
				continue;
			}
			if (type == PathIterator.SEG_CLOSE) {
				c[0] = moveX;
				c[1] = moveY;
			}
			float dx = c[0] - lastX, dy = c[1] - lastY;
			float len = (float) Math.hypot(dx, dy);
			double angle = Math.atan2(dy, dx);
			while (len > 0 && next <= len && piece != null) {
				AffineTransform at = AffineTransform.getTranslateInstance(lastX + dx * next / len, lastY + dy * next / len);
				at.rotate(angle);
				result.append(at.createTransformedShape(piece), false);
				next += advance[0] > 0 ? advance[0] : 1;
				piece = placer.next(advance);
			}
			next -= len;
			lastX = c[0];
			lastY = c[1];
		}
		return result;
	}
}
