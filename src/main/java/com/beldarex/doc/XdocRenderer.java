package com.beldarex.doc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Renders the xdoc of a .jpd's xlabel field (com.hg.jpdviewer.Item.xdocRender).
 */
public class XdocRenderer
{
	/**
	 * The first page of the document (xdoc markup, jdoc, or what DocExporter.readDocument reads),
	 * scaled to fit an image of width by height with its proportions kept.
	 */
	public BufferedImage render(String text, int width, int height) throws Exception
	{
		DragData doc = DocExporter.readDocument(text);
		DocPreparer preparer = new DocPreparer(doc, true);
		PageSetup setup = doc.getPageSetup();
		BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		ImageUtil.setRenderingHints(g);
		double s = Math.min((double)width / setup.getWidth(), (double)height / setup.getHeight());
		g.scale(s, s);
		preparer.paintPage(g, 0);
		g.dispose();
		return image;
	}
}
