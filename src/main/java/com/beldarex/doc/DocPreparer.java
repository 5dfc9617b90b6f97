package com.beldarex.doc;

import com.alvotec.util.ColorUtil;
import com.report.swing.LabeledShape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays a document out into pages and paints them; it prints as a Printable. The paragraphs flow
 * through the body (the page less its margins, in columns when the document has them), broken
 * into lines at spaces and between CJK characters; a paragraph's page break and a full page
 * start a new page, and a table that does not fit is split between its rows, its header rows
 * repeated. Each page paints the layout's background, the header layer (back), the figures of
 * the layout, the body with its floating figures, then the footer layer (front). After a page is
 * painted, links, toolTips and inputs hold that page's link areas, tooltip areas and input
 * fields (LabeledShape, InputArea), in page pixels.
 */
public class DocPreparer implements Printable
{
	public DragData doc;
	/** only the first page is laid out */
	public boolean firstPageOnly;
	public ArrayList links = new ArrayList();
	public ArrayList toolTips = new ArrayList();
	public ArrayList inputs = new ArrayList();

	/** the pages: lists of Placed */
	private ArrayList pages = new ArrayList();
	private ArrayList headings = new ArrayList();
	private int bodyX, bodyY, bodyWidth, bodyHeight;
	/** the page transform when paintPage began */
	private AffineTransform base;

	/** a word, or an inline figure, on a line */
	static class Piece
	{
		Object item;
		String text;
		Font font;
		int x, width;
	}

	/** a line of a paragraph; y is from the paragraph's top */
	static class Line
	{
		ArrayList pieces = new ArrayList();
		int y, height, ascent;
	}

	/** a line or a part of a table at its place on a page; rows are row ranges [from, to) */
	static class Placed
	{
		BlockElement block;
		Line line;
		ElementBuilder table;
		int[] rows;
		Figure figure;
		int x, y;
	}

	public DocPreparer(DragData doc)
	{
		this(doc, false);
	}

	public DocPreparer(DragData doc, boolean firstPageOnly)
	{
		this.doc = doc;
		this.firstPageOnly = firstPageOnly;
		layout();
	}

	/** Lays the document out, so that its page count and page fields are known. */
	public static void prepare(DragData doc)
	{
		doc.renderer = new DocPreparer(doc);
	}

	// layout

	private ArrayList page;
	private int column, cursor, columnWidth;
	private boolean autoHeight;

	private void layout()
	{
		PageSetup setup = doc.getPageSetup();
		bodyX = setup.getLeftMargin();
		bodyY = setup.getTopMargin();
		bodyWidth = setup.getPrintableWidth();
		bodyHeight = setup.getPrintableHeight();
		autoHeight = doc.body != null && doc.body.sizeMode != null && doc.body.sizeMode.equals("autoheight");
		int columns = Math.max(doc.columns, 1);
		columnWidth = (bodyWidth - doc.columnGap * (columns - 1)) / columns;
		doc.outline.clear();
		newPage();
		ArrayList levels = new ArrayList();
		for (int b = 0; b < doc.blocks.size() && !(firstPageOnly && pages.size() > 1); b++)
		{
			if (!(doc.blocks.get(b) instanceof BlockElement))
				continue;
			BlockElement block = (BlockElement)doc.blocks.get(b);
			if (block.pageBreak && (cursor > 0 || column > 0) && !autoHeight)
				newPage();
			ArrayList lines = breakLines(block, columnWidth);
			for (int i = 0; i < lines.size(); i++)
			{
				Line line = (Line)lines.get(i);
				ElementBuilder table = line.pieces.size() == 1 && ((Piece)line.pieces.get(0)).item instanceof ElementBuilder
						? (ElementBuilder)((Piece)line.pieces.get(0)).item : null;
				if (table != null && !autoHeight && cursor + line.height > bodyHeight)
				{
					placeTable(block, table, line);
					continue;
				}
				if (cursor + line.height > bodyHeight && cursor > 0 && !autoHeight)
					nextColumn();
				Placed p = place(block, line);
				if (i == 0 && block.headingLevel > 0)
					addHeading(levels, block, p);
			}
		}
		if (firstPageOnly)
			while (pages.size() > 1)
				pages.remove(pages.size() - 1);
		for (int i = 0; i < doc.figures.size(); i++)
		{
			Figure fig = (Figure)doc.figures.get(i);
			fig.load();
			fig.relayout();
			int p = autoHeight || fig.y < 0 ? 0 : fig.y / bodyHeight;
			if (firstPageOnly && p > 0)
				continue;
			while (pages.size() <= p)
				newPage();
			Placed placed = new Placed();
			placed.figure = fig;
			placed.x = bodyX + fig.x;
			placed.y = bodyY + fig.y - p * bodyHeight;
			((ArrayList)pages.get(p)).add(placed);
		}
		if (autoHeight)
			setup.height = bodyY + cursor + setup.getBottomMargin();
		doc.pageCount = pages.size();
	}

