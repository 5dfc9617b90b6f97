package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * A table cell. Its place in the grid is row and col, with rowSpan and colSpan; a cell made from
 * another figure shares that figure's content.
 */
public class RowElement extends Figure {
	/** The anchor cell of the merged block that covers this cell; set while a table is written. */
	public RowElement mergedInto;

	private Figure content;

	public RowElement(DragData dragData) {
		super(dragData);
	}

	public RowElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	/** A cell with the figure's attributes and content. */
	public RowElement(Figure content) {
		super(content.context, content.getAttributes());
		setContent(content);
	}

	protected void initName() {
		super.initName();
		tag = "cell";
		binding = "";
		pattern = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new RowElement(dragData, getAttributes());
	}

	public Object clone() {
		return new RowElement(context, getAttributes());
	}

	/** Makes the figure the cell's content, sharing its children. */
	public void setContent(Figure content) {
		this.content = content;
		children = content.children;
	}

	/** The figure the cell was made from, else the cell itself. */
	public Figure getContent() {
		return content != null ? content : this;
	}

	// the cell as the table editor (TableField) edits it

	/** selected in the table editor; not saved */
	public boolean selected;
	/** the data the cell shows, such as ${name}, and the format of its value */
	public String binding, pattern;
	/** the way a bound cell repeats over its rows: 0 down, 1 across */
	public int iconFlag;

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		binding = MapUtil.getString(map, "binding", binding);
		pattern = MapUtil.getString(map, "pattern", pattern);
		iconFlag = MapUtil.getInt(map, "direction", iconFlag);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("binding", binding);
		map.put("pattern", pattern);
		map.put("direction", String.valueOf(iconFlag));
		map.putAll(attributes);
		return map;
	}

	/** A bound cell shows the way it repeats. */
	public boolean hasIcon() {
		return binding.length() > 0;
	}

	/** The cell stands for itself again: the figure it was made from is let go. */
	public void reset() {
		content = null;
		cache = null;
	}

	/**
	 * The figure of another kind that the cell was made from, on the cell's place in the grid, as
	 * it is painted and saved; else the cell itself.
	 */
	public Figure getPlaced() {
		if (content == null || content == this)
			return this;
		content.setBounds(getBounds());
		content.row = row;
		content.col = col;
		content.rowSpan = rowSpan;
		content.colSpan = colSpan;
		return content;
	}

	public void paint(Graphics2D g) {
		if (getPlaced() != this)
			content.paint(g);
		else if (PaintGuard.active && binding.length() > 0) {
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(Color.GRAY);
			g2.setFont(new Font(XFont.defaultFontName, Font.ITALIC, XFont.defaultFontSize));
			g2.drawString(binding, x + padding + 2, y + height / 2 + g2.getFontMetrics().getAscent() / 2);
			g2.dispose();
		} else
			super.paint(g);
	}
}
