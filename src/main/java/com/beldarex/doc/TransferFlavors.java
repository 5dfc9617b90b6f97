package com.beldarex.doc;

import java.awt.datatransfer.DataFlavor;

/**
 * The data flavors that the editor's drag and drop and its clipboard exchange. Receivers compare
 * flavors by identity, so these instances are the only ones.
 */
public class TransferFlavors
{
	/** a figure, as its xdoc text (TransferUtil.toTransferData) */
	public static final DataFlavor figureFlavor = create("application/x-xdoc-figure;class=java.lang.String", "XDOC figure");
	/** a figure with its style kept */
	public static final DataFlavor styledFigureFlavor = create("application/x-xdoc-styled-figure;class=java.lang.String", "XDOC styled figure");
	/** a document, as xdoc text */
	public static final DataFlavor docFlavor = create("application/x-xdoc;class=java.lang.String", "XDOC");
	/** paths of data items */
	public static final DataFlavor pathsFlavor = create("application/x-xdoc-paths;class=\"[Ljava.lang.String;\"", "XDOC paths");
	/** names of data items */
	public static final DataFlavor stringArrayFlavor = create("application/x-xdoc-names;class=\"[Ljava.lang.String;\"", "XDOC names");
	/** the design tree's dragged nodes */
	public static final DataFlavor listFlavor = create("application/x-xdoc-nodes;class=\"[Ljava.lang.String;\"", "XDOC nodes");
	/** the dragged nodes' document, serialized */
	public static final DataFlavor attributesFlavor = create("application/x-xdoc-attributes;class=java.lang.String", "XDOC attributes");
	/** a dragged value as text */
	public static final DataFlavor textFlavor = create("application/x-xdoc-text;class=java.lang.String", "XDOC text");
	/** one path of an XML tree */
	public static final DataFlavor PATH_FLAVOR = create("application/x-xdoc-xpath;class=java.lang.Object", "XML path");
	/** paths of an XML tree */
	public static final DataFlavor PATH_LIST_FLAVOR = create("application/x-xdoc-xpaths;class=java.lang.Object", "XML paths");

	/** The flavor of the type: its own MIME type, so that no two of these are equal. */
	private static DataFlavor create(String mimeType, String name)
	{
		try
		{
			return new DataFlavor(mimeType, name);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
