package com.beldarex.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.draw.DrawPaint;
import org.apache.poi.sl.usermodel.GroupShape;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.PictureShape;
import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.ShapeContainer;
import org.apache.poi.sl.usermodel.SimpleShape;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.TableCell;
import org.apache.poi.sl.usermodel.TableShape;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.TextRun;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.sl.usermodel.VerticalAlignment;

/**
 * Reads a PowerPoint 97 presentation: the page takes the slide's size, and each slide becomes one
 * page-sized figure that holds the slide's text boxes, pictures and tables at their places.
 */
public class PptReader {
	public DragData read(InputStream in, Map options) throws Exception {
		return read(new HSLFSlideShow(in), DocUtils.isFirstPageOnly(options));
	}

	protected DragData read(SlideShow show, boolean firstPageOnly) throws Exception {
		DragData doc = new DragData();
		PageSetup setup = doc.getPageSetup();
		Dimension size = show.getPageSize();
		setup.width = toPixels(size.width);
		setup.height = toPixels(size.height);
		setup.setAllMargins(0);
		List slides = show.getSlides();
		for (int i = 0; i < slides.size(); i++) {
			Slide slide = (Slide) slides.get(i);
			if (slide.getTitle() != null && !doc.attributes.containsKey("title"))
				doc.attributes.put("title", slide.getTitle());
			BlockElement block = new BlockElement(doc);
			// a break after every slide but the last
			block.pageBreak = i < slides.size() - 1 && !firstPageOnly;
			doc.blocks.add(block);
			Figure page = new Figure(doc);
			page.width = setup.width;
			page.height = setup.height;
			page.strokeColor = null;
			block.children.add(page);
			addShapes(doc, page, slide);
			if (firstPageOnly)
				break;
		}
		return doc;
	}

	private void addShapes(DragData doc, Figure page, ShapeContainer container) {
		for (Iterator it = container.iterator(); it.hasNext();) {
			Shape shape = (Shape) it.next();
			Figure fig = null;
			if (shape instanceof TableShape)
				fig = toTable(doc, (TableShape) shape);
			else if (shape instanceof TextShape) {
				if (((TextShape) shape).getText().trim().length() > 0) {
					fig = new Figure(doc);
					fig.padding = 7;
					addText(doc, fig, (TextShape) shape);
				}
			} else if (shape instanceof PictureShape)
				fig = toImage(doc, ((PictureShape) shape).getPictureData());
			else if (shape instanceof ShapeContainer)
				addShapes(doc, page, (ShapeContainer) shape);
			if (fig == null)
				continue;
			Rectangle2D r = shape.getAnchor();
			// a group's shapes are placed in its interior frame: map them out to its anchor, group by group
			for (ShapeContainer c = shape.getParent(); c instanceof GroupShape; c = ((GroupShape) c).getParent()) {
				Rectangle2D in = ((GroupShape) c).getInteriorAnchor(), out = ((GroupShape) c).getAnchor();
				double sx = out.getWidth() / in.getWidth(), sy = out.getHeight() / in.getHeight();
				r = new Rectangle2D.Double(out.getX() + (r.getX() - in.getX()) * sx, out.getY() + (r.getY() - in.getY()) * sy,
						r.getWidth() * sx, r.getHeight() * sy);
			}
			fig.x = toPixels(r.getX());
			fig.y = toPixels(r.getY());
			fig.width = toPixels(r.getWidth());
			fig.height = toPixels(r.getHeight());
			if (!(fig instanceof ElementBuilder)) {
				fig.strokeColor = null;
				if (shape instanceof SimpleShape)
					fig.fillColor = ((SimpleShape) shape).getFillColor();
			}
			page.children.add(fig);
		}
	}

	/** The shape's paragraphs go into the figure, with their alignment and runs. */
	private static void addText(DragData doc, Figure fig, TextShape shape) {
		VerticalAlignment v = shape.getVerticalAlignment();
		fig.vAlign = v == VerticalAlignment.MIDDLE ? "center" : v == VerticalAlignment.BOTTOM ? "bottom" : "top";
		List paras = shape.getTextParagraphs();
		for (int i = 0; i < paras.size(); i++) {
			TextParagraph p = (TextParagraph) paras.get(i);
			BlockElement block = new BlockElement(doc);
			TextParagraph.TextAlign align = p.getTextAlign();
			block.align = align == TextParagraph.TextAlign.CENTER ? "center" : align == TextParagraph.TextAlign.RIGHT ? "right" : "left";
			if (p.getBulletStyle() != null)
				block.bullet = "•";
			List runs = p.getTextRuns();
			for (int j = 0; j < runs.size(); j++) {
				TextRun r = (TextRun) runs.get(j);
				String text = r.getRawText();
				if (text == null || text.length() == 0)
					continue;
				TextAttributeCollector run = block.createText();
				// a vertical tab is a line break within the paragraph
				run.setText(text.replace('\u000b', '\n').replace("\r", ""));
				if (r.getFontFamily() != null)
					run.fontName = XFont.toInnerName(r.getFontFamily());
				run.fontSize = toPixels(r.getFontSize() != null ? r.getFontSize().doubleValue() : 18);
				run.bold = r.isBold();
				run.italic = r.isItalic();
				run.underline = r.isUnderlined() ? 1 : 0;
				run.strike = r.isStrikethrough();
				Color color = toColor(r.getFontColor());
				if (color != null)
					run.fontColor = color;
				if (r.getHyperlink() != null && r.getHyperlink().getAddress() != null)
					run.href = r.getHyperlink().getAddress();
			}
			if (block.children.size() == 0)
				block.createText();
			fig.children.add(block);
		}
	}

	private static Color toColor(PaintStyle paint) {
		if (paint instanceof PaintStyle.SolidPaint)
			return DrawPaint.applyColorTransform(((PaintStyle.SolidPaint) paint).getSolidColor());
		return null;
	}

	private static ElementBuilder toTable(DragData doc, TableShape shape) {
		ElementBuilder table = new ElementBuilder(doc);
		StringBuffer heights = new StringBuffer(), widths = new StringBuffer();
		for (int j = 0; j < shape.getNumberOfColumns(); j++)
			widths.append(j > 0 ? "," : "").append(toPixels(shape.getColumnWidth(j)));
		for (int i = 0; i < shape.getNumberOfRows(); i++) {
			heights.append(i > 0 ? "," : "").append(toPixels(shape.getRowHeight(i)));
			for (int j = 0; j < shape.getNumberOfColumns(); j++) {
				TableCell c = shape.getCell(i, j);
				if (c == null || c.isMerged())
					continue;
				RowElement cell = new RowElement(doc);
				cell.row = i;
				cell.col = j;
				cell.rowSpan = Math.max(c.getRowSpan(), 1);
				cell.colSpan = Math.max(c.getGridSpan(), 1);
				cell.padding = 4;
				addText(doc, cell, c);
				table.children.add(cell);
			}
		}
		table.rowHeights = heights.toString();
		table.colWidths = widths.toString();
		table.initCells();
		return table;
	}

	private static ImageElement toImage(DragData doc, PictureData data) {
		ImageElement image = new ImageElement(doc);
		image.src = "data:" + data.getContentType() + ";base64," + Base64.getEncoder().encodeToString(data.getData());
		return image;
	}

	/** points to pixels */
	static int toPixels(double points) {
		return (int) Math.round(points * 4 / 3);
	}
}
