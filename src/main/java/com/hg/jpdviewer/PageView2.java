package com.hg.jpdviewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The document view: all pages of a document one below the other, or side by side in rows when
 * they are small enough, in its own scroll pane, at a zoom. fitMode 1 fits thumbnails to the
 * width (the navigation pane), 2 fits the width, 3 the whole page, 0 leaves the zoom as set. Form
 * items are live components on the pages, except in thumbnailMode, where they are only drawn.
 * Positions are {page (0-based), x, y} in page units.
 */
public class PageView2 extends JComponent {
	private static final int GAP = 10;
	public ToolPanel owner;
	public Document2 document;
	public int fitMode = 0;
	public boolean thumbnailMode = false;
	public double zoom = 1;
	public JTextField pageField;
	public JPopupMenu popupMenu;
	public JScrollPane scrollPane;
	private int columns = 1;
	private Object[] hoverCell;
	private int hoverPage;
	private int shownPage;
	private JLabel errorLabel = new JLabel();

	public PageView2(ToolPanel owner) {
		this.owner = owner;
		setLayout(null);
		setFocusable(true);
		errorLabel.setOpaque(true);
		errorLabel.setBackground(new Color(255, 255, 225));
		errorLabel.setForeground(Color.RED);
		errorLabel.setBorder(javax.swing.BorderFactory.createLineBorder(Color.RED));
		scrollPane = new JScrollPane(this);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		scrollPane.getViewport().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (document != null) {
					showPage(getPosition()[0]);
				}
			}
		});
		scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				if (thumbnailMode && fitMode != 0) {
					applyFitMode();
				} else {
					layoutPages(null);
				}
			}
		});
	}

	public void setDocument(Document2 d) {
		document = d;
		hoverCell = null;
		removeAll();
		add(errorLabel);
		errorLabel.setVisible(false);
		layoutPages(new int[3]);
	}

	/**
	 * Sets the zoom for the fit mode from the size of the scroll pane, when it has one.
	 */
	public void applyFitMode() {
		Dimension v = scrollPane.getViewport().getExtentSize();
		if (document == null || v.width <= 0 || fitMode == 0) {
			return;
		}
		int w = v.width - 2 * GAP;
		if (fitMode == 3) {
			setZoom(Math.min((double) w / document.pageWidth, (double) (v.height - 2 * GAP) / document.pageHeight));
		} else {
			setZoom((double) (w - (fitMode == 2 ? scrollPane.getVerticalScrollBar().getPreferredSize().width : 0)) / document.pageWidth);
		}
	}

	/**
	 * The page at the top of the view stays there.
	 */
	public void setZoom(double z) {
		if (z > 0) {
			int[] pos = document == null ? null : getPosition();
			zoom = z;
			layoutPages(pos);
		}
	}

	private int pw() {
		return (int) (document.pageWidth * zoom);
	}

	private int ph() {
		return (int) (document.pageHeight * zoom);
	}

	/**
	 * Sizes the view for the zoom and the width of the scroll pane, places the form items, and
	 * goes to pos when it is given.
	 */
	private void layoutPages(int[] pos) {
		if (document == null) {
			return;
		}
		int vw = scrollPane.getViewport().getExtentSize().width;
		columns = Math.max(1, Math.min(document.pageCount, (vw - GAP) / (pw() + GAP)));
		int rows = (document.pageCount + columns - 1) / columns;
		setPreferredSize(new Dimension(columns * (pw() + GAP) + GAP, rows * (ph() + GAP) + GAP));
		setSize(Math.max(vw, getPreferredSize().width), getPreferredSize().height);
		if (!thumbnailMode && document.hasForm) {
			for (int i = 0; i < document.pageCount; i++) {
				ArrayList items = document.getItems(i, true);
				Rectangle r = getPageRect(i);
				for (int j = 0; j < items.size(); j++) {
					((Item) items.get(j)).setLocation(this, r.x, r.y, zoom);
				}
			}
		}
		revalidate();
		if (pos != null) {
			navigateTo(pos);
		}
		repaint();
	}

	private Rectangle getPageRect(int i) {
		int left = Math.max(0, (getWidth() - getPreferredSize().width) / 2);
		return new Rectangle(left + GAP + i % columns * (pw() + GAP), GAP + i / columns * (ph() + GAP), pw(), ph());
	}

	/**
	 * The position at the top left of the view, below the gap that navigateTo leaves above a
	 * page.
	 */
	public int[] getPosition() {
		Rectangle r = getVisibleRect();
		return getPositionAt(new Point(r.x + GAP, r.y + GAP));
	}

	/**
	 * The position at a point of this component: the page of the cell under it, and the point in
	 * page units.
	 */
	public int[] getPositionAt(Point p) {
		int col = Math.max(0, Math.min(columns - 1, (p.x - getPageRect(0).x + GAP / 2) / (pw() + GAP)));
		int row = Math.max(0, (p.y + GAP / 2) / (ph() + GAP));
		int page = Math.min(document.pageCount - 1, row * columns + col);
		Rectangle r = getPageRect(page);
		return new int[] {page, (int) ((p.x - r.x) / zoom), (int) ((p.y - r.y) / zoom)};
	}

	/**
	 * Scrolls the point of pos to the top left of the view, as far as the view goes.
	 */
	public void navigateTo(int[] pos) {
		if (document == null) {
			return;
		}
		int page = Math.max(0, Math.min(document.pageCount - 1, pos[0]));
		Rectangle r = getPageRect(page);
		JViewport vp = scrollPane.getViewport();
		Dimension e = vp.getExtentSize();
		int x = getWidth() <= e.width ? 0 : r.x + (int) (pos[1] * zoom) - GAP;
		int y = r.y + (int) (pos[2] * zoom) - GAP;
		vp.setViewPosition(new Point(Math.max(0, Math.min(x, getWidth() - e.width)), Math.max(0, Math.min(y, getHeight() - e.height))));
		showPage(page);
	}

	/**
	 * The page that Previous and Next step from, as the page field shows it: the page gone to
	 * last, even where the view stops short of its top, or else the page at the top of the view.
	 */
	private void showPage(int page) {
		shownPage = page;
		if (pageField != null) {
			pageField.setText(String.valueOf(page + 1));
		}
	}

	/**
	 * n is 1-based.
	 */
	public void goToPage(int n) {
		navigateTo(new int[] {n - 1, 0, 0});
	}

	public void firstPage() {
		goToPage(1);
	}

	public void previousPage() {
		goToPage(shownPage);
	}

	public void nextPage() {
		goToPage(shownPage + 2);
	}

	public void lastPage() {
		goToPage(document.pageCount);
	}

	/**
	 * Goes to the page typed into the page field; other text is ignored.
	 */
	public void goToTypedPage() {
		try {
			goToPage(Integer.parseInt(pageField.getText().trim()));
		} catch (NumberFormatException e) {
		}
	}

	private Object[] linkAt(Point p, boolean tip) {
		if (document == null) {
			return null;
		}
		int[] pos = getPositionAt(p);
		Page page = document.getPage(pos[0]);
		return tip ? page.findHitAt(pos[1], pos[2]) : page.findLinkAt(pos[1], pos[2]);
	}

	/**
	 * Follows the link under the point, through the viewer's go.
	 */
	public void handleClick(Point p) {
		requestFocus();
		Object[] c = linkAt(p, false);
		if (c != null && owner != null) {
			owner.jpdViewer.go((String) c[0]);
		}
	}

	/**
	 * The link under the pointer is outlined and gets the hand cursor; a tooltip region shows its
	 * text.
	 */
	public void handlePointerAction(Point p) {
		Object[] c = linkAt(p, false);
		if (c != hoverCell) {
			hoverCell = c;
			hoverPage = c == null ? 0 : getPositionAt(p)[0];
			repaint();
		}
		setCursor(Cursor.getPredefinedCursor(c != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		Object[] t = linkAt(p, true);
		setToolTipText(t != null ? (String) t[0] : null);
	}

	/**
	 * Page Up/Down and Home/End turn pages, the arrows scroll, Ctrl+G goes to the page field.
	 */
	public void handleKey(KeyEvent e) {
		int k = e.getKeyCode();
		JViewport vp = scrollPane.getViewport();
		Point p = vp.getViewPosition();
		if (k == KeyEvent.VK_PAGE_DOWN) {
			nextPage();
		} else if (k == KeyEvent.VK_PAGE_UP) {
			previousPage();
		} else if (k == KeyEvent.VK_HOME) {
			firstPage();
		} else if (k == KeyEvent.VK_END) {
			lastPage();
		} else if (e.isControlDown() && k == KeyEvent.VK_G && pageField != null) {
			pageField.requestFocus();
			pageField.selectAll();
		} else if (k == KeyEvent.VK_DOWN || k == KeyEvent.VK_UP || k == KeyEvent.VK_LEFT || k == KeyEvent.VK_RIGHT) {
			int d = k == KeyEvent.VK_DOWN || k == KeyEvent.VK_RIGHT ? 20 : -20;
			if (k == KeyEvent.VK_DOWN || k == KeyEvent.VK_UP) {
				p.y = Math.max(0, Math.min(p.y + d, getHeight() - vp.getExtentSize().height));
			} else {
				p.x = Math.max(0, Math.min(p.x + d, getWidth() - vp.getExtentSize().width));
			}
			vp.setViewPosition(p);
		} else {
			return;
		}
		e.consume();
	}

	public void showPopup(Point p) {
		if (popupMenu != null) {
			popupMenu.show(this, p.x, p.y);
		}
	}

	/**
	 * Shows a form item's validation message just below it; null takes it away.
	 */
	public void showError(String error, JComponent c) {
		errorLabel.setVisible(error != null);
		if (error != null) {
			errorLabel.setText(error);
			errorLabel.setBounds(c.getX(), c.getY() + c.getHeight(), errorLabel.getPreferredSize().width + 4, errorLabel.getPreferredSize().height);
			setComponentZOrder(errorLabel, 0);
		}
	}

	protected void paintComponent(Graphics g) {
		Rectangle clip = g.getClipBounds();
		g.setColor(Color.GRAY);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		if (document == null) {
			return;
		}
		for (int i = 0; i < document.pageCount; i++) {
			Rectangle r = getPageRect(i);
			if (!clip.intersects(r.x, r.y, r.width + 3, r.height + 3)) {
				continue;
			}
			g.setColor(Color.DARK_GRAY);
			g.fillRect(r.x + 3, r.y + 3, r.width, r.height);
			g.setColor(Color.WHITE);
			g.fillRect(r.x, r.y, r.width, r.height);
			Graphics2D pg = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
			pg.scale(zoom, zoom);
			Document.applyRenderingHints(pg);
			if (document.getBackgroundImage() != null) {
				pg.drawImage(document.getBackgroundImage(), 0, 0, null);
			}
			pg.setColor(Color.BLACK);
			document.getPage(i).paint(pg, thumbnailMode);
			pg.dispose();
			if (hoverCell != null && hoverPage == i) {
				ViewerBase.drawOutlined((Graphics2D) g, (Shape) hoverCell[1], r.getLocation(), zoom, zoom);
			}
		}
	}
}