	private void newPage()
	{
		page = new ArrayList();
		pages.add(page);
		headings.add(headings.size() > 0 ? headings.get(headings.size() - 1) : "");
		column = 0;
		cursor = 0;
	}

	private void nextColumn()
	{
		if (column + 1 < Math.max(doc.columns, 1))
		{
			column++;
			cursor = 0;
		}
		else
			newPage();
	}

	private Placed place(BlockElement block, Line line)
	{
		Placed p = new Placed();
		p.block = block;
		p.line = line;
		p.x = bodyX + column * (columnWidth + doc.columnGap);
		p.y = bodyY + cursor;
		page.add(p);
		cursor += line.height;
		return p;
	}

	/** Splits the table between its rows over as many pages as it needs; header rows repeat. */
	private void placeTable(BlockElement block, ElementBuilder table, Line line)
	{
		Piece piece = (Piece)line.pieces.get(0);
		int[] heights = ElementBuilder.toSizes(table.rowHeights, 24);
		int header = Math.min(table.headerRows, heights.length);
		int headerHeight = 0;
		for (int i = 0; i < header; i++)
			headerHeight += heights[i];
		int row = 0;
		while (row < heights.length)
		{
			boolean repeat = row > 0 && header > 0;
			int room = bodyHeight - cursor - (repeat ? headerHeight : 0);
			int end = row, h = 0;
			while (end < heights.length && h + heights[end] <= room)
				h += heights[end++];
			if (end == row)
			{
				// not even one row fits: on a fresh page the row goes in anyway
				if (cursor > 0)
				{
					nextColumn();
					continue;
				}
				h = heights[end++];
			}
			Placed p = new Placed();
			p.block = block;
			p.table = table;
			p.rows = repeat ? new int[] { 0, header, row, end } : new int[] { row, end };
			p.x = bodyX + column * (columnWidth + doc.columnGap) + piece.x;
			p.y = bodyY + cursor;
			page.add(p);
			cursor += h + (repeat ? headerHeight : 0);
			row = end;
			if (row < heights.length)
				nextColumn();
		}
	}

	private void addHeading(ArrayList levels, BlockElement block, Placed p)
	{
		String label = block.toString();
		OutlineNode node = new OutlineNode(label, pages.size() - 1, p.x, p.y);
		while (levels.size() > 0 && ((BlockElement)((Object[])levels.get(levels.size() - 1))[0]).headingLevel >= block.headingLevel)
			levels.remove(levels.size() - 1);
		if (levels.size() > 0)
			((OutlineNode)((Object[])levels.get(levels.size() - 1))[1]).children.add(node);
		else
			doc.outline.add(node);
		levels.add(new Object[] { block, node });
		headings.set(headings.size() - 1, label);
	}

	// lines

	private static Graphics2D scratch;

	private static synchronized FontMetrics metrics(Font font)
	{
		if (scratch == null)
		{
			scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
			ImageUtil.setRenderingHints(scratch);
		}
		return scratch.getFontMetrics(font);
	}

