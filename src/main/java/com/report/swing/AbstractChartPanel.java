package com.report.swing;

import com.beldarex.doc.ChartPainter;

import java.util.List;

import javax.swing.Icon;

/**
 * A panel includes a chart and is based on the BaseLabelPanel.
 * Data and charts sample can be specified by child classes.
 */
public abstract class AbstractChartPanel extends BaseLabelPanel{
	private ChartPainter chart = new ChartPainter();
	
	public AbstractChartPanel(){
		super();
		chart.setType(1);
	}
	
	public AbstractChartPanel(Icon icon){
		this();
		setLabelIcon(icon);
	}
	
	protected void refreshChart(){
		// Draws the subclass data onto the label at the current size (height before width), so
		// call it after a resize or a data change.
		chart.draw(label,getData(),0,getHeight(),getWidth());
	}
	
	public abstract List getData();
}
