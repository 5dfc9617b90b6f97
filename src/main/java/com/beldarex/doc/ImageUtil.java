package com.beldarex.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Image helpers: rendering hints, copies, scaling, Base64 PNG, decoding image values.
 */
public class ImageUtil
{
	/**
	 * Registers the image readers and writers on the class path, such as those in an applet's
	 * jars, which the JDK's first scan of its own class path doesn't see.
	 */
	public static void init()
	{
		ImageIO.scanForPlugins();
	}

	public static void setRenderingHints(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}

	/** The image as a BufferedImage with alpha; a BufferedImage is returned as it is. */
	public static BufferedImage toBuffered(Image image)
	{
		if (image instanceof BufferedImage)
			return (BufferedImage)image;
		BufferedImage b = new BufferedImage(Math.max(image.getWidth(null), 1), Math.max(image.getHeight(null), 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return b;
	}

	/** The image scaled so that its larger side is size, keeping its proportions. */
	public static BufferedImage scale(BufferedImage image, int size)
	{
		double f = (double)size / Math.max(image.getWidth(), image.getHeight());
		int w = Math.max((int)Math.round(image.getWidth() * f), 1), h = Math.max((int)Math.round(image.getHeight() * f), 1);
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		setRenderingHints(g);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return b;
	}

	/** The image as PNG in Base64. */
	public static String toBase64(Image image)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(toBuffered(image), "png", out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** The image as a data: URL of PNG. */
	public static String toDataUrl(Image image)
	{
		return "data:image/png;base64," + toBase64(image);
	}

	/**
	 * The image of a value (a data: URI, Base64 data, a path or a URL), or null when it isn't one.
	 * A two-colour image is drawn in fg on bg; transparent parts become bg unless transparent is
	 * set.
	 */
	public static BufferedImage decodeImage(DragData doc, String value, Color fg, Color bg, boolean transparent)
	{
		BufferedImage image;
		try
		{
			image = ImageElement.decode(value);
		}
		catch (Exception e)
		{
			return null;
		}
		if (image == null)
			return null;
		boolean binary = image.getType() == BufferedImage.TYPE_BYTE_BINARY;
		BufferedImage b = new BufferedImage(image.getWidth(), image.getHeight(), transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				int rgb = image.getRGB(x, y);
				int alpha = rgb >>> 24;
				if (binary)
					rgb = (rgb & 0xffffff) == 0 ? fg.getRGB() : bg.getRGB();
				else if (!transparent && alpha < 255)
					rgb = blend(rgb, bg.getRGB(), alpha);
				b.setRGB(x, y, rgb);
			}
		}
		return b;
	}

	private static int blend(int rgb, int bg, int alpha)
	{
		int r = (((rgb >> 16) & 255) * alpha + ((bg >> 16) & 255) * (255 - alpha)) / 255;
		int g = (((rgb >> 8) & 255) * alpha + ((bg >> 8) & 255) * (255 - alpha)) / 255;
		int b = ((rgb & 255) * alpha + (bg & 255) * (255 - alpha)) / 255;
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * The commonest colour of the image, leaving out transparent and near-white pixels, with each
	 * channel rounded to 32 levels; black when there is none.
	 */
	public static Color dominantColor(BufferedImage image)
	{
		Map counts = new HashMap();
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				int rgb = image.getRGB(x, y);
				if ((rgb >>> 24) < 128 || (rgb & 0xffffff) > 0xf0f0f0 && ((rgb >> 16) & 255) > 240 && ((rgb >> 8) & 255) > 240 && (rgb & 255) > 240)
					continue;
				Integer key = Integer.valueOf(rgb & 0xf8f8f8);
				Integer n = (Integer)counts.get(key);
				counts.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
			}
		}
		int best = 0, max = 0;
		for (Iterator it = counts.keySet().iterator(); it.hasNext();)
		{
			Integer key = (Integer)it.next();
			int n = ((Integer)counts.get(key)).intValue();
			if (n > max)
			{
				max = n;
				best = key.intValue();
			}
		}
		return new Color(best);
	}

	/** the image filters: gray, invert, blur, sharpen, emboss, edge, bright and dark */
	public static final String[] FILTERS = { "gray", "invert", "blur", "sharpen", "emboss", "edge", "bright", "dark" };

	/**
	 * The image through the filter; param is its strength: the size of a blur (3), the percentage
	 * of bright or dark (30). An unknown filter leaves the image as it is.
	 */
	public static BufferedImage applyFilter(BufferedImage img, String filter, String param)
	{
		int strength = com.alvotec.util.RowConverter.toInt(param, filter.equals("blur") ? 3 : 30);
		if (filter.equals("gray") || filter.equals("invert"))
		{
			BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < img.getHeight(); y++)
			{
				for (int x = 0; x < img.getWidth(); x++)
				{
					int argb = img.getRGB(x, y), r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
					if (filter.equals("gray"))
						r = g = b = (r * 30 + g * 59 + b * 11) / 100;
					else
					{
						r = 255 - r;
						g = 255 - g;
						b = 255 - b;
					}
					out.setRGB(x, y, argb & 0xff000000 | r << 16 | g << 8 | b);
				}
			}
			return out;
		}
		if (filter.equals("bright") || filter.equals("dark"))
		{
			float f = 1 + (filter.equals("bright") ? strength : -strength) / 100f;
			float[] scales = img.getColorModel().hasAlpha() ? new float[] { f, f, f, 1 } : new float[] { f };
			return new java.awt.image.RescaleOp(scales, new float[scales.length], null).filter(img, null);
		}
		float[] kernel;
		int size = 3;
		if (filter.equals("blur"))
		{
			size = Math.max(1, Math.min(strength, 25)) | 1;
			kernel = new float[size * size];
			java.util.Arrays.fill(kernel, 1f / kernel.length);
		}
		else if (filter.equals("sharpen"))
			kernel = new float[] { 0, -1, 0, -1, 5, -1, 0, -1, 0 };
		else if (filter.equals("emboss"))
			kernel = new float[] { -2, -1, 0, -1, 1, 1, 0, 1, 2 };
		else if (filter.equals("edge"))
			kernel = new float[] { -1, -1, -1, -1, 8, -1, -1, -1, -1 };
		else
			return img;
		return new java.awt.image.ConvolveOp(new java.awt.image.Kernel(size, size, kernel), java.awt.image.ConvolveOp.EDGE_NO_OP,
				null).filter(img, null);
	}

	/**
	 * The path of an image file as an absolute path; a data: URI, a URL, Base64 data or a file
	 * that doesn't exist stays as it is.
	 */
	public static String resolvePath(String path)
	{
		if (path == null || path.length() == 0 || path.startsWith("data:") || path.indexOf("://") > 0)
			return path;
		java.io.File file = new java.io.File(path);
		return file.exists() ? file.getAbsolutePath() : path;
	}
}
