package com.beldarex.doc;

/**
 * The names that reference shapes (ReferenceShape) go by.
 */
public class ShapeRefs {
	/**
	 * The name of the figure that a reference made from this figure shows: a reference's own, else
	 * the figure's text, which names the figure shown.
	 */
	public static String refNameOf(Figure fig) {
		if (fig instanceof ReferenceShape)
			return ((ReferenceShape) fig).refName;
		return fig.toString().trim();
	}
}
