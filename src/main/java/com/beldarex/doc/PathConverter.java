package com.beldarex.doc;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Shapes and images as path data ("M x y L x y Q ... C ... Z", which CharLayout.toShape reads and
 * SVG's d attribute takes), and the wavy edge of a medallion.
 */
public class PathConverter
{
	public static String toPathData(Shape shape)
	{
		StringBuffer sb = new StringBuffer();
		double[] c = new double[6];
		String[] cmds = { "M", "L", "Q", "C" };
		int[] counts = { 2, 2, 4, 6 };
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next())
		{
			int type = it.currentSegment(c);
			if (sb.length() > 0)
				sb.append(' ');
			if (type == PathIterator.SEG_CLOSE)
			{
				sb.append('Z');
				continue;
			}
			sb.append(cmds[type]);
			for (int i = 0; i < counts[type]; i++)
				sb.append(' ').append(format(c[i]));
		}
		return sb.toString();
	}

	/** 12 is written "12", 12.345 "12.35". */
	private static String format(double d)
	{
		long r = Math.round(d * 100);
		return r % 100 == 0 ? String.valueOf(r / 100) : String.valueOf(r / 100d);
	}

	/**
	 * The dark pixels of the image (darker than the middle grey, and not transparent) as path data:
	 * a rectangle for each run of them along a row.
	 */
	public static String toPathData(BufferedImage image)
	{
		StringBuffer sb = new StringBuffer();
		for (int y = 0; y < image.getHeight(); y++)
		{
			int x = 0;
			while (x < image.getWidth())
			{
				if (!isDark(image.getRGB(x, y)))
				{
					x++;
					continue;
				}
				int start = x;
				while (x < image.getWidth() && isDark(image.getRGB(x, y)))
					x++;
				if (sb.length() > 0)
					sb.append(' ');
				sb.append("M ").append(start).append(' ').append(y).append(" L ").append(x).append(' ').append(y).append(" L ").append(x)
						.append(' ').append(y + 1).append(" L ").append(start).append(' ').append(y + 1).append(" Z");
			}
		}
		return sb.toString();
	}

	private static boolean isDark(int argb)
	{
		int grey = (((argb >> 16) & 255) * 30 + ((argb >> 8) & 255) * 59 + (argb & 255) * 11) / 100;
		return (argb >>> 24) >= 128 && grey < 128;
	}

	/**
	 * The shape's outline made wavy around its centre: density waves go round it, each of
	 * amplitude times half a wave's length out and in. The centre is the middle of the bounds moved
	 * by the offsets, as parts of the half width and half height (1 is the middle; one offset serves
	 * both).
	 */
	public static Shape distort(Shape shape, double amplitude, int density, double[] offsets)
	{
		Rectangle2D b = shape.getBounds2D();
		double ox = offsets.length > 0 ? offsets[0] : 1, oy = offsets.length > 1 ? offsets[1] : ox;
		double cx = b.getX() + b.getWidth() / 2 * ox, cy = b.getY() + b.getHeight() / 2 * oy;
		density = Math.max(density, 1);
		GeneralPath path = new GeneralPath();
		double[] c = new double[6];
		double lastX = 0, lastY = 0, startX = 0, startY = 0;
		// step: short enough that each wave has several points
		double step = Math.max(Math.min(b.getWidth(), b.getHeight()) * Math.PI / density / 8, 0.5);
		for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone(); it.next())
		{
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
			{
				double[] p = wave(c[0], c[1], cx, cy, amplitude, density);
				path.moveTo(p[0], p[1]);
				lastX = startX = c[0];
				lastY = startY = c[1];
			}
			else
			{
				if (type == PathIterator.SEG_CLOSE)
				{
					// the closing line waves too
					c[0] = startX;
					c[1] = startY;
				}
				int n = Math.max((int)Math.ceil(Math.hypot(c[0] - lastX, c[1] - lastY) / step), 1);
				for (int i = 1; i <= n; i++)
				{
					double[] p = wave(lastX + (c[0] - lastX) * i / n, lastY + (c[1] - lastY) * i / n, cx, cy, amplitude, density);
					path.lineTo(p[0], p[1]);
				}
				lastX = c[0];
				lastY = c[1];
				if (type == PathIterator.SEG_CLOSE)
					path.closePath();
			}
		}
		return path;
	}

	private static double[] wave(double x, double y, double cx, double cy, double amplitude, int density)
	{
		double r = Math.hypot(x - cx, y - cy), a = Math.atan2(y - cy, x - cx);
		double r2 = r + amplitude * Math.PI * r / density * Math.sin(density * a);
		return new double[] { cx + r2 * Math.cos(a), cy + r2 * Math.sin(a) };
	}
}
