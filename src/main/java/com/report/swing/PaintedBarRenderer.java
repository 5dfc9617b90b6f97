/*
 * A JFreeChart bar renderer whose bar colours come from its own paint array, chosen by series
 * index or by item index, wrapping around its length, with ColorPalette.PAINTS used when no array
 * is given.
 */
package com.report.swing;

import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer;

/**
 * A BarRenderer that changes Paint by necessity.
 */
class PaintedBarRenderer extends BarRenderer{
	private Paint[] paints;
	private boolean bySeries;

	public PaintedBarRenderer(Paint[] paints,boolean bySeries) {
		super();
		this.bySeries = bySeries;
		this.paints = paints==null?ColorPalette.PAINTS:paints;
	}
	
	/**
	 * The index is taken modulo the array length; with 3 paints, item 4 gets paints[1].
	 */
	public Paint getItemPaint(int series, int item) {
		if(bySeries)
			return paints[series%paints.length];
		else
			return paints[item%paints.length];
	}
}
