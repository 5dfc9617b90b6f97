package com.beldarex.doc;

/**
 * Makes a figure available by reference, so that a ReferenceShape can draw it by name.
 */
public class GroupDo
{
	/**
	 * Registers the figure with its document and returns the name it is found under.
	 */
	public static String toReference(Figure shp)
	{
		if (DocUtils.findFigure(shp.context, shp.name) != shp)
			shp.context.references.add(shp);
		return shp.name;
	}
}
