package com.beldarex.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFPictureShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.draw.SLGraphics;
import org.apache.poi.sl.usermodel.PictureData;

/**
 * Writes a document as a PowerPoint 97 presentation, one slide a page: each page is painted onto
 * its slide as shapes, so the text stays text in text boxes, and images become pictures.
 */
public class PptExporter {
	private DragData doc;

	public PptExporter(DragData doc) {
		this.doc = doc;
	}

	public void write(OutputStream out) throws Exception {
		DocPreparer preparer = new DocPreparer(doc);
		doc.renderer = preparer;
		PageSetup setup = doc.getPageSetup();
		// pixels at 96 dpi to points
		Rectangle2D page = new Rectangle2D.Double(0, 0, setup.getWidth() * 0.75, setup.getHeight() * 0.75);
		HSLFSlideShow show = new HSLFSlideShow();
		show.setPageSize(new Dimension((int) page.getWidth(), (int) page.getHeight()));
		for (int i = 0; i < doc.pageCount; i++) {
			HSLFSlide slide = show.createSlide();
			HSLFGroupShape group = slide.createGroup();
			group.setInteriorAnchor(page);
			group.setAnchor(page);
			Graphics2D g = new SlideGraphics(group, show);
			g.scale(0.75, 0.75);
			// the white paper first: some readers size a group by what it holds
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, setup.getWidth(), setup.getHeight());
			preparer.paintPage(g, i);
			g.dispose();
		}
		show.write(out);
		out.flush();
	}

	/**
	 * POI's slide graphics, with text placed through the transform, images drawn as pictures, and
	 * a transform of its own for each graphics that create makes.
	 */
	private static class SlideGraphics extends SLGraphics {
		private HSLFSlideShow show;

		SlideGraphics(HSLFGroupShape group, HSLFSlideShow show) {
			super(group);
			this.show = show;
		}

		public void drawString(String str, int x, int y) {
			drawString(str, (float) x, (float) y);
		}

		/** POI places the text box as if there were no transform: the point and size are moved here. */
		public void drawString(String str, float x, float y) {
			AffineTransform t = getTransform();
			Point2D p = t.transform(new Point2D.Float(x, y), null);
			Font font = getFont();
			setFont(font.deriveFont((float) (font.getSize2D() * Math.sqrt(Math.abs(t.getDeterminant())))));
			setTransform(new AffineTransform());
			super.drawString(str, (float) p.getX(), (float) p.getY());
			setTransform(t);
			setFont(font);
		}

		public Graphics create() {
			SlideGraphics g = (SlideGraphics) super.create();
			g.setTransform(getTransform());
			return g;
		}

		public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
			return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), observer);
		}

		public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
			if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0)
				return true;
			try {
				BufferedImage buffered = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = buffered.createGraphics();
				g.drawImage(img, 0, 0, null);
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(buffered, "png", png);
				HSLFPictureShape picture = ((HSLFGroupShape) getShapeGroup()).createPicture(show.addPicture(png.toByteArray(), PictureData.PictureType.PNG));
				picture.setAnchor(getTransform().createTransformedShape(new Rectangle2D.Double(x, y, width, height)).getBounds2D());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
}
