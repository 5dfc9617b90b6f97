package com.beldarex.doc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A style of the style library and of the format painter: the look of a figure, a paragraph or a
 * text run, without its place, size and content.
 */
public class StyleItem {
	/** the properties that are not the look: the place, the size, the table place and the content */
	static final List NOT_STYLE = Arrays.asList(new String[] { "name", "x", "y", "left", "top", "width", "height", "row",
			"col", "rowSpan", "colSpan", "index", "zIndex", "group", "text", "src", "content", "chartData", "itemsText",
			"shapeContent", "pathData", "value", "option", "href", "tooltip", "caption", "source", "condition", "typeName",
			"pathType", "barcodeType", "chartType", "type", "mode" });

	private Element2 element;

	public StyleItem(Figure figure) {
		element = figure;
	}

	public StyleItem(BlockElement block) {
		element = block;
	}

	public StyleItem(TextAttributeCollector text) {
		element = text;
	}

	/**
	 * The name of the style: the element's name.
	 */
	public String getLabel() {
		return element.name;
	}

	/**
	 * A copy of the style's element in the document.
	 */
	public Element2 toNode(DragData doc) {
		try {
			return Element2.copyTree(doc, element);
		} catch (com.alvotec.util.HgException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The style's properties: those of its element that are the look.
	 */
	public HashMap getStyle() {
		HashMap map = element.getAttributes();
		map.keySet().removeAll(NOT_STYLE);
		return map;
	}

	/**
	 * Gives the field this style: a figure's look to the field's figure, a paragraph's to each of
	 * its paragraphs, a text run's to each of its runs.
	 */
	public void applyTo(FieldInstance field) {
		HashMap style = getStyle();
		if (element instanceof Figure) {
			for (Iterator it = style.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				field.putProperty(key, style.get(key));
			}
		} else {
			for (int i = 0; i < field.model.children.size(); i++) {
				if (!(field.model.children.get(i) instanceof BlockElement))
					continue;
				BlockElement block = (BlockElement) field.model.children.get(i);
				if (element instanceof BlockElement)
					block.putAttributes(style);
				else
					for (int j = 0; j < block.children.size(); j++)
						if (block.children.get(j) instanceof TextAttributeCollector)
							((Element2) block.children.get(j)).putAttributes(style);
			}
		}
	}
}
