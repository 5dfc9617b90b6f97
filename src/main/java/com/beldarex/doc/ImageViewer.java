/*
 * Shows either a bitmap or a filled shape, fitted to the component, then scaled by zoom and
 * shifted by offsetX and offsetY. setImage and setShape each clear the other, so only one is drawn
 * at a time. Mouse drag and the arrow keys call pan, while the mouse wheel and the minus and
 * equals keys call zoomBy. Both just adjust these shared fields and repaint.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * 标准图片查看器
 */

public class ImageViewer extends JComponent {
	private BufferedImage image = null;

	private Shape shape;
	private Rectangle shapeBounds;

	private static final int STEP_PIXELS = 50; // 平移步长
	private static final double ZOOM_STEP = 0.15; // 缩放步长

	// 是否允许拖动
	private boolean dragging = false;
	// 拖动前的坐标
	private Point dragStart;
	// 拖动后的坐标
	private Point dragCurrent;
	// 横向位移偏移量
	public int offsetX = 0;
	// 纵向位移偏移量
	public int offsetY = 0;
	// 缩放率
	public double zoom = 1.0;

	public void setImage(BufferedImage image) {
		this.image = image;
		this.shape = null;
		shapeBounds = null;
		repaint();
	}

	public void setShape(Shape shape) {
		this.shape = shape;
		// The shape is moved so its bounding box starts at 0,0; paintComponent relies on this when
		// it scales from shapeBounds and draws into a clip that starts at the offset.
		Rectangle bounds = this.shape.getBounds();
		AffineTransform trans = new AffineTransform();
		trans.translate(-bounds.getX(), -bounds.getY());
		this.shape = trans.createTransformedShape(this.shape);
		shapeBounds = this.shape.getBounds();

		image = null;
		repaint();
	}

	public ImageViewer() {
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// A negative rotation, the wheel turned away from the user, zooms in by ZOOM_STEP;
				// anything else zooms out.
				if (e.getWheelRotation() < 0) {
					zoomBy(ZOOM_STEP);
				} else {
					zoomBy(-ZOOM_STEP);
				}
			}
		});
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				dragStart = e.getPoint();
				dragging = true;
			}

			public void mouseReleased(MouseEvent e) {
				dragging = false;
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				if (dragging) {
					dragCurrent = e.getPoint();
					pan(dragCurrent.x - dragStart.x, dragCurrent.y - dragStart.y);
					// The start is reset to the current point, so each drag event pans only by the
					// movement since the previous one.
					dragStart = dragCurrent;
				}
			}

			public void mouseMoved(MouseEvent e) {
			}
		});
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_UP) {
					pan(0, -STEP_PIXELS);
				} else if (keyCode == KeyEvent.VK_DOWN) {
					pan(0, STEP_PIXELS);
				} else if (keyCode == KeyEvent.VK_LEFT) {
					pan(-STEP_PIXELS, 0);
				} else if (keyCode == KeyEvent.VK_RIGHT) {
					pan(STEP_PIXELS, 0);
				}
				else {
					if (keyCode == KeyEvent.VK_MINUS) {
						zoomBy(-ZOOM_STEP);
					} else if (keyCode == KeyEvent.VK_EQUALS) {
						zoomBy(ZOOM_STEP);
					}
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});

		// Focus is needed for the key listener to receive the arrow, minus and equals keys.
		setFocusable(true);
	}

	protected void pan(int x, int y) {
		offsetX += x;
		offsetY += y;
		repaint();
	}

	protected void zoomBy(double delta) {
		// Zoom must stay above zero, so a step that would reach zero or below is ignored. The
		// offsets shift by half the size change so the view grows around the center: at width 400
		// and delta 0.15, offsetX drops by 30, truncated to int by the compound assignment.
		if (zoom + delta > 0.00) {
			zoom += delta;
			offsetX -= (getWidth() * delta / 2d);
			offsetY -= (getHeight() * delta / 2d);
			repaint();
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		double compWidth;
		double compHeight;
		Graphics2D g2 = (Graphics2D) g;

		if (image != null) {
			compWidth = image.getWidth();
			compHeight = image.getHeight();
			// The fit factor is the smaller of the width and height ratios, so the whole image
			// fits. For a 400x300 component and an 800x400 image at zoom 1, scale is min(0.5,
			// 0.75) = 0.5, giving 400x200.
			double scale = Math.min(getWidth() / compWidth, getHeight()
					/ compHeight)
					* zoom;
			compWidth *= scale;
			compHeight *= scale;

			// Centers the fitted image in the zoomed area: in that example spaceX is 0 and spaceY
			// is (300 - 200) / 2 = 50.
			double spaceX = (getWidth() * zoom - compWidth) / 2;
			double spaceY = (getHeight() * zoom - compHeight) / 2;

			g2 = (Graphics2D) g.create();
			g2.translate(offsetX + spaceX, offsetY + spaceY);
			g2.drawImage(image, 0, 0, (int) compWidth, (int) compHeight, null);
			g2.dispose();
		}
		if (shape != null) {
			compWidth = shapeBounds.width;
			compHeight = shapeBounds.height;
			double scale = Math.min(getWidth() / compWidth, getHeight()
					/ compHeight)
					* zoom;
			compWidth *= scale;
			compHeight *= scale;

			double spaceX = (getWidth() * zoom - compWidth) / 2;
			double spaceY = (getHeight() * zoom - compHeight) / 2;

			// The child graphics is clipped to the scaled box and has its origin at the offset
			// position, so the shape, already moved to 0,0, is drawn inside it.
			g2 = (Graphics2D) g2.create((int) (offsetX + spaceX),
					(int) (offsetY + spaceY), (int) compWidth,
					(int) compHeight);

			g2.setColor(Color.BLACK);
			// Scales shape units to the fitted size; since compWidth is shapeBounds.width times
			// scale, both factors equal scale.
			g2.scale(compWidth / shapeBounds.width, compHeight / shapeBounds.height);
			ImageUtil.setRenderingHints(g2);
			g2.fill(this.shape);
			g2.dispose();
			g2 = (Graphics2D) g;
		}
	}

	public Image getImage() {
		// Without a bitmap, including while a shape is shown, a 1x1 blank image is returned
		// instead of null.
		return (image != null) ? (image) : (new BufferedImage(1, 1,
				BufferedImage.TYPE_INT_RGB));
	}
}
