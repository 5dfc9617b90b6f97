package com.beldarex.doc;

import com.alvotec.util.ColorUtil;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.XmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Draws SVG with Java2D alone, without a library: the shapes (rect, circle, ellipse, line,
 * polyline, polygon, path), text and groups, with their fill, stroke, stroke-width, font-size,
 * font-family and transform, as attributes or in style, inherited from the groups.
 */
public class NativeSvgRenderer
{
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	private String text;
	private RuntimeException error;
	private Element root;

	/**
	 * Reads the SVG: markup, or the path or URL of a file. Reading the same text again does
	 * nothing. What fails to read has no size, and render throws its error.
	 */
	public void load(String text)
	{
		if (text.equals(this.text))
			return;
		this.text = text;
		error = null;
		try
		{
			if (text.trim().startsWith("<"))
				root = XmlUtil.parseText(text.trim()).getRootElement();
			else
			{
				InputStream in = new ResourceLocator(text).getInputStream();
				try
				{
					root = XmlUtil.createSAXReader().read(in).getRootElement();
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			error = new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The width and height of the svg element, else of its viewBox. */
	public Dimension preferredSize()
	{
		if (error != null)
			return new Dimension(0, 0);
		double[] box = numbers(root.attributeValue("viewBox", ""));
		double w = length(root.attributeValue("width"), box.length == 4 ? box[2] : 100);
		double h = length(root.attributeValue("height"), box.length == 4 ? box[3] : 100);
		return new Dimension((int)Math.round(w), (int)Math.round(h));
	}

	/** Draws the SVG into a box of width by height, placed as drawType says (see fit). */
	public void render(Graphics2D g, String drawType, int width, int height)
	{
		if (error != null)
			throw error;
		Dimension size = preferredSize();
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.transform(fit(drawType, size.width, size.height, width, height));
		double[] box = numbers(root.attributeValue("viewBox", ""));
		if (box.length == 4 && box[2] > 0 && box[3] > 0)
		{
			g2.scale(size.width / box[2], size.height / box[3]);
			g2.translate(-box[0], -box[1]);
		}
		HashMap style = new HashMap();
		style.put("fill", "black");
		style.put("stroke", "none");
		style.put("stroke-width", "1");
		style.put("font-size", "16");
		style.put("font-family", XFont.defaultFontName);
		paintChildren(g2, root, style);
		g2.dispose();
	}

	/**
	 * The transform that puts a picture of sw by sh into a box of w by h: "fact" keeps its size,
	 * "center" keeps it and centres it, "adjust" scales it to fit with its proportions kept and
	 * centres it (a suffix left, top, right or bottom moves it to that side), any other stretches it.
	 */
	static AffineTransform fit(String drawType, double sw, double sh, int w, int h)
	{
		if (sw <= 0 || sh <= 0 || drawType.equals("fact"))
			return new AffineTransform();
		if (drawType.equals("center"))
			return AffineTransform.getTranslateInstance((w - sw) / 2, (h - sh) / 2);
		if (!drawType.startsWith("adjust"))
			return AffineTransform.getScaleInstance(w / sw, h / sh);
		double s = Math.min(w / sw, h / sh);
		double tx = (w - sw * s) / 2, ty = (h - sh * s) / 2;
		if (drawType.endsWith("left"))
			tx = 0;
		else if (drawType.endsWith("top"))
			ty = 0;
		else if (drawType.endsWith("right"))
			tx *= 2;
		else if (drawType.endsWith("bottom"))
			ty *= 2;
		AffineTransform t = AffineTransform.getTranslateInstance(tx, ty);
		t.scale(s, s);
		return t;
	}

	private void paintChildren(Graphics2D g, Element parent, HashMap style)
	{
		for (Iterator it = parent.elementIterator(); it.hasNext();)
		{
			Element el = (Element)it.next();
			HashMap own = (HashMap)style.clone();
			for (Iterator a = el.attributeIterator(); a.hasNext();)
			{
				Attribute att = (Attribute)a.next();
				own.put(att.getName(), att.getValue());
			}
			String[] decls = el.attributeValue("style", "").split(";");
			for (int i = 0; i < decls.length; i++)
				if (decls[i].indexOf(':') > 0)
					own.put(decls[i].substring(0, decls[i].indexOf(':')).trim(), decls[i].substring(decls[i].indexOf(':') + 1).trim());
			Graphics2D g2 = (Graphics2D)g.create();
			g2.transform(transform(el.attributeValue("transform", "")));
			paint(g2, el, own);
			g2.dispose();
		}
	}

	private void paint(Graphics2D g, Element el, HashMap style)
	{
		String name = el.getName();
		double[] p = numbers(el.attributeValue("points", ""));
		Shape shape = null;
		if (name.equals("g") || name.equals("svg") || name.equals("a"))
			paintChildren(g, el, style);
		else if (name.equals("rect"))
			shape = new RoundRectangle2D.Double(num(el, "x"), num(el, "y"), num(el, "width"), num(el, "height"),
					num(el, "rx") * 2, (el.attribute("ry") != null ? num(el, "ry") : num(el, "rx")) * 2);
		else if (name.equals("circle"))
			shape = new Ellipse2D.Double(num(el, "cx") - num(el, "r"), num(el, "cy") - num(el, "r"), num(el, "r") * 2, num(el, "r") * 2);
		else if (name.equals("ellipse"))
			shape = new Ellipse2D.Double(num(el, "cx") - num(el, "rx"), num(el, "cy") - num(el, "ry"), num(el, "rx") * 2, num(el, "ry") * 2);
		else if (name.equals("line"))
			shape = new Line2D.Double(num(el, "x1"), num(el, "y1"), num(el, "x2"), num(el, "y2"));
		else if (name.equals("path"))
			shape = path(el.attributeValue("d", ""));
		else if ((name.equals("polyline") || name.equals("polygon")) && p.length >= 2)
		{
			GeneralPath gp = new GeneralPath();
			gp.moveTo((float)p[0], (float)p[1]);
			for (int i = 2; i + 1 < p.length; i += 2)
				gp.lineTo((float)p[i], (float)p[i + 1]);
			if (name.equals("polygon"))
				gp.closePath();
			shape = gp;
		}
		else if (name.equals("text"))
		{
			Color fill = color((String)style.get("fill"));
			if (fill != null)
			{
				g.setColor(fill);
				g.setFont(XFont.createFont((String)style.get("font-family"), Font.PLAIN,
						(int)Math.round(length((String)style.get("font-size"), 16))));
				g.drawString(el.getTextTrim(), (float)num(el, "x"), (float)num(el, "y"));
			}
		}
		if (shape != null)
		{
			Color fill = color((String)style.get("fill"));
			if (fill != null && !name.equals("line") && !name.equals("polyline"))
			{
				g.setColor(fill);
				g.fill(shape);
			}
			Color stroke = color((String)style.get("stroke"));
			if (stroke != null)
			{
				g.setColor(stroke);
				g.setStroke(new BasicStroke((float)length((String)style.get("stroke-width"), 1)));
				g.draw(shape);
			}
		}
	}

	/** translate, scale, rotate and matrix, one after the other. */
	static AffineTransform transform(String text)
	{
		AffineTransform t = new AffineTransform();
		Matcher m = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)").matcher(text);
		while (m.find())
		{
			double[] v = numbers(m.group(2));
			String op = m.group(1);
			if (op.equals("translate") && v.length > 0)
				t.translate(v[0], v.length > 1 ? v[1] : 0);
			else if (op.equals("scale") && v.length > 0)
				t.scale(v[0], v.length > 1 ? v[1] : v[0]);
			else if (op.equals("rotate") && v.length > 0)
				t.rotate(Math.toRadians(v[0]), v.length > 2 ? v[1] : 0, v.length > 2 ? v[2] : 0);
			else if (op.equals("matrix") && v.length == 6)
				t.concatenate(new AffineTransform(v));
		}
		return t;
	}

	/**
	 * The path of SVG path data: M, L, H, V, C, S, Q, T and Z, absolute in upper case and relative
	 * in lower case; an arc (A) is drawn as a line to its end point.
	 */
	static GeneralPath path(String d)
	{
		GeneralPath p = new GeneralPath();
		Matcher m = Pattern.compile("([MmLlHhVvCcSsQqTtAaZz])([^MmLlHhVvCcSsQqTtAaZz]*)").matcher(d);
		double x = 0, y = 0, sx = 0, sy = 0, cx = 0, cy = 0;
		char last = ' ';
		while (m.find())
		{
			char c = m.group(1).charAt(0), u = Character.toUpperCase(c);
			boolean rel = c != u;
			double[] v = numbers(m.group(2));
			int n = u == 'Z' ? 0 : u == 'H' || u == 'V' ? 1 : u == 'C' ? 6 : u == 'S' || u == 'Q' ? 4 : u == 'A' ? 7 : 2;
			if (n == 0)
			{
				p.closePath();
				x = sx;
				y = sy;
			}
			for (int i = 0; n > 0 && i + n <= v.length; i += n)
			{
				double ox = rel ? x : 0, oy = rel ? y : 0;
				if (u == 'M' && i == 0)
				{
					x = v[i] + ox;
					y = v[i + 1] + oy;
					p.moveTo((float)x, (float)y);
					sx = x;
					sy = y;
					continue;
				}
				if (u == 'H')
					x = v[i] + ox;
				else if (u == 'V')
					y = v[i] + oy;
				else if (u == 'C' || u == 'S')
				{
					// S reflects the last control point of the curve before it
					Point2D c1 = u == 'C' ? new Point2D.Double(v[i] + ox, v[i + 1] + oy)
							: last == 'C' || last == 'S' ? new Point2D.Double(2 * x - cx, 2 * y - cy) : new Point2D.Double(x, y);
					int k = u == 'C' ? i + 2 : i;
					cx = v[k] + ox;
					cy = v[k + 1] + oy;
					x = v[k + 2] + ox;
					y = v[k + 3] + oy;
					p.curveTo((float)c1.getX(), (float)c1.getY(), (float)cx, (float)cy, (float)x, (float)y);
					last = u;
					continue;
				}
				else if (u == 'Q' || u == 'T')
				{
					if (u == 'Q')
					{
						cx = v[i] + ox;
						cy = v[i + 1] + oy;
					}
					else
					{
						cx = last == 'Q' || last == 'T' ? 2 * x - cx : x;
						cy = last == 'Q' || last == 'T' ? 2 * y - cy : y;
					}
					x = v[i + n - 2] + ox;
					y = v[i + n - 1] + oy;
					p.quadTo((float)cx, (float)cy, (float)x, (float)y);
					last = u;
					continue;
				}
				else
				{
					x = v[i + n - 2] + ox;
					y = v[i + n - 1] + oy;
				}
				p.lineTo((float)x, (float)y);
				last = u;
			}
			last = u;
		}
		return p;
	}

	static double[] numbers(String text)
	{
		Matcher m = NUMBER.matcher(text);
		double[] v = new double[text.length()];
		int n = 0;
		while (m.find())
			v[n++] = Double.parseDouble(m.group());
		double[] r = new double[n];
		System.arraycopy(v, 0, r, 0, n);
		return r;
	}

	private static double num(Element el, String name)
	{
		return length(el.attributeValue(name), 0);
	}

	/** A number with or without a unit such as "px"; def when there is none. */
	private static double length(String text, double def)
	{
		double[] v = numbers(text == null ? "" : text);
		return v.length > 0 ? v[0] : def;
	}

	/** none gives null; rgb(r, g, b), #rgb, #rrggbb and colour names are read. */
	private static Color color(String text)
	{
		if (text == null || text.equals("none") || text.equals("transparent"))
			return null;
		if (text.startsWith("rgb"))
		{
			double[] v = numbers(text);
			return v.length >= 3 ? new Color((int)v[0], (int)v[1], (int)v[2]) : null;
		}
		return ColorUtil.parseColor(text, Color.BLACK);
	}
}
