/*
 * Builds the reading panel around a PageView and routes its input events to PageListener. It fills
 * a popup menu and a toolbar whose items go to PageListener with small action codes, to
 * CommandHandler bound only to the JpdViewer, or to the viewer's shared open, save and print
 * actions. The page number field is shared with the page view, which writes the current page into
 * it 1-based, while reads from it subtract one. The animation and aspect check items mirror page
 * view settings.
 */
package com.hg.jpdviewer;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * 阅读面板
 */
public class DocumentPanel extends ViewerBase {

	/**
	 * 页视图组件
	 */
	public PageView pageView = new PageView(this);

	/**
	 * 输入页号的文本框
	 */
	private JTextField pageField;

	/**
	 * 显示总页数的提示
	 */
	private JLabel pageCountLabel;

	/**
	 * 是否启用翻页动画
	 */
	private JCheckBoxMenuItem animateItem;

	/**
	 * 是否保持页面纵横比
	 */
	private JCheckBoxMenuItem aspectItem;

	protected JMenuItem openItem;
	protected JMenuItem saveItem;
	protected JMenuItem printItem;
	protected JButton openButton;
	protected JButton saveButton;
	protected JButton printButton;

	/**
	 * Parses the field as a 1-based page and returns it 0-based, e.g. "5" gives {4, 0, 0}. Text
	 * that does not parse falls back to the superclass selection.
	 */
	public int[] getPageSelection() {
		try {
			return new int[] { Integer.parseInt(pageField.getText()) - 1, 0, 0 };
		} catch (Exception e) {

		}
		return super.getPageSelection();
	}

	public DocumentPanel(JpdViewer v, ArrayList al) {
		super(v, al);

		pageView.addMouseListener(new PageListener(this));
		pageView.addMouseWheelListener(new PageListener(this));
		pageView.addMouseMotionListener(new PageListener(this));
		pageView.addKeyListener(new PageListener(this));

		JPopupMenu m = new JPopupMenu();
		// The integer code picks PageListener's action. The toolbar below reuses codes 0, 1, 4 and
		// 5 for its previous, next, first and last buttons.
		m.add(new JMenuItem(Resource.getString("jpd.PrePage"))).addActionListener(new PageListener(this, 0));
		m.add(new JMenuItem(Resource.getString("jpd.NextPage"))).addActionListener(new PageListener(this, 1));
		m.add(new JMenuItem(Resource.getString("jpd.FirstPage"))).addActionListener(new PageListener(this, 4));
		m.add(new JMenuItem(Resource.getString("jpd.LastPage"))).addActionListener(new PageListener(this, 5));
		m.add(new JMenuItem(Resource.getString("jpd.ToPage"))).addActionListener(new PageListener(this, 6));
		m.addSeparator();
		// Built with the viewer only, which is enough because the view mode command calls only the
		// viewer.
		m.add(new JMenuItem(Resource.getString("jpd.DocumentView"))).addActionListener(new CommandHandler(jpdViewer, CommandHandler.CMD_VIEW_MODE));
		// showToolBarItem and showSidePanelItem must already exist from the superclass constructor before this
		// point.
		showToolBarItem.addActionListener(new CommandHandler(jpdViewer, CommandHandler.CMD_TOGGLE_BAR));
		m.add(showToolBarItem);
		showSidePanelItem.addActionListener(new CommandHandler(jpdViewer, CommandHandler.CMD_TOGGLE_NAV));
		m.add(showSidePanelItem);
		// Both check items start selected, matching PageView's own defaults for the back buffer
		// and the aspect ratio. Changing one default without the other leaves the menu out of step
		// with the view.
		animateItem = new JCheckBoxMenuItem(Resource.getString("jpd.EnableAnimate"), true);
		animateItem.addActionListener(new PageListener(this, 12));
		m.add(animateItem);
		aspectItem = new JCheckBoxMenuItem(Resource.getString("jpd.MaintainAspectRatio"), true);
		aspectItem.addActionListener(new PageListener(this, 13));
		m.add(aspectItem);
		m.addSeparator();
		// The open, save and print items and buttons share the viewer's action objects, and are
		// kept in fields so they stay reachable after construction.
		openItem = m.add(new JMenuItem(Resource.getString("jpd.Open")));
		openItem.addActionListener(jpdViewer.openAction);
		saveItem = m.add(new JMenuItem(Resource.getString("jpd.Save")));
		saveItem.addActionListener(jpdViewer.saveAction);
		printItem = m.add(new JMenuItem(Resource.getString("jpd.Print")));
		printItem.addActionListener(jpdViewer.printAction);
		m.addSeparator();
		m.add(new JMenuItem(Resource.getString("jpd.About"))).addActionListener(new CommandHandler(jpdViewer, CommandHandler.CMD_ABOUT));

		// The page view shows this menu on a right click, so it must be assigned before the panel
		// takes mouse input.
		pageView.popupMenu = m;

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
		printButton = new JButton(Resource.getIcon("print"));
		printButton.setToolTipText(Resource.getString("jpd.Print"));
		printButton.addActionListener(jpdViewer.printAction);
		toolBar.add(printButton);

		JButton b2 = new JButton(Resource.getIcon("doc"));
		b2.setToolTipText(Resource.getString("jpd.DocumentView"));
		b2.addActionListener(new CommandHandler(jpdViewer, CommandHandler.CMD_VIEW_MODE));
		toolBar.add(b2);
		addToolBarSeparator();
		JButton b3 = new JButton(Resource.getIcon("first"));
		b3.addActionListener(new PageListener(this, 4));
		toolBar.add(b3);
		JButton b = new JButton(Resource.getIcon("pre"));
		b.addActionListener(new PageListener(this, 0));
		toolBar.add(b);
		// Starts at "1" and is handed to the page view, whose showPage rewrites it on each page
		// change.
		pageField = new JTextField("1");
		pageView.pageField = pageField;
		pageField.addActionListener(new PageListener(this, 10));
		toolBar.add(pageField);
		pageCountLabel = new JLabel("/1");
		toolBar.add(pageCountLabel);
		b = new JButton(Resource.getIcon("next"));
		b.addActionListener(new PageListener(this, 1));
		toolBar.add(b);
		b = new JButton(Resource.getIcon("last"));
		b.addActionListener(new PageListener(this, 5));
		toolBar.add(b);
		addToolBarSeparator();
		b = new JButton(Resource.getIcon("about"));
		b.setToolTipText(Resource.getString("jpd.About"));
		b.addActionListener(new CommandHandler(jpdViewer, CommandHandler.CMD_ABOUT));
		toolBar.add(b);
	}

