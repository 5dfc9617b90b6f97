package com.beldarex.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

/**
 * Lays a document out into pages and paints them; it prints as a Printable. After a page is
 * painted, links, toolTips and inputs hold that page's link areas, tooltip areas and input fields
 * (LabeledShape, InputArea).
 */
public class DocPreparer implements Printable
{
	public DragData doc;
	/** only the first page is laid out */
	public boolean firstPageOnly;
	public ArrayList links = new ArrayList();
	public ArrayList toolTips = new ArrayList();
	public ArrayList inputs = new ArrayList();

	public DocPreparer(DragData doc)
	{
		this(doc, false);
	}

	public DocPreparer(DragData doc, boolean firstPageOnly)
	{
		this.doc = doc;
		this.firstPageOnly = firstPageOnly;
		// TODO #12: lay the document out into pages, setting doc.pageCount and doc.outline
	}

	/** Lays the document out, so that its page count and page fields are known. */
	public static void prepare(DragData doc)
	{
		doc.renderer = new DocPreparer(doc);
	}

	public void paintPage(Graphics g, int page)
	{
		// TODO #12: paint the page's layers, paragraphs and figures, collecting its links
	}

	/** The document of one page. */
	public DragData getPageDoc(int page)
	{
		// TODO #12: the page's content as a document of its own
		return doc;
	}

	public int print(Graphics g, PageFormat format, int page) throws PrinterException
	{
		if (page >= doc.pageCount)
			return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D)g;
		g2.translate(format.getImageableX(), format.getImageableY());
		g2.scale(doc.scale, doc.scale);
		paintPage(g2, page);
		return PAGE_EXISTS;
	}
}
