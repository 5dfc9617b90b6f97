/*
 * Builds a wavy outline by taking a shape from the shape attribute (or the element rectangle) and
 * distorting it with the amplitude, density and center-offset attributes. The result is then
 * scaled and moved so it exactly fills the element's box.
 */
package com.beldarex.doc;

import com.alvotec.util.RowConverter;
import com.hg.xdoc.ExtEle;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class EleMedallion extends ExtEle{
	@Override
	public Shape getShape() {
		String shape = getAttribute("shape");
		Shape shp = null;
		if (shape.length() > 0) {
			shp = CharLayout.toShape(shape);
		}
		if (shp == null) {
			shp = new Rectangle(0, 0, getWidth(), getHeight());
		}
		String offsets=getAttribute("centerOffset","1");
		// centerOffset is a semicolon-separated list of numbers, defaulting to a single 1, and is
		// passed to distort as an array.
		String[] fs = offsets.split(";");
        double[] os=new double[fs.length];
        for(int i=0;i<fs.length;i++){
        	os[i]=RowConverter.toDouble(fs[i]);
        }
		Shape shp2 = PathConverter.distort(shp, RowConverter.toDouble(getAttribute("amplitude","0.5")), RowConverter.toInt(getAttribute("density","20")), os);
		Rectangle2D rt=shp2.getBounds2D();
		AffineTransform at2 = new AffineTransform();
		// Scaling by the ratio of element size to distorted bounds makes the result exactly fill
		// the width and height. Translating by the new bounds' top-left corner then places it at
		// 0,0; for example, bounds starting at x=-5 are shifted right by 5.
		at2.scale(getWidth()/rt.getWidth(), getHeight()/rt.getHeight());
		shp2 = at2.createTransformedShape(shp2);
		rt=shp2.getBounds2D();
    	at2 = new AffineTransform();
    	at2.translate(-rt.getX(),-rt.getY());
		shp = at2.createTransformedShape(shp2);
		return shp;
	}
}