	/**
	 * Breaks the paragraph into lines of the width: at spaces, after each CJK character, at line
	 * breaks in the text, and inside a word that is wider than a line. Each line is aligned and
	 * indented as the paragraph says.
	 */
	static ArrayList breakLines(BlockElement block, int width)
	{
		ArrayList items = new ArrayList();
		ArrayList bullet = block.getBulletRuns();
		if (bullet != null)
			items.addAll(bullet);
		items.addAll(block.flowItems());
		ArrayList lines = new ArrayList();
		Line line = new Line();
		lines.add(line);
		int indent = 0;
		if (block.hasFirstLineIndent())
		{
			TextAttributeCollector first = items.size() > 0 && items.get(0) instanceof TextAttributeCollector ? (TextAttributeCollector)items.get(0) : null;
			indent = block.firstIndent * (first != null ? first.fontSize : XFont.defaultFontSize);
		}
		int room = Math.max(width - block.leftIndent - block.rightIndent, 1);
		int used = indent;
		for (int i = 0; i < items.size(); i++)
		{
			Object item = items.get(i);
			if (item instanceof Figure)
			{
				Figure fig = (Figure)item;
				fig.load();
				fig.relayout();
				if (fig instanceof ElementBuilder)
					((ElementBuilder)fig).prepare();
				if (used + fig.width > room && line.pieces.size() > 0)
				{
					line = new Line();
					lines.add(line);
					used = 0;
				}
				Piece p = new Piece();
				p.item = fig;
				p.x = used;
				p.width = fig.width;
				line.pieces.add(p);
				used += fig.width;
				continue;
			}
			if (!(item instanceof TextAttributeCollector))
				continue;
			TextAttributeCollector run = (TextAttributeCollector)item;
			Font font = run.createFont();
			FontMetrics fm = metrics(font);
			String text = run.getDisplayText();
			int k = 0;
			while (k < text.length())
			{
				if (text.charAt(k) == '\n')
				{
					line = new Line();
					lines.add(line);
					used = 0;
					k++;
					continue;
				}
				int end = wordEnd(text, k);
				String word = text.substring(k, end);
				int w = fm.stringWidth(word);
				if (used + fm.stringWidth(word.trim()) > room && line.pieces.size() > 0)
				{
					line = new Line();
					lines.add(line);
					used = 0;
				}
				if (w > room - used)
				{
					// a word longer than the line is cut where the line ends
					end = k + 1;
					while (end < text.length() && fm.stringWidth(text.substring(k, end + 1)) <= room - used)
						end++;
					word = text.substring(k, end);
					w = fm.stringWidth(word);
				}
				Piece p = new Piece();
				p.item = run;
				p.text = word;
				p.font = font;
				p.x = used;
				p.width = w;
				line.pieces.add(p);
				used += w;
				k = end;
			}
			if (text.length() == 0 && line.pieces.size() == 0)
			{
				Piece p = new Piece();
				p.item = run;
				p.text = "";
				p.font = font;
				line.pieces.add(p);
			}
		}
		int top = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			line = (Line)lines.get(i);
			measure(line);
			align(block, line, room, i == lines.size() - 1);
			line.y = top;
			line.height += block.lineSpacing;
			top += line.height;
		}
		return lines;
	}

	/** The end of the word at k: a CJK character alone, else up to and with the spaces after it. */
	private static int wordEnd(String text, int k)
	{
		if (isCJK(text.charAt(k)))
			return k + 1;
		int end = k;
		while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n' && !isCJK(text.charAt(end)))
			end++;
		while (end < text.length() && text.charAt(end) == ' ')
			end++;
		return Math.max(end, k + 1);
	}

	private static boolean isCJK(char ch)
	{
		return ch >= 0x2e80 && ch < 0xa000 || ch >= 0xac00 && ch < 0xd7b0 || ch >= 0xf900 && ch < 0xfb00 || ch >= 0xff00 && ch < 0xffef;
	}

	/** The line's height and baseline: text by its font, a figure standing on the baseline. */
	private static void measure(Line line)
	{
		int ascent = 0, descent = 0;
		for (int i = 0; i < line.pieces.size(); i++)
		{
			Piece p = (Piece)line.pieces.get(i);
			if (p.item instanceof Figure)
				ascent = Math.max(ascent, ((Figure)p.item).height);
			else
			{
				FontMetrics fm = metrics(p.font);
				ascent = Math.max(ascent, fm.getAscent());
				descent = Math.max(descent, fm.getDescent() + fm.getLeading());
			}
		}
		if (ascent == 0)
		{
			FontMetrics fm = metrics(XFont.createFont(XFont.defaultFontName, Font.PLAIN, XFont.defaultFontSize));
			ascent = fm.getAscent();
			descent = fm.getDescent() + fm.getLeading();
		}
		line.ascent = ascent;
		line.height = ascent + descent;
	}

	/** Moves the line's pieces as the paragraph aligns them; distribute spreads all but the last line. */
	private static void align(BlockElement block, Line line, int room, boolean last)
	{
		int width = 0;
		for (int i = 0; i < line.pieces.size(); i++)
		{
			Piece p = (Piece)line.pieces.get(i);
			width = p.x + (p.text != null ? metrics(p.font).stringWidth(trimEnd(p.text)) : p.width);
		}
		int shift = block.leftIndent;
		if (block.align.equals("center"))
			shift += (room - width) / 2;
		else if (block.align.equals("right"))
			shift += room - width;
		int n = line.pieces.size() - 1;
		int extra = block.align.equals("distribute") && !last && n > 0 ? room - width : 0;
		for (int i = 0; i < line.pieces.size(); i++)
			((Piece)line.pieces.get(i)).x += shift + (n > 0 ? extra * i / n : 0);
	}

	private static String trimEnd(String s)
	{
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ')
			end--;
		return s.substring(0, end);
	}

	/**
	 * Paints the paragraph broken into lines at (left, top) within width, and returns its height.
	 * Links and tooltips go to the document's renderer, when one is painting a page.
	 */
	public static int paintBlock(Graphics2D g, BlockElement block, int left, int top, int width)
	{
		ArrayList lines = breakLines(block, width);
		int h = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			Line line = (Line)lines.get(i);
			paintLine(g, block, line, left, top + line.y, width, block.context != null ? block.context.renderer : null);
			h = line.y + line.height;
		}
		return h;
	}

	/** The height of the paragraph broken into lines of the width. */
	public static int measureBlock(BlockElement block, int width)
	{
		ArrayList lines = breakLines(block, width);
		Line last = (Line)lines.get(lines.size() - 1);
		return last.y + last.height;
	}

	private static void paintLine(Graphics2D g, BlockElement block, Line line, int x, int y, int width, DocPreparer prep)
	{
		if (block.backColor != null)
		{
			g.setColor(block.backColor);
			g.fillRect(x, y, width, line.height);
		}
		int baseline = y + line.ascent;
		for (int i = 0; i < line.pieces.size(); i++)
		{
			Piece p = (Piece)line.pieces.get(i);
			int px = x + p.x;
			if (p.item instanceof Figure)
			{
				Figure fig = (Figure)p.item;
				Graphics2D g2 = (Graphics2D)g.create();
				g2.translate(px - fig.x, baseline - fig.height - fig.y);
				fig.paint(g2);
				g2.dispose();
				if (prep != null && (fig.href.length() > 0 || fig.tooltip.length() > 0))
					prep.addAreas(g, new Rectangle(px, baseline - fig.height, fig.width, fig.height), fig.href, fig.tooltip, label(fig));
			}
			else
			{
				TextAttributeCollector run = (TextAttributeCollector)p.item;
				g.setFont(p.font);
				run.drawString(g, p.text, px, baseline);
				if (prep != null && (run.href.length() > 0 || run.tooltip.length() > 0))
				{
					FontMetrics fm = metrics(p.font);
					prep.addAreas(g, new Rectangle(px, baseline - fm.getAscent(), fm.stringWidth(trimEnd(p.text)), fm.getAscent() + fm.getDescent()),
							run.href, run.tooltip, p.text.trim());
				}
			}
		}
	}

	/** A figure's link text: its text, else its address. */
	private static String label(Figure fig)
	{
		String text = fig.toString();
		return text.length() > 0 ? text : fig.href;
	}

	/** Marks an area of what is being painted as a link; it goes to the page's links. */
	public void addHref(Graphics2D g, Shape area, String href)
	{
		addAreas(g, area, href, "", href);
	}

	private void addAreas(Graphics2D g, Shape area, String href, String tooltip, String text)
	{
		Shape shape = toPage(g, area);
		if (href != null && href.length() > 0)
		{
			// a link that goes on from the last one, such as the next word of a run, widens it
			LabeledShape last = links.size() > 0 ? (LabeledShape)links.get(links.size() - 1) : null;
			Rectangle r = shape.getBounds();
			if (last != null && href.equals(last.href) && last.shape.getBounds().y == r.y && last.shape.getBounds().height == r.height
					&& Math.abs(last.shape.getBounds().x + last.shape.getBounds().width - r.x) <= r.height)
			{
				last.shape = last.shape.getBounds().union(r);
				last.text = (last.text + " " + text).trim();
			}
			else
			{
				LabeledShape ls = new LabeledShape(text, shape);
				ls.href = href;
				links.add(ls);
			}
		}
		if (tooltip != null && tooltip.length() > 0)
			toolTips.add(new LabeledShape(tooltip, shape));
	}

	/** The area in the pixels of the page being painted. */
	private Shape toPage(Graphics2D g, Shape area)
	{
		AffineTransform t = g.getTransform();
		if (base != null)
		{
			try
			{
				t.preConcatenate(base.createInverse());
			}
			catch (NoninvertibleTransformException e)
			{
			}
		}
		return t.createTransformedShape(area).getBounds();
	}

	// painting

	/**
	 * Paints the page (from 0) at the document's scale, and collects its links, tooltips and input
	 * fields.
	 */
	public void paintPage(Graphics g, int pageIndex)
	{
		Graphics2D g2 = (Graphics2D)g.create();
		base = g2.getTransform();
		links.clear();
		toolTips.clear();
		inputs.clear();
		PageSetup setup = doc.getPageSetup();
		doc.renderer = this;
		doc.page = pageIndex + 1;
		doc.heading = pageIndex < headings.size() ? (String)headings.get(pageIndex) : "";
		doc.renderRoot = new InputArea("", new Rectangle(0, 0, setup.getWidth(), setup.getHeight()), pageIndex);
		try
		{
			g2.scale(doc.scale, doc.scale);
			paintBackground(g2, setup);
			paintLayer(g2, doc.back, pageIndex, true);
			for (int i = 0; i < doc.layout.elements.size(); i++)
				paintElement(g2, (Element2)doc.layout.elements.get(i));
			if (pageIndex < pages.size())
			{
				ArrayList list = (ArrayList)pages.get(pageIndex);
				for (int i = 0; i < list.size(); i++)
					paintPlaced(g2, (Placed)list.get(i));
			}
			paintLayer(g2, doc.front, pageIndex, false);
			List areas = doc.renderRoot.children;
			AffineTransform inverse = base.createInverse();
			for (int i = 0; i < areas.size(); i++)
				toPage((InputArea)areas.get(i), inverse, pageIndex);
			inputs.addAll(areas);
		}
		catch (NoninvertibleTransformException e)
		{
		}
		finally
		{
			doc.renderRoot = null;
			g2.dispose();
		}
	}

	/** An input's area, made from the device transform, in page pixels. */
	private static void toPage(InputArea area, AffineTransform inverse, int page)
	{
		area.shape = inverse.createTransformedShape(area.shape).getBounds();
		area.page = page;
		for (int i = 0; area.children != null && i < area.children.size(); i++)
			if (area.children.get(i) instanceof InputArea)
				toPage((InputArea)area.children.get(i), inverse, page);
	}

	private void paintBackground(Graphics2D g, PageSetup setup)
	{
		if (doc.layout.backgroundColor.length() > 0)
		{
			g.setColor(ColorUtil.parseColor(doc.layout.backgroundColor, Color.WHITE));
			g.fillRect(0, 0, setup.width, setup.height);
		}
		if (doc.layout.background != null)
			g.drawImage(doc.layout.background, 0, 0, setup.width, setup.height, null);
	}

	/**
	 * A page layer: its fill covers the page, its paragraphs stand in the top margin (back, the
	 * header) or the bottom margin (front, the footer), and its figures at their places on the
	 * page. visible "false" hides it, "page>1" hides it on the first page.
	 */
	private void paintLayer(Graphics2D g, Figure layer, int pageIndex, boolean header)
	{
		if (layer == null || layer.visible.equals("false") || layer.visible.equals("page>1") && pageIndex == 0)
			return;
		PageSetup setup = doc.getPageSetup();
		if (layer.fillColor != null)
		{
			g.setColor(layer.fillColor);
			g.fillRect(0, 0, setup.width, setup.height);
		}
		ArrayList paras = layer.getParagraphs();
		int height = 0;
		for (int i = 0; i < paras.size(); i++)
			height += measureBlock((BlockElement)paras.get(i), bodyWidth);
		int top = header ? Math.max(bodyY - height - 8, 0) : setup.height - setup.getBottomMargin() + 8;
		for (int i = 0; i < paras.size(); i++)
			top += paintBlock(g, (BlockElement)paras.get(i), bodyX, top, bodyWidth);
		ArrayList figs = layer.getFloatings();
		for (int i = 0; i < figs.size(); i++)
			paintElement(g, (Element2)figs.get(i));
	}

	private void paintElement(Graphics2D g, Element2 el)
	{
		if (el instanceof Figure)
		{
			Figure fig = (Figure)el;
			fig.load();
			fig.relayout();
			fig.paint(g);
			if (fig.href.length() > 0 || fig.tooltip.length() > 0)
				addAreas(g, fig.getBounds(), fig.href, fig.tooltip, label(fig));
		}
		else if (el instanceof BlockElement)
			paintBlock(g, (BlockElement)el, bodyX, bodyY, bodyWidth);
	}

	private void paintPlaced(Graphics2D g, Placed p)
	{
		if (p.figure != null)
		{
			Graphics2D g2 = (Graphics2D)g.create();
			g2.translate(p.x - p.figure.x, p.y - p.figure.y);
			paintElement(g2, p.figure);
			g2.dispose();
		}
		else if (p.table != null)
		{
			int[] heights = ElementBuilder.toSizes(p.table.rowHeights, 24);
			int y = p.y;
			for (int r = 0; r < p.rows.length; r += 2)
			{
				int from = 0, h = 0;
				for (int i = 0; i < p.rows[r]; i++)
					from += heights[i];
				for (int i = p.rows[r]; i < p.rows[r + 1]; i++)
					h += heights[i];
				Graphics2D g2 = (Graphics2D)g.create();
				g2.clipRect(p.x - 1, y - 1, p.table.width + 2, h + 2);
				g2.translate(p.x - p.table.x, y - from - p.table.y);
				p.table.paint(g2);
				g2.dispose();
				y += h;
			}
		}
		else
			paintLine(g, p.block, p.line, p.x, p.y, columnWidth, this);
	}

	/** The document of one page: the paragraphs that start on it and its floating figures. */
	public DragData getPageDoc(int pageIndex)
	{
		DragData pageDoc = new DragData();
		pageDoc.attributes.putAll(doc.attributes);
		pageDoc.getPageSetup().copyFrom(doc.getPageSetup());
		pageDoc.back = doc.back;
		pageDoc.front = doc.front;
		pageDoc.layout = doc.layout;
		pageDoc.columns = doc.columns;
		pageDoc.columnGap = doc.columnGap;
		ArrayList list = pageIndex < pages.size() ? (ArrayList)pages.get(pageIndex) : new ArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			Placed p = (Placed)list.get(i);
			if (p.figure != null)
			{
				try
				{
					Figure fig = (Figure)Element2.copyTree(pageDoc, p.figure);
					fig.y = p.y - bodyY;
					pageDoc.figures.add(fig);
				}
				catch (Exception e)
				{
				}
			}
			else if (!pageDoc.blocks.contains(p.block) && !startsBefore(p.block, pageIndex))
				pageDoc.blocks.add(p.block);
		}
		return pageDoc;
	}

	private boolean startsBefore(BlockElement block, int pageIndex)
	{
		for (int i = 0; i < pageIndex; i++)
		{
			ArrayList list = (ArrayList)pages.get(i);
			for (int j = 0; j < list.size(); j++)
				if (((Placed)list.get(j)).block == block)
					return true;
		}
		return false;
	}

	public int print(Graphics g, PageFormat format, int pageIndex)
	{
		if (pageIndex >= doc.pageCount)
			return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D)g.create();
		g2.translate(format.getImageableX(), format.getImageableY());
		paintPage(g2, pageIndex);
		g2.dispose();
		return PAGE_EXISTS;
	}
}
