/*
 * A ViewerBase subclass that builds the main toolbar and the context menu around a PageView2 and
 * keeps the zoom in step across it. Most buttons and menu items get a CommandHandler built with
 * this panel and a command code. Open, save and print use the viewer's shared actions. Every zoom
 * change ends in setZoom, which writes the zoom text field, the slider and pageView.zoom together;
 * field-based entry points first parse the field and then call setZoom. setDocument must be called
 * before methods that read document, such as updateZoomForThumbs.
 */
package com.hg.jpdviewer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToolPanel extends ViewerBase implements ActionListener {

	public PageView2 pageView;
	private JTextField zoomField, pageField;
	private JLabel pageCountLabel;
	private JSlider zoomSlider;
	private JToggleButton thumbButton;
	private JButton percentButton, widthButton, pageFitButton, factButton;
	protected JMenuItem openMenuItem, saveMenuItem, printMenuItem;
	protected JButton openButton, saveButton, printButton, mergeButton;
	/**
	 * Toggled by each handleAltClick, which starts with the fit mode 2 branch and then alternates
	 * with 100 %.
	 */
	private boolean alternateZoom = true;
	/**
	 * Zoom text saved when thumbnail mode starts, and written back to the field when it ends.
	 */
	private String savedZoomText = "100";

	// current position of the page view, falls back to the base implementation on failure
	public int[] getPageSelection() {
		try {
			return pageView.getPosition();
		} catch (Exception _ex) {
		}
		return super.getPageSelection();
	}

	public ToolPanel(JpdViewer jpdviewer, ArrayList arraylist) {
		// toolBar, showToolBarItem, showSidePanelItem, jpdViewer and document are inherited from
		// ViewerBase.
		super(jpdviewer, arraylist);
		pageView = new PageView2(this);
		pageView.addMouseListener(new CommandHandler(this, 6));
		pageView.addMouseMotionListener(new CommandHandler(this, 6));
		pageView.addKeyListener(new CommandHandler(this, 0));
		toolBar = new JToolBar(Resource.getString("jpd.ToolBar"));
		toolBar.setRollover(true);
		openButton = new JButton(Resource.getIcon("open"));
		openButton.setToolTipText(Resource.getString("jpd.Open"));
		openButton.addActionListener(jpdViewer.openAction);
		toolBar.add(openButton);
		saveButton = new JButton(Resource.getIcon("save"));
		saveButton.setToolTipText(Resource.getString("jpd.Save"));
		saveButton.addActionListener(jpdViewer.saveAction);
		toolBar.add(saveButton);
		mergeButton = new JButton(Resource.getIcon("merge"));
		mergeButton.setToolTipText(Resource.getString("jpd.Merge"));
		mergeButton.addActionListener(new CommandHandler(this, 30));
		toolBar.add(mergeButton);
		printButton = new JButton(Resource.getIcon("print"));
		printButton.setToolTipText(Resource.getString("jpd.Print"));
		printButton.addActionListener(jpdViewer.printAction);
		toolBar.add(printButton);
		JButton jbutton = new JButton(Resource.getIcon("slide"));
		jbutton.setToolTipText(Resource.getString("jpd.SlideView"));
		jbutton.addActionListener(new CommandHandler(this, 12));
		toolBar.add(jbutton);
		addToolBarSeparator();
		zoomField = new JTextField("100");
		zoomField.addActionListener(new CommandHandler(this, 0));
		setFixedSize(zoomField, 40, 24);
		// Alignment 4 is SwingConstants.RIGHT, so the percentage is right-aligned next to the %
		// button.
		zoomField.setHorizontalAlignment(4);
		toolBar.add(zoomField);
		percentButton = new JButton("%");
		toolBar.add(percentButton);
		percentButton.addActionListener(this);
		zoomField.setMaximumSize(zoomField.getPreferredSize());
		// The slider covers 10 to 250 percent, starts at 100 and matches the field's initial text.
		zoomSlider = new JSlider();
		zoomSlider.setMaximum(250);
		zoomSlider.setMinimum(10);
		zoomSlider.setValue(100);
		zoomSlider.addChangeListener(new CommandHandler(this, 0));
		setFixedSize(zoomSlider, 120, 24);
		toolBar.add(zoomSlider);
		widthButton = new JButton(Resource.getIcon("width"));
		widthButton.setToolTipText(Resource.getString("jpd.AdaptToWidth"));
		widthButton.addActionListener(new CommandHandler(this, 26));
		toolBar.add(widthButton);
		pageFitButton = new JButton(Resource.getIcon("page"));
		pageFitButton.setToolTipText(Resource.getString("jpd.AdaptToPage"));
		pageFitButton.addActionListener(new CommandHandler(this, 27));
		toolBar.add(pageFitButton);
		factButton = new JButton(Resource.getIcon("fact"));
		factButton.setToolTipText(Resource.getString("jpd.FactSize"));
		factButton.addActionListener(new CommandHandler(this, 28));
		toolBar.add(factButton);
		addToolBarSeparator();
		JButton jbutton1 = new JButton(Resource.getIcon("first"));
		jbutton1.addActionListener(new CommandHandler(this, 19));
		toolBar.add(jbutton1);
		JButton jbutton2 = new JButton(Resource.getIcon("pre"));
		jbutton2.addActionListener(new CommandHandler(this, 17));
		toolBar.add(jbutton2);
		pageField = new JTextField("1");
		// The page view holds the same text field, so it can show the current page number in it.
		pageView.pageField = pageField;
		pageField.addActionListener(new CommandHandler(this, 21));
		toolBar.add(pageField);
		pageCountLabel = new JLabel("/1");
		toolBar.add(pageCountLabel);
		JButton jbutton3 = new JButton(Resource.getIcon("next"));
		jbutton3.addActionListener(new CommandHandler(this, 18));
		toolBar.add(jbutton3);
		JButton jbutton4 = new JButton(Resource.getIcon("last"));
		jbutton4.addActionListener(new CommandHandler(this, 20));
		toolBar.add(jbutton4);
		thumbButton = new JToggleButton(Resource.getIcon("thumb"));
		thumbButton.setName("thumb");
		thumbButton.setToolTipText(Resource.getString("jpd.Thumb"));
		thumbButton.addActionListener(new CommandHandler(this, 29));
		toolBar.add(thumbButton);
		addToolBarSeparator();
		JButton jbutton5 = new JButton(Resource.getIcon("about"));
		jbutton5.setToolTipText(Resource.getString("jpd.About"));
		jbutton5.addActionListener(new CommandHandler(this, 15));
		toolBar.add(jbutton5);
		JPopupMenu jpopupmenu = new JPopupMenu();
		JMenuItem jmenuitem = jpopupmenu.add(new JMenuItem(Resource.getString("jpd.SlideView")));
		jmenuitem.addActionListener(new CommandHandler(this, 12));
		showToolBarItem.addActionListener(new CommandHandler(this, 13));
		showToolBarItem.setSelected(true);
		jpopupmenu.add(showToolBarItem);
		showSidePanelItem.addActionListener(new CommandHandler(this, 14));
		showSidePanelItem.setSelected(true);
		jpopupmenu.add(showSidePanelItem);
		jpopupmenu.addSeparator();
		openMenuItem = jpopupmenu.add(new JMenuItem(Resource.getString("jpd.Open")));
		openMenuItem.addActionListener(jpdViewer.openAction);
		saveMenuItem = jpopupmenu.add(new JMenuItem(Resource.getString("jpd.Save")));
		saveMenuItem.addActionListener(jpdViewer.saveAction);
		printMenuItem = jpopupmenu.add(new JMenuItem(Resource.getString("jpd.Print")));
		printMenuItem.addActionListener(jpdViewer.printAction);
		jpopupmenu.addSeparator();
		JMenuItem jmenuitem1 = jpopupmenu.add(new JMenuItem(Resource.getString("jpd.About")));
		jmenuitem1.addActionListener(new CommandHandler(this, 15));
		// The popup is handed to the page view, which holds it for its own use; the same view
		// toggle items are used for the menu entries.
		pageView.popupMenu = jpopupmenu;
	}

	/**
	 * Setting the minimum, maximum and preferred size to the same value keeps the toolbar layout
	 * from stretching or shrinking the component.
	 */
	private void setFixedSize(JComponent jcomponent, int width, int height) {
		jcomponent.setSize(new Dimension(width, height));
		jcomponent.setMinimumSize(jcomponent.getSize());
		jcomponent.setMaximumSize(jcomponent.getSize());
		jcomponent.setPreferredSize(jcomponent.getSize());
	}

	public void setDocument(Document2 document2) {
		super.setDocument(document2);
		pageView.setDocument(document);
		// The page field gets 10 pixels per digit of the page count plus one spare, e.g. 120 pages
		// gives (3+1)*10 = 40 pixels, at the zoom field's current height.
		setFixedSize(pageField, (String.valueOf(document.pageCount).length() + 1) * 10, zoomField.getHeight());
		pageCountLabel.setText((new StringBuffer("/")).append(document.pageCount).toString());
	}

	public void printDocument() {
		jpdViewer.print();
	}


	// returns zoom factor of the page view
	public Point2D getZoomPoint() {
		return new Point2D.Double(pageView.zoom, pageView.zoom);
	}

	public int getZoomPercent() {
		// Truncates toward zero, e.g. a zoom of 1.257 gives 125.
		return (int) (pageView.zoom * 100);
	}

	// sets zoom factor of the page view
	public void setZoomPercent(int n) {
		zoomField.setText(String.valueOf(n));
		// Goes through the field so that parsing and syncing the slider and page view happen in
		// one place.
		applyZoomFromField();
	}

	public JComponent getPageView() {
		return pageView;
	}

	public JComponent getScrollPane() {
		return pageView.scrollPane;
	}

	/**
	 * The view's location in the viewport is zero or negative while scrolled. The new offset is
	 * clamped so it never goes above 0 and never passes the scroll bar maximum less the viewport
	 * size; the negated offset then becomes the scroll bar values. For example, location (-20,0)
	 * moved by (30,0) gives (10,0), which is clamped to (0,0), so the horizontal value becomes 0.
	 */
	public void scrollBy(int dx, int dy) {
		Point point = pageView.getLocation();
		point.translate(dx, dy);
		if (point.x > 0) {
			point.move(0, point.y);
		}
		if (point.y > 0) {
			point.move(point.x, 0);
		}
		// dx and dy are reused from here on to hold the scroll bar maximums.
		dx = pageView.scrollPane.getHorizontalScrollBar().getMaximum();
		dy = pageView.scrollPane.getVerticalScrollBar().getMaximum();
		Dimension dimension = pageView.scrollPane.getViewport().getSize();
		if (dimension.width - point.x > dx) {
			point.move(dimension.width - dx, point.y);
		}
		if (dimension.height - point.y > dy) {
			point.move(point.x, dimension.height - dy);
		}
		pageView.scrollPane.getVerticalScrollBar().setValue(-point.y);
		pageView.scrollPane.getHorizontalScrollBar().setValue(-point.x);
	}

	public void focusPageView() {
		pageView.scrollPane.requestFocus();
	}

	public void handleClick(Point point) {
		if (thumbButton.isSelected()) {
			// getPositionAt gives a zero-based page index, so 1 is added for goToPage. doClick
			// fires the thumbnail button's action listener as a real click would.
			int n = pageView.getPositionAt(point)[0] + 1;
			thumbButton.doClick();
			pageView.goToPage(n);
		} else {
			pageView.handleClick(point);
		}
	}

	public void handlePointerAction(Point point) {
		pageView.handlePointerAction(point);
	}

	public void navigateTo(int page, int x, int y) {
		pageView.navigateTo(new int[] {page, x, y});
	}

	public void applySliderZoom() {
		setZoom(zoomSlider.getValue());
	}

	/**
	 * The slider clamps to its own 10 to 250 range, but the field and the view get the value as
	 * given. Input 300 shows 250 on the slider and 300 in the field and sets zoom 3.0. The factor
	 * never drops below 0.1, so zoomOut from 15 shows 5 in the field but zooms to 0.1.
	 */
	private void setZoom(double d) {
		zoomSlider.setValue((int) d);
		zoomField.setText(String.valueOf((int) d));
		d /= 100;
		if (d < 0.1) {
			d = 0.1;
		}
		pageView.setZoom(d);
	}

	public void zoomOut() {
		setZoom(getZoomPercent() - 10);
	}

	public void zoomIn() {
		setZoom(getZoomPercent() + 10);
	}

	/**
	 * Mode 0 means a fixed 100 %. Any other mode lets the page view compute its fitted zoom, which
	 * is fed back through setZoom as a whole percentage.
	 */
	public void setFitMode(int n) {
		int n1 = 100;
		pageView.fitMode = n;
		if (n != 0) {
			pageView.applyFitMode();
			n1 = (int) (pageView.zoom * 100);
		}
		setZoom(n1);
	}

	public void applyZoomFromField() {
		int n = 100;
		try {
			// Text that is not an integer falls back to 100 %.
			n = Integer.parseInt(zoomField.getText());
		} catch (Exception exception) {
		}
		setZoom(n);
	}

	public void handleAltClick(Point point) {
		// The position is read before the zoom changes, because afterwards the same screen point
		// maps to a different place.
		int ai[] = pageView.getPositionAt(point);
		if (alternateZoom) {
			setFitMode(2);
		} else {
			setZoomPercent(100);
		}
		alternateZoom = !alternateZoom;
		pageView.goToPage(ai[0] + 1);
	}

	public void updateZoomForThumbs() {
		if (thumbButton.isSelected()) {
			savedZoomText = zoomField.getText();
			// Thumbnail zoom is 15000 divided by the document's page width; the earlier text is
			// restored when the button is released.
			zoomField.setText(String.valueOf(15000 / document.pageWidth));
		} else {
			zoomField.setText(savedZoomText);
		}
		applyZoomFromField();
	}

	/**
	 * Shows or hides the slider and the three fit buttons as a group, based on whether the slider
	 * is visible now.
	 */
	public void actionPerformed(ActionEvent actionevent) {
		boolean flag = !zoomSlider.isVisible();
		zoomSlider.setVisible(flag);
		widthButton.setVisible(flag);
		pageFitButton.setVisible(flag);
		factButton.setVisible(flag);
	}
}
