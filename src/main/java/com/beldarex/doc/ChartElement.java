/*
 * A figure that holds a chart type and comma-separated data, copies them to and from an attribute
 * map like the other figures, and draws them with JFreeChart. createChart splits the data into
 * lines: the first gives the category axis label and the series names, and each later line adds a
 * category with one value per series. The pie type reads only the first value of each line, while
 * bar and line build a category dataset. paintField skips blank data and otherwise draws a newly
 * built chart into the box inside the padding.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * A chart of chartData: comma-separated lines, the first naming the series ("label,s1,s2"), each
 * other giving a category and its values. chartType is bar, line or pie.
 */
public class ChartElement extends Figure {
	public String chartType;
	public String chartData;

	public ChartElement(DragData dragData) {
		super(dragData);
	}

	public ChartElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "chart";
		chartType = "bar";
		chartData = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new ChartElement(dragData, getAttributes());
	}

	public Object clone() {
		return new ChartElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		chartType = MapUtil.getString(map, "chartType", chartType);
		chartData = MapUtil.getString(map, "chartData", chartData);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("chartType", chartType);
		map.put("chartData", chartData);
		map.putAll(attributes);
		return map;
	}

	/** Values that are not numbers count as 0. */
	JFreeChart createChart() {
		// Splits on \n with an optional \r, so both kinds of line ending work; the trim drops
		// trailing blank lines.
		String[] lines = chartData.trim().split("\\r?\\n");
		String[] series = lines[0].split(",");
		if (chartType.equals("pie")) {
			DefaultPieDataset data = new DefaultPieDataset();
			for (int i = 1; i < lines.length; i++) {
				String[] v = lines[i].split(",");
				// A line with only a name gives that slice 0. A repeated name replaces the earlier
				// slice's value.
				data.setValue(v[0].trim(), v.length > 1 ? toNumber(v[1]) : 0);
			}
			// caption is passed as the chart's title.
			return ChartFactory.createPieChart(caption, data);
		}
		DefaultCategoryDataset data = new DefaultCategoryDataset();
		for (int i = 1; i < lines.length; i++) {
			String[] v = lines[i].split(",");
			// Column j of a data line pairs with series name j. With the header "label,s1,s2" and
			// the line "Q1,3,x", it adds 3 for s1 and 0 for s2 at Q1. A column past the header's
			// names is named by its index.
			for (int j = 1; j < v.length; j++)
				data.addValue(toNumber(v[j]), j < series.length ? series[j].trim() : String.valueOf(j), v[0].trim());
		}
		if (chartType.equals("line"))
			return ChartFactory.createLineChart(caption, series[0], "", data);
		return ChartFactory.createBarChart(caption, series[0], "", data);
	}

	private static double toNumber(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected void paintField(Graphics2D g, Shape clip) {
		if (chartData.trim().length() == 0)
			return;
		// The chart is rebuilt on each paint, so a change to chartData or chartType shows at the
		// next paint.
		createChart().draw(g, new Rectangle2D.Double(padding, padding, width - padding * 2, height - padding * 2));
	}
}
