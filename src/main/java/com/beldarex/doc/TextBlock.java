package com.beldarex.doc;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * Figure whose size always comes from its text layout, not from stored width and height.
 */
public class TextBlock extends Figure {

	public CharLayout dataLayout;
	
	protected Element2 createNode(DragData data) {
		return new TextBlock(data, collectProperties());
	}

	public TextBlock(DragData data, HashMap props) {
		this(data);
		applyProperties(props);
	}

	public TextBlock(DragData data) {
		super(data);
		dataLayout = new CharLayout(data);
	}

	protected void initDefaults() {
		super.initDefaults();
		tag = "char";
	}

	public void applyProperties(HashMap props) {
		super.applyProperties(props);
		dataLayout.applyProperties(props);
		
		// Width and height are recomputed from the measured layout, truncated to whole pixels.
		Rectangle2D rect = dataLayout.measure();
		width = (int) rect.getWidth();
		height = (int) rect.getHeight();
	}

	public HashMap collectProperties() {
		HashMap props = super.collectProperties();
		props.putAll(dataLayout.collectProperties());
		return props;
	}

	public Object clone() {
		// The copy is rebuilt from collected properties, so its size is measured again.
		return new TextBlock(context, collectProperties());
	}

	public void paintContent(Graphics2D g) {
		dataLayout.paint(g, 0, 0, dataLayout.drawWidth, 0);
	}

	public String toString() {
		return dataLayout.toString();
	}
}
