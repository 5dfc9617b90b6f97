package com.beldarex.doc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A chart painted off the document, as the icon of a label: the chart of a ChartElement whose
 * data comes as a list of lines.
 */
public class ChartPainter extends ChartElement {
	/** The chart types by the numbers of setType. */
	private static final String[] TYPES = { "line", "bar", "pie" };

	public ChartPainter() {
		super(new DragData());
	}

	/** 0 line, 1 bar, 2 pie. */
	public void setType(int type) {
		chartType = TYPES[type];
	}

	/**
	 * Paints the chart of the lines (chartData's: "label,series..." first, then
	 * "category,values...") at height x width, inside the padding, and shows it on the label.
	 */
	public void draw(JLabel label, List lines, int padding, int height, int width) {
		StringBuffer data = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
			data.append(lines.get(i)).append('\n');
		chartData = data.toString();
		this.padding = padding;
		this.height = Math.max(height, 1);
		this.width = Math.max(width, 1);
		BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		paintField(g, null);
		g.dispose();
		label.setIcon(new ImageIcon(image));
	}
}
