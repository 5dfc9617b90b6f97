package com.beldarex.doc;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;

/**
 * Shapes and images as path data ("M x y L x y C ... Z").
 */
public class PathConverter {
	public static String toPathData(Shape shape) {
		StringBuffer sb = new StringBuffer();
		float[] c = new float[6];
		String[] cmd = { "M", "L", "Q", "C", "Z" };
		int[] count = { 2, 2, 4, 6, 0 };
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(cmd[type]);
			for (int i = 0; i < count[type]; i++)
				sb.append(' ').append(Math.round(c[i]));
		}
		return sb.toString();
	}

	public static String toPathData(BufferedImage image) {
		// TODO #12: the image's dark areas traced as path data
		throw new UnsupportedOperationException("path data: TODO #12");
	}
}
