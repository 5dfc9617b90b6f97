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
	/** names of the document's data items (DocUtils.findFigure) */
	public static final DataFlavor pathsFlavor = create("application/x-xdoc-paths;class=\"[Ljava.lang.String;\"", "XDOC paths");
	/** a dragged value as text: ${label} or ${path} */
	public static final DataFlavor PATH_FLAVOR = create("application/x-xdoc-xpath;class=java.lang.Object", "XML path");
	/** dragged nodes as the markup of the figures that they give (TransferUtil.toTransferData) */
	public static final DataFlavor PATH_LIST_FLAVOR = create("application/x-xdoc-xpaths;class=java.lang.Object", "XML paths");

	/**
	 * The figure that a node dragged with the drag type (DragHandler) gives: 12 an input field,
	 * 16 an image, 22 a barcode, 23 a dictionary list; any other type a box showing the value. It
	 * is named after the node's label; an image is 96 pixels high, a barcode 48, any other 24.
	 */
	public static Figure createFigure(Document2 editor, int mode, String value, String label)
	{
		DragData doc = editor != null && editor.getDragData() != null ? editor.getDragData() : new DragData();
		Figure fig;
		if (mode == 12)
		{
			InputElement input = new InputElement(doc);
			input.setAttribute("value", value);
			fig = input;
		}
		else if (mode == 16)
		{
			ImageElement image = new ImageElement(doc);
			image.src = value;
			fig = image;
			fig.height = 96;
		}
		else if (mode == 22)
		{
			BarcodeElement barcode = new BarcodeElement(doc);
			barcode.content = value;
			fig = barcode;
		}
		else if (mode == 23)
		{
			ListElement list = new ListElement(doc);
			list.itemsText = value;
			fig = list;
		}
		else
		{
			fig = new Figure(doc);
			Figure.setText(fig, value);
		}
		fig.name = label;
		if (mode != 16 && mode != 22)
			fig.height = 24;
		return fig;
	}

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
