package com.beldarex.doc;

import com.report.swing.RangeSlider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The slider of the arc of a box's corners; its button shows a box with corners of that arc.
 */
public class RectArcSlider extends RangeSlider {
	public RectArcSlider(String label, String icon, int min, int max, int minor, int major) {
		super(label, icon, min, max, minor, major);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				showArc();
			}
		});
		showArc();
	}

	private void showArc() {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(1.5f));
		int arc = slider.getMaximum() > 0 ? 14 * (slider.getValue() - slider.getMinimum()) / (slider.getMaximum() - slider.getMinimum()) : 0;
		g.drawRoundRect(1, 2, 13, 11, arc, arc);
		g.dispose();
		setIcon(new ImageIcon(img));
	}

	/**
	 * The arc as its property takes it: the number as text.
	 */
	public String getValue() {
		return String.valueOf(slider.getValue());
	}
}
