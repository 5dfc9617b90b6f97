/*
 * Renders the current page of a Document2, scaled to the component's size, into an off-screen
 * displayImage and paints it centered on black. showPage clamps the target and updates the shared
 * page field. It then draws straight into displayImage, or draws into backImage and starts a
 * 24-frame page-turn thread, or starts a thread that paints layers step by step. Threads run one
 * at a time under drawLock, stop once animationToken changes, and push frames to the event thread.
 */
package com.hg.jpdviewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PageView extends JComponent implements Runnable{

	protected DocumentPanel viewer;

	/**
	 * 当前文档
	 */
	public Document2 document;
	/**
	 * 当前页码
	 */
	public int currentPage = -1;

	/**
	 * 缩放比例
	 */
	protected double scaleX, scaleY;

	/**
	 * 显示的图像
	 */
	public BufferedImage displayImage;

	/**
	 * 翻页动画的背景图像
	 */
	public BufferedImage backImage;

	/**
	 * 弹出菜单
	 */
	public JPopupMenu popupMenu;

	/**
	 * 输入页号的文本框(工具栏)
	 */
	public JTextField pageField;

	/**
	 * 翻页的方向
	 */
	protected int turnDirection = 22;

	/**
	 * 是否保持纵横比
	 */
	private boolean keepAspect = true;

	/**
	 * 更新页面的线程的标记
	 */
	private volatile long animationToken;

	public PageView(DocumentPanel v) {
		viewer = v;
	}

	/**
	 * Needs a document already set. With the aspect kept, the tighter axis wins: a 600x800 page in
	 * a 300x300 view gives 0.375 on both axes and a 225x300 image, while without it the scales are
	 * 0.5 and 0.375.
	 */
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		if (w > 0 && h > 0) {
			Rectangle r = getBounds();
			if (keepAspect) {
				if ((double) document.pageWidth / (double) document.pageHeight > (double) r.width / (double) r.height) {
					scaleX = (double) r.width / (double) document.pageWidth;
					scaleY = scaleX;
				} else {
					scaleX = (double) r.height / (double) document.pageHeight;
					scaleY = scaleX;
				}
			} else {
				scaleX = (double) r.width / (double) document.pageWidth;
				scaleY = (double) r.height / (double) document.pageHeight;
			}

			displayImage = new BufferedImage((int) (document.pageWidth * scaleX), (int) (document.pageHeight * scaleY), BufferedImage.TYPE_INT_RGB);
			backImage = new BufferedImage((int) (document.pageWidth * scaleX), (int) (document.pageHeight * scaleY), BufferedImage.TYPE_INT_RGB);

			showPage(currentPage);
		}
	}

	public void setDocument(Document2 d) {
		// Reset to -1 so showPage does not return early on its "already at page 0" check, and the
		// new document's first page is drawn.
		currentPage = -1;
		document = d;
		setBounds(getBounds());
		if (null != displayImage)
			showPage(currentPage);
	}

	public void nextPage() {
		showPage(currentPage + 1);
	}

	public void previousPage() {
		showPage(currentPage - 1);
	}

	public void showPage(int page) {
		turnDirection = page >= currentPage ? 22 : 21;

		// Out-of-range targets clamp to the first or last page, but return without drawing if
		// already there. With 10 pages, showPage(15) goes to page 9 from page 3 but does nothing
		// on page 9.
		if (page < 0) {
			if (currentPage == 0)
				return;
			currentPage = 0;
		} else if (page > document.pageCount - 1) {
			if (currentPage == document.pageCount - 1)
				return;
			currentPage = document.pageCount - 1;
		} else {
			currentPage = page;
		}

		if (null != pageField)
			pageField.setText(String.valueOf(currentPage + 1));

		if (currentPage >= 0 && currentPage < document.pageCount) {

			if (null != displayImage || null != backImage) {

				Page page0 = document.getPage(currentPage);
				// buildHitMap is called only while animation is on. When it returns true, the page
				// is prepared at the current scale and painted by renderSteps on a new thread,
				// with no page turn.
				if (useBackBuffer && page0.buildHitMap()) {
					page0.buildLayers(scaleX, scaleY);
					startAnimation(false);
					return;
				}

				Graphics2D g;
				boolean d;
				// Drawing the new page into backImage leaves the old page in displayImage as the
				// first frame of the turn.
				if (useBackBuffer && turnDirection != -2) {// displayImage:当前显示,backImage:下一页
					g = (Graphics2D) backImage.getGraphics();
					d = true;
				} else {
					// A new token makes any running animation or layer loop stop at its next
					// check, before drawing further frames over this one.
					animationToken = System.currentTimeMillis() + new Random().nextInt();
					g = (Graphics2D) displayImage.getGraphics();
					d = false;
				}
				Rectangle r = new Rectangle(0, 0, backImage.getWidth(), backImage.getHeight());
				Color c0 = g.getColor();
				g.setColor(Color.WHITE);
				g.fill(r);
				g.setColor(c0);

				g.scale(scaleX, scaleY);
				Document2.applyRenderingHints(g);
				if (document.getBackgroundImage() != null)
					g.drawImage(document.getBackgroundImage(), null, 0, 0);

				page0.paint(g, true);

				if (d && turnDirection != -2) {
					startAnimation(true);
				} else {
					repaint();
				}
			}
		}
	}

	private boolean animating = false;

	private void startAnimation(boolean t) {
		animating = t;
		// The token changes before the thread starts, so the thread captures the new value and
		// earlier threads see a mismatch and stop.
		animationToken = System.currentTimeMillis() + new Random().nextInt();
		new Thread(this).start();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Document2.applyRenderingHints(g2);

		Rectangle r = getVisibleRect();
		g2.setColor(Color.BLACK);
		g2.fill(r);

		// E.g. a 400x300 visible area and a 225x300 image put the image at x 87, y 0.
		g2.drawImage(displayImage, null, (r.width - displayImage.getWidth()) / 2, (r.height - displayImage.getHeight()) / 2);

		if (null != hoverCell) {
			ViewerBase.drawOutlined(g2, (Shape) hoverCell[1], new Point((r.width - displayImage.getWidth()) / 2, (r.height - displayImage.getHeight()) / 2), scaleX, scaleY);
		}
	}

	private static final int ONE_STEP = 1;

	/**
	 * Only one animation thread draws at a time, so a frame of an older one cannot replace the
	 * image that a newer one draws into.
	 */
	private final Object drawLock = new Object();

	public void run() {
		synchronized (drawLock) {
			if (animating) {
				animatePages();
			} else {
				renderSteps();
			}
		}
	}

	private void animatePages() {
		int steps = 24;
		int delay = 1000 / 24;
		long start, time = 0;

		PageAnimator pa = new PageAnimator(displayImage, backImage, steps, turnDirection);

		// Captured once; a later showPage or startAnimation replaces the field and ends the loop.
		long t = animationToken;
		Rectangle r = getVisibleRect();
		for (int currentStep = 0; currentStep < steps && t == animationToken; currentStep++) {
			start = System.currentTimeMillis();

			displayImage = pa.renderFrame(currentStep);

			scheduleRepaint(r);

			try {
				time = System.currentTimeMillis() - start;
				if (time < delay) {
					Thread.sleep(delay - time);
				} else {
					// A late frame skips one step per started delay of overrun: 125 ms against 41
					// gives ceil(84 / 41) = 3 extra steps. The cap at steps - 2 lets the loop's
					// increment still reach the last frame.
					currentStep += (int) Math.ceil((double) (time - delay) / delay);
					if (currentStep > steps - 2)
						currentStep = steps - 2;
				}
			} catch (InterruptedException e) {

			}
		}

	}

	private void scheduleRepaint(Rectangle r) {
		// The rectangle is handed over through dirtyRect, and the work is posted as a PageListener
		// to the event dispatch thread.
		dirtyRect = r;
		SwingUtilities.invokeLater(new PageListener(viewer));
	}

	protected Rectangle dirtyRect;

	/**
	 * Runs rounds of up to 24 sub-steps with no limit on rounds, ending when paintLayers returns
	 * true or the token changes. Late sub-steps are skipped as in animatePages, capped so that
	 * sub-step 23 is still painted.
	 */
	public void renderSteps() {
		int delay = 1000 / 24;
		long start, time = 0;

		long t = animationToken;
		int step = 0;
		// No scale is set on this Graphics; the layers were built with the scale in showPage.
		Graphics2D g = (Graphics2D) displayImage.getGraphics();
		Document2.applyRenderingHints(g);
		boolean b = false;
		Page page = document.getPage(currentPage);
		Rectangle r = getVisibleRect();
		while (t == animationToken) {
			for (int currentStep = 0; currentStep < 24 && t == animationToken; currentStep++) {
				start = System.currentTimeMillis();

				g.setColor(Color.WHITE);
				g.fillRect(0, 0, displayImage.getWidth(), displayImage.getHeight());
				b = page.paintLayers(g, step, currentStep);

				scheduleRepaint(r);
				if (b)
					break;
				time = System.currentTimeMillis() - start;
				if (time < delay) {
					try {
						Thread.sleep(delay - time);
					} catch (InterruptedException e) {

					}
				} else {
					currentStep += (int) Math.ceil((double) (time - delay) / delay);
					if (currentStep > 22)
						currentStep = 22;
				}
			}
			if (b)
				break;
			step++;
		}

		repaint();
	}

	public String getTitle() {
		return document.title;
	}

	public void skipPages(int n) {
		showPage(currentPage + n);
	}

	public void printDocument() {
		viewer.jpdViewer.print();
	}

	public void resetDocumentType() {
		viewer.jpdViewer.setType(0);
	}

	public void showPopup(Point p) {
		popupMenu.show(this, p.x, p.y);
	}

	public void firstPage() {
		showPage(0);
	}

	public void lastPage() {
		showPage(document.pageCount - 1);
	}

	/**
	 * 鼠标悬停时突出显示的链接区域
	 */
	private Object[] hoverCell;

	/**
	 * 更新悬停区域及超链接提示
	 */
	public void updateHover(Point p) {
		Object[] c = hitTestRegion(p);
		if (c != null) {
			// Compared by reference, so the repaint is skipped only when findLinkAt returns the
			// same array object for the same region.
			if (hoverCell != c) {
				hoverCell = c;
				repaint();
			}

			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			if (null != hoverCell) {
				hoverCell = null;
				repaint();
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// The tooltip text comes from a separate hit test, findHitAt, not from the link region.
		Object[] o = hitTestLink(p);
		if (o != null) {
			setToolTipText((String) o[0]);
		} else {
			setToolTipText(null);
		}
	}

	/**
	 * 根据坐标获取链接区域
	 */
	private Object[] hitTestRegion(Point p) {
		if (currentPage >= 0 && currentPage < document.pageCount) {
			Rectangle r = getVisibleRect();
			// Removes the centering offset and divides by the scale: offset 87 and scale 0.375 map
			// x 187 to (187 - 87) / 0.375 = 266.
			return document.getPage(currentPage).findLinkAt((int) ((double) (p.x - (r.width - displayImage.getWidth()) / 2) / scaleX), (int) ((double) (p.y - (r.height - displayImage.getHeight()) / 2) / scaleY));
		}
		return null;
	}

	/**
	 * 根据坐标获取提示信息
	 */
	private Object[] hitTestLink(Point p) {
		if (currentPage >= 0 && currentPage < document.pageCount) {
			Rectangle r = getVisibleRect();
			return document.getPage(currentPage).findHitAt((int) ((double) (p.x - (r.width - displayImage.getWidth()) / 2) / scaleX), (int) ((double) (p.y - (r.height - displayImage.getHeight()) / 2) / scaleY));
		}
		return null;
	}

	public void followLink(Point p) {
		Object[] c = hitTestRegion(p);
		if (null != c) {
			String dest = (String) c[0];
			// "#:" names an outline path. "#n,..." gives a 1-based page and needs a comma, so
			// "#3,0" shows index 2 while "#3" is ignored. Anything else goes to the viewer's go.
			if (dest.startsWith("#")) {
				if (dest.startsWith("#:")) {
					Destination ld = viewer.findOutlineByPath(dest.substring(2));
					if (null != ld) {
						showPage(ld.page);
					}
				} else {
					String[] s = dest.substring(1).split(",");
					if (s.length > 1) {
						try {
							showPage(Integer.parseInt(s[0]) - 1);
						} catch (Exception e) {

						}
					}
				}
			} else {
				viewer.jpdViewer.go(dest);
			}
		} else {
			nextPage();
		}
	}

	private boolean useBackBuffer = true;// 翻页动画开关

	public void setUseBackBuffer(boolean b) {
		if (useBackBuffer != b) {
			useBackBuffer = b;
			if (null != document) {
				showPage(currentPage);
			}
		}
	}

	public void setKeepAspect(boolean b) {
		if (b != keepAspect) {
			keepAspect = b;
			setBounds(getBounds());
		}
	}

	protected void handleKey(KeyEvent evt) {
		int k = evt.getKeyCode();
		if (k == KeyEvent.VK_LEFT || k == KeyEvent.VK_UP || k == KeyEvent.VK_PAGE_UP || k == KeyEvent.VK_BACK_SPACE) {
			previousPage();
		} else if (k == KeyEvent.VK_RIGHT || k == KeyEvent.VK_DOWN || k == KeyEvent.VK_PAGE_DOWN || k == KeyEvent.VK_ENTER) {
			nextPage();
		} else if (k == KeyEvent.VK_HOME) {
			firstPage();
		} else if (k == KeyEvent.VK_END) {
			lastPage();
		} else if (evt.isControlDown() && k == KeyEvent.VK_G) {
			promptPage();
		}
	}

	public void promptPage() {
		String r = JOptionPane.showInputDialog(this, new StringBuffer(String.valueOf(Resource.getString("jpd.ToPage"))).append("(1~").append(document.pageCount).append(")").toString(), String.valueOf(currentPage + 1));
		// Cancel returns null and leaves the page unchanged. Non-numeric input is ignored, and
		// out-of-range numbers clamp in showPage.
		if (r != null) {
			try {
				showPage(Integer.parseInt(r) - 1);
			} catch (Exception e) {

			}
		}
	}
}
