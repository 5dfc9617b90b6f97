/*
 * A drawing surface that keeps the sketch in an off-screen white RGB image and paints that image
 * scaled into the component. setDrawingEnabled decides whether mouse input is accepted: enabling
 * creates the image if the size is known and registers this object as its own mouse listener,
 * disabling drops the image and the listeners. While drawing is enabled, setBounds and ensureImage
 * keep the image at least as large as the component. Press, drag and release share the last point
 * p, so each drag event adds one black line segment from the previous point to the current one.
 */
package com.hg.jpdviewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class DrawPanel extends JComponent implements MouseMotionListener, MouseListener {

	// component for freehand drawing, shown in the NORTH part of the info tab
	public BufferedImage image;
	/**
	 * Mouse listeners are registered only while this is true, and ensureImage creates an image
	 * only in that state.
	 */
	private boolean enabled = false;
	/**
	 * Zero means "fit the image into the component"; any other value is a fixed factor used both
	 * for painting and for mapping mouse points back into image pixels.
	 */
	private double scale = 0;
	/**
	 * Last mouse position of the stroke in progress; null when no button is held, which makes
	 * mouseDragged do nothing.
	 */
	private Point p = null;

	/* Enables or disables drawing with the mouse; disabling discards the drawing */
	public void setDrawingEnabled(boolean enabled) {
		this.enabled = enabled;
		if (this.enabled) {
			ensureImage();
			addMouseMotionListener(this);
			addMouseListener(this);
		} else {
			image = null;
			removeMouseMotionListener(this);
			removeMouseListener(this);
		}
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public boolean isDrawingEnabled() {
		return enabled;
	}

	/**
	 * When drawing is enabled and the size really changes, the old drawing is copied at the origin
	 * into a fresh white image of the new size, unscaled, so shrinking the component crops it.
	 * When drawing is disabled, the image assigned from outside is kept as it is.
	 */
	public void setBounds(int x, int y, int width, int height) {
		if (enabled) {// only when drawing supported
			if (width > 0 && height > 0 && (width != getWidth() || height != getHeight())) {
				// size changed -> copy old drawing
				BufferedImage bufferedimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics graphics = bufferedimage.getGraphics();
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, bufferedimage.getWidth(), bufferedimage.getHeight());
				if (image != null) {
					graphics.drawImage(image, 0, 0, null);
				}
				image = bufferedimage;
			}
		}
		super.setBounds(x, y, width, height);
	}

	/**
	 * The image is created only when the component has a positive size, so calls made before
	 * layout leave image null and the image is created on a later call.
	 */
	private void ensureImage() {// ensures that image exists
		if (enabled) {
			if (image == null && getWidth() > 0 && getHeight() > 0) {
				image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics graphics = image.getGraphics();
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
				graphics.setColor(Color.BLACK);
			}
		}
	}

	/**
	 * The component background is filled first, because the scaled image may not cover the whole
	 * area.
	 */
	protected void paintComponent(Graphics graphics) {
		// draw background
		graphics.setColor(getBackground());
		graphics.fillRect(0, 0, getWidth(), getHeight());

		ensureImage();
		if (image != null) {// draw image optimized
			((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			// Fit mode picks the factor of the tighter dimension and centres the image. For
			// example, a 300x200 image in a 150x150 component has ratio 1.5, which is above 1.0,
			// so d = 150/300 = 0.5 and the image is drawn at 150x100 at (0,25).
			if (scale == 0) { // adapt to size
				double d = 1;
				if ((double) image.getWidth() / (double) image.getHeight() > (double) getWidth() / (double) getHeight()) {
					d = (double) getWidth() / (double) image.getWidth();
				} else {
					d = (double) getHeight() / (double) image.getHeight();
				}
				graphics.drawImage(image, (getWidth() - (int) (image.getWidth() * d)) / 2,
					(getHeight() - (int) (image.getHeight() * d)) / 2, (int) (image.getWidth() * d), (int) (image.getHeight() * d), null);
			} else {
				graphics.drawImage(image, 0, 0, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
			}
		}
	}

	public void mouseDragged(MouseEvent mouseevent) {
		if (p != null) {
			ensureImage();
			Graphics2D graphics2d = (Graphics2D) image.getGraphics();
			Document2.applyRenderingHints(graphics2d);
			graphics2d.setColor(Color.BLACK);
			// Mouse coordinates are divided by the scale to get image pixels; in fit mode the
			// factor is taken as 1.
			double s = scale == 0 ? 1 : scale;
			graphics2d.drawLine((int) (p.x / s), (int) (p.y / s), (int) (mouseevent.getPoint().x / s), (int) (mouseevent.getPoint().y / s));
			graphics2d.dispose();
			repaint();
			// The end point becomes the start of the next segment, so successive drag events join
			// into one continuous stroke.
			p = mouseevent.getPoint();
		}
	}

	public void mousePressed(MouseEvent mouseevent) {
		p = mouseevent.getPoint();
	}

	public void mouseMoved(MouseEvent mouseevent) {
	}

	public void mouseClicked(MouseEvent mouseevent) {
	}

	public void mouseReleased(MouseEvent mouseevent) {
		p = null;
	}

	public void mouseEntered(MouseEvent mouseevent) {
	}

	public void mouseExited(MouseEvent mouseevent) {
	}
}
