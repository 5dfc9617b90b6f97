/*
 * A document field that shows a chart from a ChartSource model: refresh rebuilds chart data from
 * the source's range and orientation, and setProperty handles font styling and zoom while the item
 * is unlocked, passing other keys, and every key once locked, on to FieldInstance.
 */
package com.beldarex.doc;

import com.alvotec.util.ColorUtil;
import com.alvotec.util.RowConverter;

import java.awt.Color;

/**
 * 图表项
 */
public class ChartItem extends FieldInstance {

	public ChartItem(Document2 doc, ChartSource sr) {
		super(doc, sr);
	}

	public ChartItem(Document2 doc, DragData data) {
		this(doc, new ChartSource(data));
	}

	protected FieldInstance duplicate() {
		return new ChartItem(document, (ChartSource) model.clone());
	}

	protected String getTypeName() {
		return "chart";
	}

	protected void refresh() {
		ChartBuilder chartBuilder = new ChartBuilder(document);
		chartBuilder.init(((ChartSource) model).range, ((ChartSource) model).orientation);
		// Properties and the document view change only when the builder reports valid; otherwise
		// the previous data and type stay in place.
		if (chartBuilder.valid) {
			putProperty("data", chartBuilder.getData());
			putProperty("type", chartBuilder.getType());
			document.updateItem(this, true);
		}
	}

	public void setProperty(String key, Object value) {
		if (!isLocked()) {
			if (key.equals("fontColor")) {
				putProperty(key, ColorUtil.toHex((Color) value, true));
				repaint();
			} else if (key.equals("fontName")) {
				putProperty(key, value);
				repaint();
			} else if (key.equals("fontSize")) {
				putProperty(key, value);
				repaint();
			} else if (key.equals("zoom")) {
				// Zoom is a delta, not a size: fontSize 10 with zoom -6 gives 4, which is raised
				// to the floor of 6 and stored as the string "6".
				int size = RowConverter.toInt(model.getProperty("fontSize"),
						XFont.defaultFontSize) + RowConverter.toInt(value, 0);
				if (size < 6)
					size = 6;
				putProperty("fontSize", String.valueOf(size));
				repaint();
			} else
				super.setProperty(key, value);
		} else {
			super.setProperty(key, value);
		}
	}
}
