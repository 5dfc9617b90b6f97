/*
 * Paints a figure between two others: the bottom layer first, then its own drawing shifted by the
 * page setup's offset, then the top layer.
 */
package com.beldarex.doc;

import java.awt.Graphics2D;

public class LayeredDrawable extends Figure {
	public PageSetup pageSetup;

	public Figure topLayer;
	public Figure bottomLayer;

	public LayeredDrawable(DragData dragData) {
		super(dragData);
	}

	public void paint(Graphics2D g2d){
		bottomLayer.paint(g2d);
		g2d.translate(pageSetup.getOffsetX(),pageSetup.getOffsetY());
		super.paint(g2d);
		// Undoing the shift makes the top layer paint in the same coordinates as the bottom layer.
		g2d.translate(-pageSetup.getOffsetX(),-pageSetup.getOffsetY());
		topLayer.paint(g2d);
	}

}
