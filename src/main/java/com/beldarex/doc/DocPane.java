package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.HgLogger;
import com.alvotec.util.XmlUtil;
import com.hg.doc.DocumentView;
import com.report.swing.ErrorLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.dom4j.DocumentException;

/**
 * The page canvas of one document in the editor. It shows the pages one under another as
 * DocPreparer lays them out and paints them, on the paper that DocRuler draws; in the web view the
 * pages run on as one sheet. The floating figures lie over the pages as FieldInstances, to be
 * selected, moved and resized. Every change of the document goes through changed(), which keeps
 * the state before it for undo. Ctrl and the mouse wheel zoom.
 */
public class DocPane extends DocumentView implements Scrollable {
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
		commitFields();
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
		commitFields();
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
		// what a table wrote to its element (its cells) is a change of the document, for undo
		commitFields();
		if (!laying && !TransferUtil.toXml(document, false).equals(currentXml))
			changed();
		else
			layoutPages(selectedIndex());
	}

	private int selectedIndex() {
		return selected == null ? -1 : document.figures.indexOf(selected.model);
	}

	private void layoutPages(int selectedIndex) {
		commitFields();
		// a field that holds others (a table) stays, with its state and its focus, unless the zoom
		// changed or its element went
		HashMap kept = new HashMap();
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			if (c instanceof FieldInstance && ((FieldInstance) c).isContainer() && zoom == laidZoom
					&& document.figures.contains(((FieldInstance) c).model))
				kept.put(((FieldInstance) c).model, c);
			else
				remove(i);
		}
		laidZoom = zoom;
		laying = true;
		placed.clear();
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
		for (int i = 0; i < document.figures.size(); i++) {
			if (document.figures.get(i) instanceof Figure) {
				FieldInstance field = kept.containsKey(document.figures.get(i)) ? (FieldInstance) kept.get(document.figures.get(i))
						: FieldInstance.create(editor, document.figures.get(i));
				placed.put(field, document.figures.get(i));
				if (field.getParent() != this)
					add(field);
				setComponentZOrder(field, placed.size() - 1);
				if (i == selectedIndex)
					select(field);
			}
		}
		setPreferredSize(new Dimension(getPageWidth() + 2 * GAP, getPageOrigin(pageCount).y + (isWebView() ? GAP : 0)));
		revalidate();
		doLayout();
		laying = false;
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
		editor.selected(field);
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
			// while the canvas paints, the document's scale is its zoom, as the table editor sets it
			// too; else it is 1, as exports take it (paintChildren)
			document.scale = zoom;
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
	 * Keeps a change that the data panel made to the document as changed() keeps one: when its
	 * parameters, row sets, connections or data source differ from the state last kept.
	 */
	public void syncChanges() {
		if (!dataOf(TransferUtil.toXml(document, false)).equals(dataOf(currentXml)))
			changed();
	}

	/** The data design in the xdoc text: its param, rowset, conn and xdata elements. */
	private static String dataOf(String xml) {
		StringBuffer sb = new StringBuffer();
		try {
			for (Iterator it = XmlUtil.parseText(xml).getRootElement().elementIterator(); it.hasNext();) {
				org.dom4j.Element el = (org.dom4j.Element) it.next();
				if (DATA_TAGS.contains(el.getName()))
					sb.append(el.asXML());
			}
		} catch (DocumentException e) {
			HgLogger.error(e);
		}
		return sb.toString();
	}

	private static final List DATA_TAGS = Arrays.asList(new String[] { "param", "rowset", "conn", "xdata" });

	/**
	 * Inserts what nodes of the data panel (DesignTree) or of the XML data tree give, at the point,
	 * one under the other: their figures (the markup of TransferUtil.toTransferData), or a ${...}
	 * value as a text box. False when the transfer holds neither.
	 */
	boolean importNodes(Transferable t, Point point) throws Exception {
		ArrayList figures = new ArrayList();
		if (t.isDataFlavorSupported(TransferFlavors.PATH_LIST_FLAVOR)) {
			String[] nodes = (String[]) t.getTransferData(TransferFlavors.PATH_LIST_FLAVOR);
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i] == null)
					continue;
				DragData doc = TransferUtil.parse(nodes[i]);
				for (int j = 0; j < doc.blocks.size(); j++)
					for (int k = 0; k < ((Element2) doc.blocks.get(j)).children.size(); k++)
						if (((Element2) doc.blocks.get(j)).children.get(k) instanceof Figure)
							figures.add(((Element2) doc.blocks.get(j)).children.get(k));
				figures.addAll(doc.figures);
			}
		} else if (t.isDataFlavorSupported(TransferFlavors.PATH_FLAVOR))
			figures.add(TransferFlavors.createFigure(editor, 0, (String) t.getTransferData(TransferFlavors.PATH_FLAVOR), ""));
		for (int i = 0; i < figures.size(); i++) {
			insertAt((Figure) figures.get(i), point);
			if (point != null)
				point = new Point(point.x, point.y + scaled(((Figure) figures.get(i)).height));
		}
		return figures.size() > 0;
	}

	// pasting, dropping and snapshots (editor-panels)

	/** the content of this tab as the editor hands it on (Document2.getCurrent) */
	ContentModel content;

	{
		new java.awt.dnd.DropTarget(this, new java.awt.dnd.DropTargetAdapter() {
			public void drop(java.awt.dnd.DropTargetDropEvent e) {
				e.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
				e.dropComplete(importData(e.getTransferable(), e.getLocation()));
			}
		});
	}

	/**
	 * The field over the element, or null.
	 */
	public FieldInstance fieldOf(Element2 element) {
		for (int i = 0; i < getComponentCount(); i++)
			if (getComponent(i) instanceof FieldInstance && ((FieldInstance) getComponent(i)).model == element)
				return (FieldInstance) getComponent(i);
		return null;
	}

	/**
	 * The first page as it is painted, at 100%.
	 */
	public BufferedImage snapshot() {
		BufferedImage image = new BufferedImage(getPageSetup().getWidth(), getPageSetup().getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		ImageUtil.setRenderingHints(g);
		if (preparer != null)
			preparer.paintPage(g, 0);
		g.dispose();
		return image;
	}

	/**
	 * Inserts what the clipboard holds: an image as an image element, a list of files as the
	 * documents or images they are, an xdoc text as its content, other text as a text box.
	 */
	public void paste() {
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
		if (t != null)
			importData(t, null);
	}

	/**
	 * Inserts the transferred image, files or text at the point on the canvas (the top left of the
	 * first page when null); false when it holds none of them.
	 */
	boolean importData(Transferable t, Point point) {
		try {
			if (importNodes(t, point))
				return true;
			if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				ImageElement image = new ImageElement(document);
				BufferedImage img = ImageUtil.toBuffered((java.awt.Image) t.getTransferData(DataFlavor.imageFlavor));
				image.src = ImageUtil.toBase64(img);
				image.width = img.getWidth();
				image.height = img.getHeight();
				insertAt(image, point);
			} else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				java.util.List files = (java.util.List) t.getTransferData(DataFlavor.javaFileListFlavor);
				for (int i = 0; i < files.size(); i++)
					new DocumentLoadTask(this, this, ((java.io.File) files.get(i)).getPath(), point).launch();
			} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String text = (String) t.getTransferData(DataFlavor.stringFlavor);
				if (text.trim().startsWith("<"))
					displayDocument(TransferUtil.parse(text), point);
				else if (new java.io.File(text.trim()).isFile() || text.trim().matches("[a-z]+://\\S+"))
					new DocumentLoadTask(this, this, text.trim(), point).launch();
				else {
					Figure box = new Figure(document);
					box.width = 240;
					box.sizeMode = "autoheight";
					Figure.setText(box, text);
					insertAt(box, point);
				}
			} else
				return false;
			return true;
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
			return false;
		}
	}

	/**
	 * Shows a document read for this canvas (DocumentLoadTask) at the point: an image as an image
	 * element, else its figures and paragraphs as one box; nothing for null.
	 */
	public void displayDocument(DragData doc, Point point) {
		if (doc == null)
			return;
		Figure box = new Figure(document);
		box.strokeColor = null;
		box.sizeMode = "autosize";
		box.children.addAll(doc.blocks);
		box.children.addAll(doc.figures);
		box.setContext(document);
		box.relayout();
		insertAt(box.children.size() == 1 && box.children.get(0) instanceof ImageElement ? (Figure) box.children.get(0)
				: box, point);
	}

	private void insertAt(Figure fig, Point point) {
		fig.setContext(document);
		if (point != null) {
			Point body = getBodyOrigin(0);
			fig.x = unscaled(point.x - body.x);
			fig.y = unscaled(point.y - body.y);
		}
		document.figures.add(fig);
		changed();
		select(fieldOf(fig));
	}

	// the canvas as the view that holds the fields (com.hg.doc.DocumentView, for the table
	// editor, TableField) (table)

	/** the figure each field was made for; the zoom the fields were made at; true while they are placed */
	private HashMap placed = new HashMap();
	private double laidZoom = 1;
	private boolean laying;

	/**
	 * A field that holds others (a table) writes what it shows to its element; an element that it
	 * took in place of its own (an imported table) takes the old one's place in the document.
	 */
	private void commitFields() {
		// fields laid out at another zoom wrote their elements before it changed (setZoom)
		for (int i = 0; i < getComponentCount() && zoom == laidZoom; i++) {
			if (!(getComponent(i) instanceof FieldInstance) || !((FieldInstance) getComponent(i)).isContainer())
				continue;
			FieldInstance field = (FieldInstance) getComponent(i);
			Figure old = (Figure) placed.get(field);
			Figure fig = (Figure) field.updateModel();
			// a table's size follows its rows and columns
			if (fig instanceof ElementBuilder)
				((ElementBuilder) fig).prepare();
			int index = document.figures.indexOf(old);
			if (old != null && fig != old && index >= 0) {
				fig.x = old.x;
				fig.y = old.y;
				document.figures.set(index, fig);
				placed.put(field, fig);
			}
		}
	}

	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		document.scale = 1;
	}

	public void activate(FieldInstance field) {
		if (field != selected)
			select(field);
	}

	/** The selected element goes. */
	public void clearContent() {
		editor.deleteSelection();
	}

	protected void clearSelectedContent() {
		editor.deleteSelection();
	}

	/** A field changed its size: the document changed. */
	public void relayout() {
		if (!laying)
			changed();
	}
}
