package com.report.swing;

import java.awt.Dimension;

import javax.swing.JSlider;

/**
 * A toolbar button dropping down a slider over a range, with ticks and labels at the major
 * spacing.
 */
public class RangeSlider extends BaseMenuItem {
	public JSlider slider;

	public RangeSlider(String label, String icon, int min, int max, int minor, int major) {
		super("", icon);
		setToolTipText(label);
		slider = new JSlider(min, max, min);
		slider.setMinorTickSpacing(minor);
		slider.setMajorTickSpacing(major);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setPreferredSize(new Dimension(200, slider.getPreferredSize().height));
		popupMenu.add(slider);
	}

	public void setValue(int value) {
		slider.setValue(value);
	}
}
