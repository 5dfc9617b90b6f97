/*
 * A figure whose outline comes either from path data or from a type name, and is kept in step with
 * an attribute map by putAttributes and getAttributes; createInstance and clone copy it through
 * that map. getShape prefers the path: it parses shapeContent with CharLayout.toShape, then shifts
 * and scales it so that its bounds fill width by height from the origin. Otherwise the type name
 * picks an ellipse or a line, and any other name uses the Figure's own shape.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * A shape by its type name: rect, ellipse or line, or the path in shapeContent stretched over the
 * box.
 */
public class BaseShape extends Figure {
	public String typeName;
	/** path data as CharLayout reads it; null or "" for the shape of typeName */
	public String shapeContent;

	public BaseShape(DragData dragData) {
		super(dragData);
	}

	public BaseShape(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "shape";
		typeName = "rect";
		shapeContent = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new BaseShape(dragData, getAttributes());
	}

	public Object clone() {
		return new BaseShape(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		typeName = MapUtil.getString(map, "typeName", typeName);
		// A null field is offered "" as its default, so the old value given back is never null.
		shapeContent = MapUtil.getString(map, "shapeContent", shapeContent == null ? "" : shapeContent);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("typeName", typeName);
		map.put("shapeContent", shapeContent == null ? "" : shapeContent);
		map.putAll(attributes);
		return map;
	}

	public Shape getShape() {
		if (shapeContent != null && shapeContent.length() > 0) {
			GeneralPath p = CharLayout.toShape(shapeContent);
			Rectangle2D b = p.getBounds2D();
			// A path with no width or no height, such as a single horizontal line or data that
			// parsed to nothing, can't be stretched and falls through to typeName.
			if (b.getWidth() > 0 && b.getHeight() > 0) {
				// The translate is applied first, moving the path's corner to 0,0. For example,
				// bounds at 10,20 sized 20 by 40 in a 100 by 80 box scale by 5 and 2.
				AffineTransform t = AffineTransform.getScaleInstance(width / b.getWidth(), height / b.getHeight());
				t.translate(-b.getX(), -b.getY());
				return t.createTransformedShape(p);
			}
		}
		if (typeName.equals("ellipse"))
			return new Ellipse2D.Double(0, 0, width, height);
		// The line runs from the top left corner to the bottom right one.
		if (typeName.equals("line"))
			return new Line2D.Double(0, 0, width, height);
		return super.getShape();
	}
}
