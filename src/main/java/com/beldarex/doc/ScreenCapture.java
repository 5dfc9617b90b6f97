/*
 * Lets the user pick a region of the screen and paste it into a Document2 editor. capture hides
 * the owner frame, grabs the whole screen with Robot and shows the image in an undecorated
 * full-screen JFrame covered by a CaptureOverlay. The overlay dims everything outside the
 * selection and lets the mouse draw a new selection, move it, or resize it through eight handles.
 * A double click inside the selection copies that part of the screenshot to the system clipboard,
 * closes the frame, shows the owner again and calls paste on the editor's active pane. Releasing a
 * popup-trigger click either clears the selection or cancels without copying.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JPanel;

import com.report.swing.ErrorLogger;
import com.report.swing.ObjectTransferable;

public class ScreenCapture{

	
	public static void capture(Frame owner, Document2 docEditor){		
		try {
			if (owner != null) {
				// Hiding first and then waiting keeps the owner window out of the screenshot.
				owner.setVisible(false);
				//等候窗口关闭
				Thread.sleep(200);
			}
			// Robot creation can throw, for example in a headless environment; that case lands in
			// the catch below and is logged.
			Robot robot = new Robot();
			//capture the whole screen
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle rect = new Rectangle(0, 0, dim.width, dim.height);
			BufferedImage bi = robot.createScreenCapture(rect);
			JFrame dialog = new JFrame();
			CaptureOverlay overlay = new CaptureOverlay(owner, dialog, docEditor, bi, dim.width, dim.height);
			dialog.getContentPane().add(overlay, BorderLayout.CENTER);
			dialog.setUndecorated(true);
			dialog.setSize(dim);
			dialog.setVisible(true);
			
			// Called reflectively after the frame is shown, so a failure here is logged while the
			// overlay stays open.
			Method setAlwaysOnTop = dialog.getClass().getMethod("setAlwaysOnTop", new Class[]{boolean.class});
			setAlwaysOnTop.invoke(dialog, new Object[]{Boolean.TRUE});		
		} catch (Exception err) {
			ErrorLogger.log(docEditor, err);
		}
	}


	public static void copyImageToClipboard(final JFrame forWnd, final BufferedImage image) {

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();
		// Image flavor only, and no clipboard owner is registered.
		ObjectTransferable imgSel = new ObjectTransferable(image, DataFlavor.imageFlavor);
		clipboard.setContents(imgSel, null);

	}

	static class CaptureOverlay extends JPanel implements MouseListener,

			MouseMotionListener {



		private BufferedImage screenshot;

		private int width, height;

		/**
		 * Selection corners in panel coordinates. start is not necessarily the top-left, because a
		 * drag may run up or left.
		 */
		private int startX, startY, endX, endY;

		/**
		 * Pointer position from the previous event, used for drag deltas. While a new selection is
		 * drawn it stays at the press point and acts as the anchor.
		 */
		private int lastX, lastY;

		private JFrame dialog;

		/**
		 * Normalised copy of the corners, rebuilt in paintComponent; hit tests see the value from
		 * the last paint.
		 */
		private Rectangle selection = new Rectangle(0, 0, 0, 0);

		private Cursor defaultCursor = CursorStyles.X;

		/**
		 * Handle under the pointer at the last mouse move; it decides what a drag changes.
		 */
		private HandleDirection hd = HandleDirection.NONE;

		private Rectangle[] handles;

		public static final int MODE_HORIZONTAL = 0x0001;

		public static final int MODE_MOVE = 0x0002;

		public static final int MODE_VERTICAL = 0x0003;

		public static final int MODE_CORNER = 0x0004;

		/**
		 * 1 means a horizontal drag moves startX and 3 means it moves endX; handleDY uses 2 for
		 * startY and 4 for endY.
		 */
		private int handleDX = 0;

		private int handleDY = 0;

		private Point ptHint = new Point();

		/**
		 * True until the first press, so the hint label follows the pointer.
		 */
		private boolean showHint = true;

		public Frame parent;
		
		private Document2 docEditor;

				

		public CaptureOverlay(Frame parent, JFrame dialog,  Document2 docEditor, BufferedImage screenshot, int width, int height) {

			this.parent = parent;
			
			this.docEditor = docEditor;

			this.dialog = dialog;

			this.screenshot = screenshot;

			this.width = width;

			this.height = height;

			addMouseListener(this);

			addMouseMotionListener(this);

			initHandles();



		}



		private void initHandles() {

			// Eight hit areas, ordered clockwise from top-left to match the directions array in
			// updateCursorForPoint.
			handles = new Rectangle[8];

			for (int n = 0; n < handles.length; n++) {

				handles[n] = new Rectangle();

			}

		}



		public void paintComponent(Graphics g) {

			g.drawImage(screenshot, 0, 0, width, height, this);

			Area shadowArea = new Area(new Rectangle(0, 0, width, height));

			// Everything except the selection is covered with black at alpha 128.
			shadowArea.subtract(new Area(selection));

			g.setColor(new Color(0, 0, 0, 128));

			((Graphics2D) g).fill(shadowArea);



			g.setColor(Color.RED);

			g.drawLine(startX, startY, endX, startY);

			g.drawLine(startX, endY, endX, endY);

			g.drawLine(startX, startY, startX, endY);

			g.drawLine(endX, startY, endX, endY);

			int sx = startX < endX ? startX : endX;

			int sy = startY < endY ? startY : endY;

			// Normalised so width and height are non-negative: start (300,200) and end (100,50)
			// give (100,50,200,150).
			selection = new Rectangle(sx, sy,

					Math.abs(endX - startX), Math.abs(endY - startY));

			int midX = (startX + endX) / 2;

			int midY = (startY + endY) / 2;

			// These are 5×5 visible markers; the 10×10 hit areas are built below.
			g.fillRect(midX - 2, startY - 2, 5, 5);

			g.fillRect(midX - 2, endY - 2, 5, 5);

			g.fillRect(startX - 2, midY - 2, 5, 5);

			g.fillRect(endX - 2, midY - 2, 5, 5);

			g.fillRect(startX - 2, startY - 2, 5, 5);

			g.fillRect(startX - 2, endY - 2, 5, 5);

			g.fillRect(endX - 2, startY - 2, 5, 5);

			g.fillRect(endX - 2, endY - 2, 5, 5);



			// Built from the normalised corner, so handle 0 is always the visual top-left whatever
			// the drag direction.
			handles[0] = new Rectangle(sx - 5, sy - 5, 10, 10);

			handles[1] = new Rectangle(midX - 5, sy - 5, 10, 10);

			handles[2] = new Rectangle(

					(startX > endX ? startX : endX) - 5, sy - 5, 10, 10);

			handles[3] = new Rectangle(

					(startX > endX ? startX : endX) - 5, midY - 5, 10, 10);

			handles[4] = new Rectangle(

					(startX > endX ? startX : endX) - 5,

					(startY > endY ? startY : endY) - 5, 10, 10);

			handles[5] = new Rectangle(midX - 5,

					(startY > endY ? startY : endY) - 5, 10, 10);

			handles[6] = new Rectangle(sx - 5,

					(startY > endY ? startY : endY) - 5, 10, 10);

			handles[7] = new Rectangle(sx - 5, midY - 5, 10, 10);

			

			if (showHint) {

				drawLabel(g, "按下鼠标左键不放选择截图区",

						ptHint.x + 4, ptHint.y - 6);

			} else {

				drawLabel(g, "双击鼠标完成截图",

						sx + 4, sy + 15);

			}

		}

		

		/**
		 * Drawn four times in white at one-pixel offsets and then once in blue, so the text has an
		 * outline that reads over any screenshot.
		 */
		private void drawLabel(Graphics g, String text, int x, int y) {

			g.setColor(Color.WHITE);

			g.drawString(text, x - 1, y - 1);

			g.drawString(text, x - 1, y + 1);

			g.drawString(text, x + 1, y - 1);

			g.drawString(text, x + 1, y + 1);

			g.setColor(Color.BLUE);

			g.drawString(text, x, y);

		}



		/**
		 * Maps the visual handle to the stored coordinate it moves. A RIGHT handle with endX >
		 * startX moves endX (3); on a selection drawn right-to-left, startX is the right edge (1).
		 */
		private void updateHandleDirection(HandleDirection hd) {

			if (hd == HandleDirection.NONE) {

				handleDX = 0;

				handleDY = 0;

			} else if (hd == HandleDirection.RIGHT) {

				handleDX = endX > startX ? 3 : 1;

				handleDY = 0;

			} else if (hd == HandleDirection.LEFT) {

				handleDX = endX > startX ? 1 : 3;

				handleDY = 0;

			} else if (hd == HandleDirection.TOP) {

				handleDX = 0;

				handleDY = startY > endY ? 4 : 2;

			} else if (hd == HandleDirection.BOTTOM) {

				handleDX = 0;

				handleDY = startY > endY ? 2 : 4;

			} else if (hd == HandleDirection.TOP_RIGHT) {

				handleDY = startY > endY ? 4 : 2;

				handleDX = endX > startX ? 3 : 1;

			} else if (hd == HandleDirection.TOP_LEFT) {

				handleDY = startY > endY ? 4 : 2;

				handleDX = endX > startX ? 1 : 3;

			} else if (hd == HandleDirection.BOTTOM_RIGHT) {

				handleDY = startY > endY ? 2 : 4;

				handleDX = endX > startX ? 3 : 1;

			} else if (hd == HandleDirection.BOTTOM_LEFT) {

				handleDY = startY > endY ? 2 : 4;

				handleDX = endX > startX ? 1 : 3;

			} else {

				handleDX = 0;

				handleDY = 0;

			}

		}

		

		public void mouseMoved(MouseEvent event) {

			updateCursorForPoint(event);

			// Must follow updateCursorForPoint, which sets the hd read here.
			updateHandleDirection(hd);

			if (showHint) {

				ptHint = event.getPoint();

				repaint();

			}

		}
		
		
	private void updateCursorForPoint(MouseEvent event){

		// Inside the selection the pointer always means move. Handles are tested only outside it,
		// so only the outer half of each handle responds.
		if (!selection.contains(event.getPoint())) {

			HandleDirection[] directions = new HandleDirection[] {

					HandleDirection.TOP_LEFT, HandleDirection.TOP,

					HandleDirection.TOP_RIGHT, HandleDirection.RIGHT,

					HandleDirection.BOTTOM_RIGHT, HandleDirection.BOTTOM,

					HandleDirection.BOTTOM_LEFT, HandleDirection.LEFT,

					HandleDirection.MOVE, HandleDirection.NONE };

			for (int n = 0; n < handles.length; n++) {

				if (handles[n].contains(event.getPoint())) {

					hd = directions[n];

					setCursor(directions[n].cursor());

					return;

				}

			}

			setCursor(defaultCursor);

			hd = HandleDirection.NONE;

		} else {

			setCursor(new Cursor(Cursor.MOVE_CURSOR));

			hd = HandleDirection.MOVE;

		}		
	}	
		
				

		public void mouseExited(MouseEvent event) {

		}



		public void mouseEntered(MouseEvent event) {

		}



		public void mouseDragged(MouseEvent event) {

			

			int curX = event.getX();

			int curY = event.getY();

			// A move shifts all four corners by the same delta.
			if (hd == HandleDirection.MOVE) {

				startX = startX + (curX - lastX);

				startY = startY + (curY - lastY);

				endX = endX + (curX - lastX);

				endY = endY + (curY - lastY);

				lastX = curX;

				lastY = curY;

			} else if (hd == HandleDirection.RIGHT || hd == HandleDirection.LEFT) {

				// handleDX, set on the last mouse move, chooses which stored x follows the
				// pointer.
				if (handleDX == 1) {

					startX += curX - lastX;

					lastX = curX;

				} else {

					endX += curX - lastX;

					lastX = curX;

				}

				

			} else if (hd == HandleDirection.TOP || hd == HandleDirection.BOTTOM) {

				if (handleDY == 2) {

					startY += curY - lastY;

					lastY = curY;

				} else {

					endY += curY - lastY;

					lastY = curY;

				}

				

			} else if (hd == HandleDirection.TOP_LEFT || hd == HandleDirection.TOP_RIGHT
					|| hd == HandleDirection.BOTTOM_RIGHT || hd == HandleDirection.BOTTOM_LEFT) {

				if (handleDY == 2) {

					startY += curY - lastY;

					lastY = curY;

				} else {

					endY += curY - lastY;

					lastY = curY;

				}

				if (handleDX == 1) {

					startX += curX - lastX;

					lastX = curX;

				} else {

					endX += curX - lastX;

					lastX = curX;

				}

			} else {

				// No handle, so a fresh selection is drawn from the press point to the pointer;
				// lastX and lastY stay put as the anchor.
				startX = lastX;

				startY = lastY;

				endX = event.getX();

				endY = event.getY();

			}

			repaint();

		}



		public void mousePressed(MouseEvent event) {

			// The first press ends the floating hint for good, unless a popup-trigger release
			// inside the selection restores it.
			showHint = false;

			lastX = event.getX();

			lastY = event.getY();

		}



		public void mouseReleased(MouseEvent event) {

			if (event.isPopupTrigger()) {

				// Inside the selection it clears the selection and brings back the hint; elsewhere
				// it closes the overlay without copying.
				if (hd == HandleDirection.MOVE) {

					showHint = true;

					ptHint = event.getPoint();

					startX = 0;

					startY = 0;

					endX = 0;

					endY = 0;
					repaint();
				} else {
					dialog.dispose();
					restoreFrame();
				}
			}

		}

		public void mouseClicked(MouseEvent event) {
			if (event.getClickCount() == 2) {
				Point pt = event.getPoint();
				// An empty selection contains no point, so double-clicking before any drag does
				// nothing.
				if (selection.contains(pt)) {
					if(selection.x + selection.width< getWidth() && selection.y + selection.height<getHeight()){
						BufferedImage image = screenshot.getSubimage(selection.x, selection.y, selection.width, selection.height);
						copyImageToClipboard(dialog, image);
						dialog.dispose();
						restoreFrame();
					}else{
						// Clips to the panel so getSubimage stays within the screenshot. Panel
						// width 1920 with x 1800 and width 200 gives w = 120.
						int w = selection.width;
						int h = selection.height;
						if(selection.x + selection.width >= getWidth()){
							w = getWidth() - selection.x;
						}
						if(selection.y + selection.height>=getHeight()){
							h =  getHeight()-selection.y;
						}
						BufferedImage image = screenshot.getSubimage(selection.x, selection.y, w, h);
						copyImageToClipboard(dialog, image);
						dialog.dispose();
						restoreFrame();
					}
					// Runs after the clipboard is set and the overlay is disposed, so the paste
					// reads the new image.
					docEditor.getActivePane().paste();
				}
			}
		}
		
		private void restoreFrame(){
			// A null owner, allowed by capture, leaves nothing to show.
			if (parent != null) {
				parent.setVisible(true);
			}			
		}
	}
}
