package com.beldarex.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * The grids that the pattern elements draw on: points spaced over a box, and an image read as the
 * darkness of each pixel over the same box.
 */
public class PatternGrid
{
	/** Points spaced by spacing over the box, by row then column, the first at (0, 0). */
	public static Point[][] makeGrid(int width, int height, int spacing)
	{
		spacing = Math.max(spacing, 1);
		Point[][] points = new Point[height / spacing + 1][width / spacing + 1];
		for (int i = 0; i < points.length; i++)
			for (int j = 0; j < points[i].length; j++)
				points[i][j] = new Point(j * spacing, i * spacing);
		return points;
	}

	/** The sites of a text image's characters: a grid of 10. */
	public static Point[][] points(int width, int height)
	{
		return makeGrid(width, height, 10);
	}

	/**
	 * The image of src stretched over the box, by x then y, as darkness levels from 0 (black) to 10
	 * (white); drawType "invert" turns them round. null when src is not an image.
	 */
	public static int[][] cells(String src, String drawType, int width, int height)
	{
		BufferedImage image = ImageUtil.decodeImage(null, src, Color.BLACK, Color.WHITE, false);
		if (image == null || width <= 0 || height <= 0)
			return null;
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		boolean invert = drawType != null && drawType.indexOf("invert") >= 0;
		int[][] cells = new int[width][height];
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				int rgb = scaled.getRGB(x, y);
				int grey = (((rgb >> 16) & 255) * 30 + ((rgb >> 8) & 255) * 59 + (rgb & 255) * 11) / 100;
				int level = Math.round(grey * 10f / 255);
				cells[x][y] = invert ? 10 - level : level;
			}
		}
		return cells;
	}

	/** The dark half of the image of src over the box, by x then y; null when src is not an image. */
	public static boolean[][] loadMask(String src, String drawType, int width, int height)
	{
		int[][] cells = cells(src, drawType, width, height);
		if (cells == null)
			return null;
		boolean[][] mask = new boolean[width][height];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				mask[x][y] = cells[x][y] < 5;
		return mask;
	}

	/**
	 * The grid's points joined into stripes: along the rows (type 1), down the columns (type 2),
	 * or along the diagonals (type 3, from top right to bottom left).
	 */
	public static Shape toShape(Point[][] points, int stripeType)
	{
		GeneralPath path = new GeneralPath();
		int rows = points.length, cols = rows > 0 ? points[0].length : 0;
		if (stripeType == 2)
		{
			for (int j = 0; j < cols; j++)
				for (int i = 0; i < rows; i++)
					lineTo(path, points[i][j], i == 0);
		}
		else if (stripeType == 3)
		{
			for (int d = 0; d < rows + cols - 1; d++)
				for (int i = Math.max(0, d - cols + 1); i <= Math.min(d, rows - 1); i++)
					lineTo(path, points[i][d - i], i == Math.max(0, d - cols + 1));
		}
		else
		{
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < cols; j++)
					lineTo(path, points[i][j], j == 0);
		}
		return path;
	}

	private static void lineTo(GeneralPath path, Point p, boolean start)
	{
		if (start)
			path.moveTo(p.x, p.y);
		else
			path.lineTo(p.x, p.y);
	}
}
