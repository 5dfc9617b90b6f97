/*
 * A tabbed side panel for the document currently shown. It holds four tabs in a fixed order: a
 * bookmark tree with search, a thumbnail PageView2, a searchable list of text entries, and an info
 * page above a DrawPanel. showDocument fills every tab from one Document2. Tree, list and
 * thumbnail selections all end in navigateTo, which passes page, x and y to JpdViewer.navTo. The
 * text list is filled lazily by stateChanged the first time the Text tab is opened after a
 * document is loaded. When more than one document is supplied, a combo box lets the user switch
 * between them through JpdViewer.showDocument.
 */
package com.hg.jpdviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class SidePanel extends JComponent implements ChangeListener {

	private JTree tree;
	protected PageView2 pageView;
	private JEditorPane infoPane;
	private JComboBox docChooser;
	private JList textList;
	private JTextField textSearchField;
	private JTextField bookmarkSearchField;
	private JpdViewer viewer;
	private JTabbedPane tabs;
	private DrawPanel drawPanel;

	public Document2 getCurrentDocument() {
		return pageView.document;
	}

	/**
	 * Expanding rows inside a loop that rereads getRowCount also reaches the rows that each
	 * expansion adds, so the whole outline ends up open.
	 */
	public void showDocument(Document2 document2) {
		tree.setModel(new BookmarkTreeModel(document2.outlines, document2.title));
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		pageView.setDocument(document2);
		pageView.applyFitMode();
		StringBuffer stringbuffer = new StringBuffer("<html>");
		stringbuffer.append("<center><h1>").append(escapeHtml(document2.title)).append("</h1>");
		stringbuffer.append(escapeHtml(document2.author)).append("<br>");
		stringbuffer.append(escapeHtml(document2.subject)).append("<br>");
		// The title, author, subject and comment are escaped before they go into the HTML, so
		// markup characters in the metadata show as text.
		stringbuffer.append(DateFormat.getDateTimeInstance().format(document2.date)).append("</center><hr>");
		stringbuffer.append("<span style=\"color:gray\">").append(escapeHtml(document2.comment)).append("</span>");
		stringbuffer.append("</html>");
		infoPane.setText(stringbuffer.toString());
		// The document's drawing is shown without enabling drawing; a document with no drawing
		// collapses the panel to zero size with no border.
		drawPanel.image = document2.drawing;
		drawPanel.setPreferredSize(document2.drawing != null ? new Dimension(150, 150) : new Dimension(0, 0));
		drawPanel.setBorder(document2.drawing != null ? BorderFactory.createEtchedBorder() : BorderFactory.createEmptyBorder());
		// Clearing the list makes stateChanged load the new document's text entries the next time
		// the Text tab is selected.
		textList.setListData(new Object[0]);
		// A tree with only one visible row has no bookmarks below the root, so the Page tab (index
		// 1) is opened instead of the bookmark tab.
		tabs.setSelectedIndex(tree.getRowCount() == 1 ? 1 : 0);
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b. A null
	 * argument becomes the text "null" through String.valueOf.
	 */
	private static String escapeHtml(Object obj) {
		String s = String.valueOf(obj);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public SidePanel(ArrayList arraylist, JpdViewer jpdviewer) {
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0, 0));
		viewer = jpdviewer;
		tabs = new JTabbedPane();
		// A tab layout policy of 1 is JTabbedPane.SCROLL_TAB_LAYOUT, which keeps the tabs on one
		// scrolling row.
		tabs.setTabLayoutPolicy(1);
		tree = new JTree();
		tree.addTreeSelectionListener(new SidePanelListener(this, 0));
		tree.addMouseListener(new SidePanelListener(this, 1));
		JPanel jpanel = new JPanel(new BorderLayout());
		jpanel.add(new JScrollPane(tree), "Center");
		JToolBar jtoolbar = new JToolBar(Resource.getString("jpd.Search"));
		jtoolbar.setLayout(new BorderLayout());
		jtoolbar.setRollover(true);
		bookmarkSearchField = new JTextField();
		// The text field and its button get listeners with the same code, so pressing Enter and
		// clicking the button start the same search.
		bookmarkSearchField.addActionListener(new SidePanelListener(this, 5));
		JButton jbutton = new JButton(Resource.getIcon("query"));
		jbutton.addActionListener(new SidePanelListener(this, 5));
		jtoolbar.add(bookmarkSearchField, "Center");
		jtoolbar.add(jbutton, "East");
		jpanel.add(jtoolbar, "North");
		tabs.addTab(Resource.getString("jpd.Bookmark"), jpanel);
		// The tabs are added in the order Bookmark 0, Page 1, Text 2, Info 3; showDocument and
		// stateChanged depend on indexes 1 and 2.
		pageView = new PageView2(null);
		pageView.fitMode = 1;
		pageView.thumbnailMode = true;
		pageView.addMouseListener(new SidePanelListener(this, 2));
		tabs.addTab(Resource.getString("jpd.Page"), pageView.scrollPane);
		textList = new JList();
		JPanel jpanel1 = new JPanel(new BorderLayout());
		JToolBar jtoolbar1 = new JToolBar(Resource.getString("jpd.Search"));
		jtoolbar1.setLayout(new BorderLayout());
		jtoolbar1.setRollover(true);
		textSearchField = new JTextField();
		textSearchField.addActionListener(new SidePanelListener(this, 4));
		JButton jbutton1 = new JButton(Resource.getIcon("query"));
		jbutton1.addActionListener(new SidePanelListener(this, 4));
		jtoolbar1.add(textSearchField, "Center");
		jtoolbar1.add(jbutton1, "East");
		jpanel1.add(jtoolbar1, "North");
		jpanel1.add(new JScrollPane(textList), "Center");
		textList.addListSelectionListener(new SidePanelListener(this, 0));
		tabs.addTab(Resource.getString("jpd.Text"), jpanel1);
		infoPane = new JEditorPane();
		infoPane.setContentType("text/html");
		infoPane.setEditable(false);
		JPanel jpanel2 = new JPanel(new BorderLayout());
		jpanel2.add(new JScrollPane(infoPane), "Center");
		drawPanel = new DrawPanel();
		jpanel2.add(drawPanel, "North");
		tabs.addTab(Resource.getString("jpd.Info"), jpanel2);
		add(tabs, "Center");
		docChooser = new JComboBox();
		for (int i = 0; i < arraylist.size(); i++) {
			docChooser.addItem(arraylist.get(i));
		}
		// The chooser and its listener are added only when there is more than one document to
		// choose from.
		if (docChooser.getItemCount() > 1) {
			add(docChooser, "North");
			docChooser.addActionListener(new SidePanelListener(this, 3));
		}
		tabs.addChangeListener(this);
	}

	public void onDocumentSelected() {
		viewer.showDocument((Document2) docChooser.getSelectedItem());
	}

	/**
	 * The case-insensitive substring search starts just after the current selection and wraps
	 * around. With 10 entries and entry 5 selected, entries 6 to 9 are checked first, then 0 to 5.
	 * When nothing is selected, one pass from 0 covers every entry, so flag1 skips the second
	 * pass. An empty query does nothing. Every list element must be a SearchEntry.
	 */
	public void searchText() {
		boolean flag = false;
		String s = textSearchField.getText().trim().toLowerCase();
		ListModel listmodel = textList.getModel();
		if (s.length() > 0) {
			int i = 0;
			if (textList.getSelectedIndex() >= 0) {
				i = textList.getSelectedIndex() + 1;
			}
			boolean flag1 = i == 0;
			for (; i < listmodel.getSize(); i++) {
				if (((SearchEntry) listmodel.getElementAt(i)).text.toLowerCase().indexOf(s) >= 0) {
					textList.setSelectedIndex(i);
					flag = true;
					break;
				}
			}
			if (!flag && !flag1) {
				for (i = 0; i <= textList.getSelectedIndex(); i++) {
					if (((SearchEntry) listmodel.getElementAt(i)).text.toLowerCase().indexOf(s) >= 0) {
						textList.setSelectedIndex(i);
						flag = true;
						break;
					}
				}
			}
			if (!flag) {
				JOptionPane.showMessageDialog(this, Resource.getString("jpd.NotFound"));
				return;
			}
			textList.ensureIndexIsVisible(i);
			return;
		}
	}

	/**
	 * Uses the same wrap-around order as searchText, over the tree's visible rows. Each visited
	 * row is expanded, so rows nested under it join the row count and are searched in the same
	 * pass. Rows are matched against the toString of the node's user object.
	 */
	public void searchBookmarks() {
		boolean flag = false;
		String s = bookmarkSearchField.getText().trim().toLowerCase();
		if (s.length() > 0) {
			boolean flag1 = false;
			int i = 0;
			if (tree.getSelectionRows() != null && tree.getSelectionRows().length > 0) {
				i = tree.getSelectionRows()[0] + 1;
			}
			flag1 = i == 0;
			for (; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
				if (((BookmarkNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject().toString().toLowerCase()
					.indexOf(s) >= 0) {
					tree.setSelectionRow(i);
					tree.scrollRowToVisible(i);
					flag = true;
					break;
				}
			}
			if (!flag && !flag1) {
				for (i = 0; i <= tree.getSelectionRows()[0]; i++) {
					tree.expandRow(i);
					if (((BookmarkNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject().toString().toLowerCase()
						.indexOf(s) >= 0) {
						tree.setSelectionRow(i);
						tree.scrollRowToVisible(i);
						flag = true;
						break;
					}
				}
			}
			if (!flag) {
				JOptionPane.showMessageDialog(this, Resource.getString("jpd.NotFound"));
				return;
			}
		}
	}

	/**
	 * Each path element is looked for in rows after the previous match, and the rows are expanded
	 * along the way so that children appear. The search stops once the last element matches. If
	 * only a prefix matches, the row of the last matching element is selected. For {"A","B"}, the
	 * first row named A is found, then the next row named B after it. An empty array changes
	 * nothing.
	 */
	public void selectBookmarkPath(String as[]) {
		if (as.length > 0) {
			int i = 0;
			int j = -1;
			for (int k = 0; k < tree.getRowCount(); k++) {
				tree.expandRow(k);
				if (((BookmarkNode) tree.getPathForRow(k).getLastPathComponent()).getUserObject().toString().equals(as[i])) {
					j = k;
					if (i + 1 >= as.length) {
						break;
					}
					i++;
				}
			}

			if (j >= 0) {
				tree.setSelectionRow(j);
				tree.scrollRowToVisible(j);
			}
			return;
		}
	}

	public void navigateToPoint(Point point) {
		// getPositionAt returns {page, x, y} for the point clicked in the thumbnail view.
		int ai[] = pageView.getPositionAt(point);
		navigateTo(ai[0], ai[1], ai[2]);
	}

	private void navigateTo(int page, int x, int y) {
		viewer.navTo(page, x, y);
	}

	protected void onTreeSelectionChanged() {
		TreePath treepath = tree.getSelectionPath();
		if (treepath != null) {
			Object obj = ((BookmarkNode) treepath.getLastPathComponent()).getUserObject();
			if (obj instanceof BookmarkEntry) {
				Destination destination = ((BookmarkEntry) obj).destination;
				navigateTo(destination.page, destination.x, destination.y);
			} else {
				// A node whose user object is not a BookmarkEntry, such as the root holding the
				// title, jumps to page 0 at 0,0.
				navigateTo(0, 0, 0);
			}
		}
	}

	public void onTextSelected() {
		SearchEntry searchentry = (SearchEntry) textList.getSelectedValue();
		if (searchentry != null) {
			navigateTo(searchentry.page, searchentry.x, searchentry.y);
		}
	}

	public void stateChanged(ChangeEvent changeevent) {
		// Loads the text entries only when the Text tab (index 2) is selected and the list is
		// still empty, so each document's text is fetched at most once until showDocument clears
		// the list.
		if (tabs.getSelectedIndex() == 2 && textList.getModel().getSize() == 0) {
			textList.setListData(pageView.document.getTextEntries().toArray());
		}
	}
}
