package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * A character drawn from path data ("M x y L x y C x1 y1 x2 y2 x y Z", absolute coordinates), at
 * the height of the font size and in the font colour.
 */
public class CharLayout
{
	private DragData context;
	private String path = "";
	private GeneralPath shape = new GeneralPath();
	private int fontSize = XFont.defaultFontSize;
	private Color color = Color.BLACK;
	/** the width the character takes when drawn */
	public int drawWidth;

	public CharLayout(DragData context)
	{
		this.context = context;
	}

	public void parse(String data)
	{
		path = data;
		shape = toShape(data);
		measure();
	}

	/** The path of the data; an unknown command or a missing number ends it. */
	public static GeneralPath toShape(String data)
	{
		GeneralPath p = new GeneralPath();
		String[] t = data.trim().split("[\\s,]+");
		int i = 0;
		try
		{
			while (i < t.length)
			{
				String cmd = t[i++];
				if (cmd.equals("M"))
					p.moveTo(Float.parseFloat(t[i++]), Float.parseFloat(t[i++]));
				else if (cmd.equals("L"))
					p.lineTo(Float.parseFloat(t[i++]), Float.parseFloat(t[i++]));
				else if (cmd.equals("Q"))
					p.quadTo(Float.parseFloat(t[i++]), Float.parseFloat(t[i++]), Float.parseFloat(t[i++]), Float.parseFloat(t[i++]));
				else if (cmd.equals("C"))
					p.curveTo(Float.parseFloat(t[i++]), Float.parseFloat(t[i++]), Float.parseFloat(t[i++]), Float.parseFloat(t[i++]),
							Float.parseFloat(t[i++]), Float.parseFloat(t[i++]));
				else if (cmd.equals("Z"))
					p.closePath();
				else
					break;
			}
		}
		catch (RuntimeException e)
		{
		}
		return p;
	}

	private double scale()
	{
		Rectangle2D b = shape.getBounds2D();
		return b.getHeight() > 0 ? fontSize / Math.max(b.getWidth(), b.getHeight()) : 1;
	}

	/** The drawn size: the path scaled so that its larger side is the font size. */
	public Rectangle2D measure()
	{
		Rectangle2D b = shape.getBounds2D();
		double s = scale();
		drawWidth = (int)Math.ceil(b.getWidth() * s);
		return new Rectangle2D.Double(0, 0, b.getWidth() * s, b.getHeight() * s);
	}

	/** Draws the character with its top left at (x, y), fitted into w by h; 0 keeps that side's measure. */
	public void paint(Graphics2D g, int x, int y, int w, int h)
	{
		Rectangle2D b = shape.getBounds2D();
		if (b.isEmpty())
			return;
		Rectangle2D m = measure();
		double sx = (w > 0 ? w : m.getWidth()) / b.getWidth(), sy = (h > 0 ? h : m.getHeight()) / b.getHeight();
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		t.scale(sx, sy);
		t.translate(-b.getX(), -b.getY());
		g.setColor(color);
		g.fill(t.createTransformedShape(shape));
	}

	public void putAttributes(HashMap props)
	{
		fontSize = MapUtil.getInt(props, "fontSize", fontSize);
		color = Figure.getColor(props, "fontColor", color);
		if (props.containsKey("path"))
			parse(MapUtil.getString(props, "path", path));
	}

	public HashMap getAttributes()
	{
		HashMap props = new HashMap();
		props.put("path", path);
		return props;
	}

	public String toString()
	{
		return "";
	}
}