	public void setDocument(Document2 d) {
		// The superclass call must come first: the next line passes the inherited document field,
		// not the argument, to the page view.
		super.setDocument(d);
		pageView.setDocument(document);
		// The field is 10 pixels wide plus 10 per digit of the page count, so 250 pages give 40;
		// its height limit is kept.
		pageField.setMaximumSize(new Dimension(10 + String.valueOf(document.pageCount).length() * 10, (int) pageField.getMaximumSize().getHeight()));
		pageCountLabel.setText(new StringBuffer("/").append(document.pageCount).toString());
	}

	public JComponent getPageView() {
		return pageView;
	}

	public void printDocument() {
		jpdViewer.print();
	}

	public void resetDocumentType() {
		jpdViewer.setType(0);
	}

	public void navigateTo(int page, int type, int offset) {
		pageView.showPage(page);
	}

	public void goToTypedPage() {
		try {
			// Typed text is 1-based. Non-numeric text is ignored, and out-of-range numbers are
			// clamped by showPage.
			pageView.showPage(Integer.parseInt(pageField.getText()) - 1);
		} catch (Exception e) {

		}
	}
	/**
	 * Reads the check item after it has changed; setAnimate below instead sets the item and the
	 * view together.
	 */
	public void applyAnimationSetting() {
		pageView.setUseBackBuffer(animateItem.isSelected());
	}

	public void applyAspectSetting() {
		pageView.setKeepAspect(aspectItem.isSelected());
	}

	public void setAnimate(boolean a) {
		animateItem.setSelected(a);
		pageView.setUseBackBuffer(a);
	}

	public void setKeepAspect(boolean a) {
		aspectItem.setSelected(a);
		pageView.setKeepAspect(a);
	}

	public Point2D getZoomPoint() {
		// The page view's current scale factors, equal on both axes while the aspect ratio is
		// kept.
		return new Point2D.Double(pageView.scaleX, pageView.scaleY);
	}
}
