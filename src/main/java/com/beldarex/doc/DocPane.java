package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.HgLogger;
import com.report.swing.ErrorLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The page canvas of one document in the editor. It shows the pages one under another as
 * DocPreparer lays them out and paints them, on the paper that DocRuler draws; in the web view the
 * pages run on as one sheet. The floating figures lie over the pages as FieldInstances, to be
 * selected, moved and resized. Every change of the document goes through changed(), which keeps
 * the state before it for undo. Ctrl and the mouse wheel zoom.
 */
public class DocPane extends JComponent implements Scrollable {
	/** the grey space around and between the pages */
	public static final int GAP = 16;

	private Document2 editor;
	private DragData document;
	private DocPreparer preparer;
	private int pageCount = 1;
	private double zoom = 1;
	/** the document as xdoc XML before each change, the last change on top */
	private LinkedList undoStack = new LinkedList();
	/** the document as xdoc XML now */
	private String currentXml;
	/** the depth of undoStack when the document was last saved, or -1 when that state is gone */
	private int savedDepth;
	private FieldInstance selected;
	/** the number of an untitled document in the editor's tab */
	int untitled;

	public DocPane(Document2 editor, DragData document) {
		this.editor = editor;
		setLayout(null);
		setBackground(Color.GRAY);
		setOpaque(true);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				select(null);
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.isControlDown())
					setZoom(zoom * (e.getWheelRotation() < 0 ? 1.25 : 0.8));
				else {
					Component scroller = SwingUtilities.getAncestorOfClass(JScrollPane.class, DocPane.this);
					if (scroller != null)
						scroller.dispatchEvent(SwingUtilities.convertMouseEvent(DocPane.this, e, scroller));
				}
			}
		};
		addMouseListener(mouse);
		addMouseWheelListener(mouse);
		setDocument(document);
	}

	public DragData getDocument() {
		return document;
	}

	/**
	 * Shows another document here, with nothing to undo and nothing to save.
	 */
	public void setDocument(DragData document) {
		this.document = document;
		undoStack.clear();
		currentXml = TransferUtil.toXml(document, false);
		savedDepth = 0;
		layoutPages();
	}

	public PageSetup getPageSetup() {
		return document.getPageSetup();
	}

	/**
	 * Gives the document this page setup (which may be the document's own, changed in place).
	 */
	public void apply(PageSetup setup) {
		if (setup != document.getPageSetup())
			document.getPageSetup().copyFrom(setup);
		changed();
	}

	/**
	 * To be called after each change of the document: the state before it goes on the undo stack,
	 * and the pages are laid out again.
	 */
	public void changed() {
		if (undoStack.size() < savedDepth)
			savedDepth = -1;
		undoStack.addLast(currentXml);
		currentXml = TransferUtil.toXml(document, false);
		layoutPages();
		editor.updateTitles();
	}

	/**
	 * Takes the document back to its state before the last change; nothing when there is none.
	 */
	public void undo() {
		if (undoStack.isEmpty())
			return;
		String xml = (String) undoStack.removeLast();
		int selectedIndex = selectedIndex();
		try {
			DragData doc = TransferUtil.parse(xml);
			doc.fileName = document.fileName;
			document = doc;
			currentXml = xml;
		} catch (HgException e) {
			ErrorLogger.showError(this, e);
		}
		layoutPages(selectedIndex);
		editor.updateTitles();
	}

	public boolean canUndo() {
		return !undoStack.isEmpty();
	}

	/**
	 * True when the document differs from the one last saved (or read).
	 */
	public boolean isModified() {
		return undoStack.size() != savedDepth;
	}

	/**
	 * Marks the document as it is now as saved.
	 */
	public void setSaved() {
		savedDepth = undoStack.size();
		editor.updateTitles();
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = Math.max(0.1, Math.min(8, zoom));
		layoutPages();
	}

	public boolean isWebView() {
		return "web".equals(document.getView());
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getPageWidth() {
		return (int) Math.round(getPageSetup().getWidth() * zoom);
	}

	public int getPageHeight() {
		return (int) Math.round(getPageSetup().getHeight() * zoom);
	}

	/**
	 * The top left corner of the page (from 0) on this canvas: the pages stand centred one under
	 * another, with a gap between them except in the web view.
	 */
	public Point getPageOrigin(int page) {
		int x = Math.max(GAP, (getWidth() - getPageWidth()) / 2);
		return new Point(x, GAP + page * (getPageHeight() + (isWebView() ? 0 : GAP)));
	}

	/**
	 * Lays the document out into pages again, and puts a FieldInstance over each floating figure;
	 * the figure that was selected stays selected.
	 */
	public void layoutPages() {
		layoutPages(selectedIndex());
	}

	private int selectedIndex() {
		return selected == null ? -1 : document.figures.indexOf(selected.model);
	}

	private void layoutPages(int selectedIndex) {
		selected = null;
		try {
			preparer = new DocPreparer(document);
			document.renderer = preparer;
			pageCount = Math.max(1, document.pageCount);
		} catch (RuntimeException e) {
			preparer = null;
			pageCount = 1;
			HgLogger.error(e);
		}
		removeAll();
		for (int i = 0; i < document.figures.size(); i++) {
			if (document.figures.get(i) instanceof Figure) {
				FieldInstance field = new FieldInstance(editor, (Figure) document.figures.get(i));
				add(field);
				if (i == selectedIndex)
					select(field);
			}
		}
		setPreferredSize(new Dimension(getPageWidth() + 2 * GAP, getPageOrigin(pageCount).y + (isWebView() ? GAP : 0)));
		revalidate();
		doLayout();
		repaint();
	}

	/**
	 * Places each field over its figure.
	 */
	public void doLayout() {
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof FieldInstance) {
				Figure figure = (Figure) ((FieldInstance) getComponent(i)).model;
				Point body = getBodyOrigin(pageOf(figure.y));
				getComponent(i).setBounds(body.x + scaled(figure.x) - FieldInstance.HANDLE / 2,
						body.y + scaled(figure.y - pageOf(figure.y) * getPageSetup().getPrintableHeight()) - FieldInstance.HANDLE / 2,
						scaled(figure.width) + FieldInstance.HANDLE, scaled(figure.height) + FieldInstance.HANDLE);
			}
		}
	}

	/**
	 * The page that a floating figure at y of the body stands on: the body runs on from page to
	 * page, one printable height a page (as DocPreparer lays it out), except in an auto-height body.
	 */
	private int pageOf(int y) {
		boolean autoHeight = document.body != null && "autoheight".equals(document.body.sizeMode);
		return autoHeight || y < 0 ? 0 : Math.min(y / getPageSetup().getPrintableHeight(), pageCount - 1);
	}

	/**
	 * The top left corner of the body (inside the margins) of the page on this canvas.
	 */
	private Point getBodyOrigin(int page) {
		Point origin = getPageOrigin(page);
		return new Point(origin.x + scaled(getPageSetup().getLeftMargin()), origin.y + scaled(getPageSetup().getTopMargin()));
	}

	private int scaled(int size) {
		return (int) Math.round(size * zoom);
	}

	private int unscaled(int size) {
		return (int) Math.round(size / zoom);
	}

	/**
	 * Writes the place of a field that was moved or resized on the canvas to its figure, on the
	 * page that the field's top now stands on.
	 */
	void commitBounds(FieldInstance field) {
		Figure figure = (Figure) field.model;
		Rectangle r = field.getBounds();
		r.grow(-FieldInstance.HANDLE / 2, -FieldInstance.HANDLE / 2);
		int page = 0;
		while (page < pageCount - 1 && r.y >= getPageOrigin(page + 1).y)
			page++;
		Point body = getBodyOrigin(page);
		figure.x = unscaled(r.x - body.x);
		figure.y = unscaled(r.y - body.y) + page * getPageSetup().getPrintableHeight();
		figure.width = unscaled(r.width);
		figure.height = unscaled(r.height);
		changed();
	}

	public FieldInstance getSelected() {
		return selected;
	}

	/**
	 * Selects the field, or nothing for null.
	 */
	public void select(FieldInstance field) {
		if (selected != null)
			selected.setSelected(false);
		selected = field;
		if (field != null)
			field.setSelected(true);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		DocRuler ruler = new DocRuler(editor, getPageSetup());
		Rectangle clip = g2.getClipBounds();
		if (isWebView()) {
			Point origin = getPageOrigin(0);
			g2.setColor(Color.WHITE);
			g2.fillRect(origin.x, origin.y, getPageWidth(), getPageHeight() * pageCount);
		}
		for (int i = 0; i < pageCount; i++) {
			Point p = getPageOrigin(i);
			if (clip != null && !clip.intersects(p.x, p.y, getPageWidth() + GAP, getPageHeight() + GAP))
				continue;
			if (!isWebView())
				ruler.paintPage(g2, p.x, p.y);
			paintContent(g2, p, i);
			if (!isWebView())
				ruler.paintFrame(g2, p.x, p.y);
			ruler.paintGrid(g2, p.x, p.y);
		}
		g2.dispose();
	}

	private void paintContent(Graphics2D g, Point origin, int page) {
		if (preparer == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create(origin.x, origin.y, getPageWidth(), getPageHeight());
		try {
			g2.scale(zoom, zoom);
			preparer.paintPage(g2, page);
		} catch (RuntimeException e) {
			HgLogger.error(e);
		} finally {
			g2.dispose();
		}
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
		return GAP;
	}

	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
	}

	/**
	 * The canvas fills a viewport larger than itself, so the pages stay centred on grey.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
	}

	public boolean getScrollableTracksViewportHeight() {
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}

	// the data design (editor-data)

	/**
	 * Keeps a change that was made to the document elsewhere (the data panel) as changed() keeps
	 * one: when its xdoc differs from the state last kept.
	 */
	public void syncChanges() {
		if (!TransferUtil.toXml(document, false).equals(currentXml))
			changed();
	}
}
