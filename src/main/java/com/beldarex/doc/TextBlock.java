/*
 * A figure that draws text through a CharLayout and takes its width and height from that layout's
 * measured size. Attributes flow both ways: putAttributes hands them to the figure and then to the
 * layout before measuring, and getAttributes merges the layout's attributes over the figure's.
 */
package com.beldarex.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class TextBlock extends Figure {

	public CharLayout dataLayout;
	
	protected Element2 createInstance(DragData data) {
		return new TextBlock(data, getAttributes());
	}

	public TextBlock(DragData data, HashMap props) {
		// this(data) runs first so that dataLayout exists before putAttributes uses it.
		this(data);
		putAttributes(props);
	}

	public TextBlock(DragData data) {
		super(data);
		dataLayout = new CharLayout(data);
	}

	protected void initName() {
		super.initName();
		tag = "char";
	}

	public void putAttributes(HashMap props) {
		super.putAttributes(props);
		dataLayout.putAttributes(props);
		
		Rectangle2D rect = dataLayout.measure();
		width = (int) rect.getWidth();
		height = (int) rect.getHeight();
	}

	public HashMap getAttributes() {
		HashMap props = super.getAttributes();
		props.putAll(dataLayout.getAttributes());
		return props;
	}

	public Object clone() {
		return new TextBlock(context, getAttributes());
	}

	protected void paintField(Graphics2D g, Shape clip) {
		dataLayout.paint(g, 0, 0, dataLayout.drawWidth, 0);
	}

	public String toString() {
		return dataLayout.toString();
	}
}
