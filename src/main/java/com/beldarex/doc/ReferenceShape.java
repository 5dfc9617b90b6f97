/*
 * Paints another figure, found by refName, inside this shape's bounds; drawType picks a uniform
 * fit with optional edge alignment ("adjust" prefix), native size ("fact"), or a stretch to the
 * padded bounds for other values. putAttributes and getAttributes carry refName and drawType
 * through the attribute map.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

public class ReferenceShape extends BaseShape {
	public String drawType;
	public static String TYPE_ZOOM = "zoom";
	public static String TYPE_CENTER = "center";
	public static String TYPE_FACT = "fact";
	public static String TYPE_ADJUST = "adjust";

	@Override
	protected Element2 createInstance(DragData drag) {
		return new ReferenceShape(drag, getAttributes());
	}

	@Override
	public Object clone() {
		return new ReferenceShape(context, getAttributes());
	}

	public ReferenceShape(DragData d, HashMap p) {
		super(d, p);
	}

	public ReferenceShape(DragData d) {
		super(d);
	}

	public boolean lockRatio;
	public String refName;

	@Override
	protected void initName() {
		super.initName();
		typeName = "group";
		shapeContent = null;
		refName = "";
		drawType = TYPE_ZOOM;
	}

	public void putAttributes(HashMap p) {
		super.putAttributes(p);
		// "text" wins over "gname"; with neither, refName keeps its value.
		if (p.containsKey("text")) {
			refName = MapUtil.getString(p, "text", refName);
		} else if (p.containsKey("gname")) {
			refName = MapUtil.getString(p, "gname", refName);
		}
		drawType = MapUtil.getString(p, "drawType", drawType);
		// lockRatio true forces the fit mode, overriding any drawType just read.
		if (MapUtil.getBoolean(p, "lockRatio", false)) {
			drawType = TYPE_ADJUST;
		}
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("text", refName);
		map.put("drawType", drawType);

		// Added last, so same-named keys in attributes replace the two values set above.
		map.putAll(attributes);

		return map;
	}

	protected void paintField(Graphics2D g, Shape clip) {
		Figure fig = DocUtils.findFigure(context, refName);
		if (fig != null) {
			fig.context.renderState = context.renderState;
			Graphics2D g2 = (Graphics2D) g.create(0, 0, width + 1,
					height + 1);

			if (drawType.startsWith(TYPE_ADJUST)) {
				// scale uniformly to fit, then align according to the type suffix
				double scale;
				// Fits the limiting side: a 200x100 figure in a 100x100 shape with zero padding
				// has ratio 2 > 1, so scale is 0.5 and translateY is 25.
				if ((double) fig.width / fig.height > (double) width / height) {
					scale = (double) (width - padding * 2) / fig.width;
				} else {
					scale = (double) (height - padding * 2) / fig.height;
				}
				double translateX = (width - fig.width * scale) / 2d;
				double translateY = (height - fig.height * scale) / 2d;
				if (drawType.endsWith("left")) {
					translateX = 0;
				} else if (drawType.endsWith("top")) {
					translateY = 0;
				} else if (drawType.endsWith("right")) {
					// Doubling the centring offset pushes the figure to the far edge; only the
					// first matching suffix applies.
					translateX = translateX * 2;
				} else if (drawType.endsWith("bottom")) {
					translateY = translateY * 2;
				}
				AffineTransform transform = AffineTransform
						.getScaleInstance(scale, scale);
				// The translation follows the scale, so it is divided by scale to stay in device
				// units.
				transform.translate(translateX / scale, translateY / scale);
				g2.transform(transform);
			} else if (!drawType.equals(TYPE_FACT)) {
				g2.transform(AffineTransform.getScaleInstance(
						(double) (width - padding * 2) / fig.width,
						(double) (height - padding * 2) / fig.height));
			}

			fig.paint(g2);
			g2.dispose();
		}
	}
}
