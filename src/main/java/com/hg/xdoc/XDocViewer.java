package com.hg.xdoc;

import com.beldarex.doc.DocPreparer;
import com.beldarex.doc.DragData;
import com.report.swing.ErrorLogger;
import com.report.swing.LabeledShape;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The read-only viewer of XDocViewApplet: the pages of a document one under another, as
 * DocPreparer lays them out and paints them. A click on a link opens it through the context of the
 * applet, the page that the applet is in.
 */
public class XDocViewer extends JComponent {
	private static final int GAP = 16;
	private Applet applet;
	private DragData doc;
	private DocPreparer preparer;
	/** the links of each page painted, by page */
	private HashMap links = new HashMap();
	private JComponent pages;

	public XDocViewer(Applet applet) {
		this.applet = applet;
		setLayout(new BorderLayout());
		pages = new JComponent() {
			protected void paintComponent(Graphics g) {
				paintPages((Graphics2D) g);
			}
		};
		pages.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				follow(e.getPoint());
			}
		});
		JScrollPane scroller = new JScrollPane(pages);
		scroller.getVerticalScrollBar().setUnitIncrement(GAP);
		add(scroller, BorderLayout.CENTER);
	}

	/**
	 * Lays the document out and shows its first page.
	 */
	public void open(XDoc xdoc) {
		doc = xdoc.getDoc();
		preparer = new DocPreparer(doc);
		links.clear();
		pages.setPreferredSize(new Dimension(getPageWidth() + 2 * GAP, getPageOrigin(getPageCount()).y));
		pages.revalidate();
		pages.repaint();
	}

	private int getPageCount() {
		return Math.max(1, doc.pageCount);
	}

	private int getPageWidth() {
		return doc.toPixels(doc.getPageSetup().getWidth());
	}

	private int getPageHeight() {
		return doc.toPixels(doc.getPageSetup().getHeight());
	}

	private Point getPageOrigin(int page) {
		return new Point(Math.max(GAP, (pages.getWidth() - getPageWidth()) / 2), GAP + page * (getPageHeight() + GAP));
	}

	private void paintPages(Graphics2D g) {
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, pages.getWidth(), pages.getHeight());
		if (preparer == null)
			return;
		Rectangle clip = g.getClipBounds();
		for (int i = 0; i < getPageCount(); i++) {
			Point p = getPageOrigin(i);
			if (clip != null && !clip.intersects(p.x, p.y, getPageWidth(), getPageHeight()))
				continue;
			g.setColor(Color.WHITE);
			g.fillRect(p.x, p.y, getPageWidth(), getPageHeight());
			Graphics2D page = (Graphics2D) g.create(p.x, p.y, getPageWidth(), getPageHeight());
			preparer.paintPage(page, i);
			page.dispose();
			links.put(Integer.valueOf(i), new ArrayList(preparer.links));
		}
	}

	/**
	 * Opens the link under the point, relative to the applet's page, in the browser.
	 */
	private void follow(Point point) {
		if (preparer == null || applet == null)
			return;
		int page = (point.y - GAP) / (getPageHeight() + GAP);
		ArrayList list = (ArrayList) links.get(Integer.valueOf(page));
		Point origin = getPageOrigin(page);
		for (int i = 0; list != null && i < list.size(); i++) {
			LabeledShape link = (LabeledShape) list.get(i);
			if (link.shape.contains(point.x - origin.x, point.y - origin.y)) {
				try {
					applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), link.href));
				} catch (Exception e) {
					ErrorLogger.showError(this, e);
				}
				return;
			}
		}
	}
}
