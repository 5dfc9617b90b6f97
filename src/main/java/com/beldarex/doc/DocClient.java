/*
 * A Swing client that browses documents on a server. A tree of DocNode entries sits on the left,
 * under an action toolbar, and the panel of the selected node fills the right side of a split
 * pane. Each tree selection change rebuilds the right panel through swapRightPanel. Every action
 * goes through one Connection: refreshLogin toggles login, and updateLoginState then shows or
 * hides the actions to match. getDocUrl keeps one DocSession for each joined list of names and
 * empties that cache on each new login. createFrame builds the top-level window and a separate
 * editor window for the server's documents.
 */
package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;
import com.alvotec.util.SysMgr;
import com.hg.doc.remote.DocSession;
import com.hg.doc.remote.LoginDialog;
import com.hg.doc.explorer.DocBrowser;
import com.hg.doc.explorer.DocNode;
import com.hg.doc.explorer.DocTree;
import com.hg.xdoc.Version;
import com.report.swing.ComponentRegistry;
import com.report.swing.CommandAction;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DocClient extends JComponent {

	public JToolBar toolBar;
	public JPanel rightPanel;
	private JSplitPane splitPane;
	public DocTree docTree;
	/**
	 * Only createFrame sets this, to its small argument; when it is true, exitClient logs out and
	 * ends the JVM.
	 */
	public boolean standalone = false;
	/**
	 * When this is set and reports isRemote, refreshLogin leaves the tree and the login display as
	 * they are.
	 */
	public Document2 remote;
	public Connection connection;
	/** the editor window that the server's documents are opened in */
	public Document2 editor;

	private LoginDialog loginDialog;
	private AbstractButton loginButton;
	private JToolBar actionBar;
	private JLabel statusLabel;
	/**
	 * Passed to loginDialog.refresh on the first login attempt, then cleared; forceRefresh and one
	 * case in refreshLogin clear it early.
	 */
	private boolean firstRun = true;

	/**
	 * Maps a comma-joined list of document names, such as "a,b", to the DocSession made for it.
	 */
	private Map viewCache = new HashMap();

	/**
	 * The selection is cleared and set again so that listeners fire even though the path is
	 * unchanged, which rebuilds the right panel.
	 */
	public void refreshSelection() {
		TreePath tp = docTree.getSelectionPath();
		docTree.clearSelection();
		docTree.setSelectionPath(tp);
	}

	/**
	 * With no selection this falls back to the root's first child, so the tree's root needs at
	 * least one child.
	 */
	public DocNode getSelectedNode() {
		DocNode node;
		if (docTree.getSelectionPath() != null)
			node = (DocNode) docTree.getSelectionPath().getLastPathComponent();
		else
			node = (DocNode) ((DefaultMutableTreeNode) docTree.getModel()
					.getRoot()).getChildAt(0);
		return node;
	}

	/**
	 * An empty path marks an entry that the delete action refuses to remove.
	 */
	public String getSelectedKey() {
		return ((DocBrowser) getSelectedNode().getUserObject()).path;
	}

	/**
	 * The node's children are reloaded, the tree is redrawn and the right panel rebuilt. An
	 * HgException is logged, not thrown.
	 */
	public void reloadNode() {
		try {
			getSelectedNode().reload();
			docTree.updateUI();
			swapRightPanel();
		} catch (HgException ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Selecting the parent also fires the tree listener, so the right panel switches to the
	 * parent's view.
	 */
	public void reloadParent() {
		try {
			DocNode parent = (DocNode) getSelectedNode().getParent();
			if (parent != null) {
				parent.reload();
				docTree.setSelectionPath(new TreePath(parent.getPath()));
				docTree.updateUI();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Options are saved in both modes. Only standalone mode logs out, ignoring any error, and
	 * exits; otherwise the component is just hidden.
	 */
	public void exitClient() {
		UserOptions.save();
		if (standalone) {
			try {
				if (connection.isLoggedIn())
					connection.logout();
			} catch (Exception ex) {
			}
			System.exit(0);
		} else
			this.setVisible(false);
	}

	public DocClient() {
		setLayout(new BorderLayout());
		connection = new Connection();
		loginDialog = new LoginDialog(this);
		loginButton = new JButton();
		loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshLogin(false);
			}
		});

		splitPane = new JSplitPane();
		splitPane.setDividerSize(6);
		splitPane.setDividerLocation(240);

		docTree = new DocTree(this);
		docTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				swapRightPanel();
			}
		});

		JPanel left = new JPanel();
		// The login button goes in first, at index 0, the one slot that updateLoginState never
		// hides.
		actionBar = new DocToolBar();
		actionBar.add(loginButton);
		actionBar.setRollover(true);
		actionBar.add(new CommandAction(LocaleSettings.getString("swing.Add"), Resource.getIcon("add")) {
			public void actionPerformed(ActionEvent e) {
				((DocBrowser)getSelectedNode().getUserObject()).createFolder();
				reloadNode();
				try {
					getSelectedNode().reload();
				} catch (HgException e1) {
					ErrorLogger.log(e1);
				}
			}
		});
		CommandAction deleteAction;
		actionBar.add(deleteAction = new CommandAction(LocaleSettings.getString("swing.Delete"), Resource.getIcon("delete")) {
			public void actionPerformed(ActionEvent e) {
				// An empty path is never deleted; otherwise the user must confirm first.
				if (((DocBrowser)getSelectedNode().getUserObject()).path.length() > 0 && ErrorLogger.confirm())
					((DocBrowser)getSelectedNode().getUserObject()).removeCurrentFolder();
			}
		});
		actionBar.add(new CommandAction(LocaleSettings.getString("swing.Refresh"), Resource.getIcon("refresh")) {
			public void actionPerformed(ActionEvent e) {
				reloadNode();
			}
		});

		actionBar.add(new CommandAction(LocaleSettings.getString("doc.ServerInfo"),
									Resource.getIcon("server&about"), this) {
			public void actionPerformed(ActionEvent e) {
				showServerInfo();
			}
		});

		// The Delete key on the tree runs the same action as the toolbar's delete button.
		docTree.getActionMap().put("delete",deleteAction);
		docTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"delete");

		left.setLayout(new BorderLayout());
		left.add(actionBar, BorderLayout.NORTH);
		left.add(new JScrollPane(docTree), BorderLayout.CENTER);

		JToolBar statusToolBar = new JToolBar();
		statusToolBar.setFloatable(false);
		statusLabel = new JLabel();
		statusToolBar.setBorder(ComponentRegistry.getPanelBorder());
		statusLabel.setPreferredSize(new Dimension(0, ComponentRegistry.defaultHeight()));
		statusToolBar.add(statusLabel);
		left.add(statusToolBar, BorderLayout.SOUTH);
		// A zero minimum size lets the divider move fully to either edge.
		left.setMinimumSize(new Dimension(0, 0));

		splitPane.add(left, JSplitPane.LEFT);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		rightPanel = new JPanel();
		rightPanel.setBorder(BorderFactory.createEmptyBorder());
		splitPane.add(rightPanel, JSplitPane.RIGHT);
		rightPanel.setMinimumSize(new Dimension(0, 0));

		add(splitPane, BorderLayout.CENTER);
		// This must run after all actions are on actionBar, since it shows or hides them by index.
		updateLoginState();
	}

	private void updateLoginState() {
		boolean loggedIn = connection.isLoggedIn();
		if (loggedIn) {
			loginButton.setIcon(Resource.getIcon("privilege&delete"));
			loginButton.setToolTipText(LocaleSettings.getString("doc.CancelLogin"));
			Map mapInfo = connection.getUserInfo();
			// The status shows the user's "mail" entry after a space, or just " " when that entry
			// is missing.
			statusLabel.setText(new StringBuffer(" ").append(MapUtil.getString(mapInfo, "mail", "")).toString());
		} else {
			loginButton.setIcon(Resource.getIcon("privilege"));
			loginButton.setToolTipText(LocaleSettings.getString("doc.Login"));
			statusLabel.setText(" ");
		}
		// the login button stays; all other actions show only when logged in
		int cnt = actionBar.getComponentCount();
		for (int i = 1; i < cnt; i++)
			actionBar.getComponent(i).setVisible(loggedIn);
	}

	public void showLoginDialog() {
		// The key field is emptied before each display.
		loginDialog.setItemValue("key", "");
		loginDialog.setVisible(true);
	}

    /**
     * A single call logs out when logged in, and otherwise runs the login dialog.
     */
    private void refreshLogin(boolean auto) {
		if (connection.isLoggedIn()) {
			try {
				connection.logout();
			} catch (Exception ex) {
			}
		} else {
			// If the call came from the button, in server mode, with no serverKey property, an
			// empty key field and no remote document, firstRun is cleared, so the dialog gets
			// refresh(false) even on its first use.
			if (!auto && (DocUtils.isServerMode() && SysMgr.getProperty(
					"serverKey", null) == null && loginDialog.getItemValue(
					"key").length() == 0)
				&& (remote == null || !remote.isRemote()))
				firstRun = false;
			loginDialog.refresh(firstRun);
			firstRun = false;
			// A successful login empties the session cache, so getDocUrl builds new sessions under
			// the new login.
			if (connection.isLoggedIn())
				try {
					viewCache.clear();
				} catch (Exception ex2) {
					ErrorLogger.log(ex2);
				}
		}

		// After the login changes, the first row is selected, reloaded and expanded, unless a
		// remote document is set.
		if (remote == null || !remote.isRemote()) {
			updateLoginState();
			docTree.setSelectionRow(0);
			reloadNode();
			docTree.expandRow(0);
		}
    }

	/**
	 * ensureLoggedIn may open the login first; if the user is still not logged in, nothing is
	 * shown.
	 */
	public void showServerInfo() {
		if (ensureLoggedIn() != null)
			try {
				JTextArea area = new JTextArea(connection.getServerInfo());
				area.setEditable(false);
				JOptionPane.showMessageDialog(this, new JScrollPane(area),
											  LocaleSettings.getString("doc.ServerInfo"),
											  JOptionPane.INFORMATION_MESSAGE,
											  Resource.getIcon("logo"));
			} catch (Exception e1) {
				ErrorLogger.log(this, e1);
			}
	}

	public static void launch() {
		createFrame(false);
	}

	/**
	 * When small is true the frame gets the client icon and the client runs standalone. Closing
	 * the frame only calls exitClient, which decides whether to exit or hide.
	 */
	public static void createFrame(boolean small) {
		JFrame frame = new JFrame();
		if (small)
			ComponentRegistry.setIcon(frame,
										   Resource.getIcon("xdoc").getImage());
		frame.setTitle("XDOC Client10.7.8");
		frame.setDefaultCloseOperation(frame.DO_NOTHING_ON_CLOSE);
		final DocClient client = new DocClient();
		client.editor = client.createEditor();
		frame.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				client.exitClient();
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowActivated(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {
			}
		});
		frame.getContentPane().add(client);
		frame.setBounds(0, 0, 800, 600);
		frame.setVisible(true);
		// The frame gets bounds of 800 by 600 and is shown, then maximized.
		frame.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
		client.standalone = small;
	}

	/**
	 * The editor window of the server's documents: the editor reads and saves their "./" paths
	 * on the server. The window shows when a document is opened in it; closing it, after asking
	 * to save what changed, closes the documents and hides it.
	 */
	private Document2 createEditor() {
		final JFrame win = new JFrame("XDOC " + Version.VERSION);
		// Opening a document also shows the editor window and brings it to the front.
		final Document2 doc = new Document2() {
			public void open(String path, String xml) {
				super.open(path, xml);
				win.setVisible(true);
				win.toFront();
			}
		};
		doc.frame = win;
		doc.server = connection;
		win.setIconImage(Resource.getIcon("xdoc").getImage());
		win.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		win.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (doc.confirmClose()) {
					// The count is read once, so closeDocument runs once for each open document.
					for (int i = doc.getDocCount() - 1; i >= 0; i--)
						doc.closeDocument(false);
					win.setVisible(false);
				}
			}
		});
		win.getContentPane().add(doc);
		win.setBounds(0, 0, 1024, 768);
		doc.setStandalone(true);
		return doc;
	}

	public static void main(String[] args) throws Exception {
		// The saved look-and-feel choice, "cross" by default, is set as a property before
		// SysMgr.init runs, and the frame is then built on the event thread.
		SysMgr.setProperty("userLookAndFeel", UserOptions.get("lookAndFeel", "cross"));
		SysMgr.init();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createFrame(true);
			}
		});
	}

	/**
	 * Adding a new right component can move the divider, so its position is saved first and
	 * restored afterwards. If the node's panel fails, an empty panel is shown instead.
	 */
	private void swapRightPanel() {
		int pos = splitPane.getDividerLocation();
		Component component;
		try {
			component = getSelectedNode().getPanel();
		} catch (HgException ex) {
			component = new JPanel();
		}
		splitPane.add(component, JSplitPane.RIGHT);
		splitPane.setDividerLocation(pos);
	}

	/**
	 * Any previous left toolbar is removed first. Hiding and then showing the bar makes Swing
	 * revalidate and repaint it in its new place.
	 */
	public void setLeftToolBar(JToolBar bar) {
		bar.setOrientation(JToolBar.VERTICAL);
		if (toolBar != null)
			remove(toolBar);
		toolBar = bar;
		add(toolBar, BorderLayout.WEST);
		toolBar.setVisible(false);
		toolBar.setVisible(true);
	}

	public void loadStream(InputStream in, String folder) throws Exception {
		connection.load(in, folder);
	}

	/**
	 * The login button is clicked in code, which runs refreshLogin(false) at once. The connection
	 * is returned only if the user is then logged in, otherwise null.
	 */
	public Connection ensureLoggedIn() {
		if (!connection.isLoggedIn())
			loginButton.doClick();
		return connection.isLoggedIn() ? connection : null;
	}

	/**
	 * For {"a","b"} the key is "a,b", and a cached session is reused, keeping the template it was
	 * made with. A ready location ":x" yields "x" and "y" yields "./y". The result is null if the
	 * user is not logged in or the session is not ready.
	 */
	public String getDocUrl(String[] docNames, String template) {
		String url = null;
		if (ensureLoggedIn() != null) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < docNames.length; i++) {
				if (i > 0)
					buf.append(",");
				buf.append(docNames[i]);
			}
			DocSession session;
			if (viewCache.containsKey(buf.toString()))
				session = (DocSession)viewCache.get(buf.toString());
			else {
				session = new DocSession(this, remote, template);
				viewCache.put(buf.toString(), session);
			}
			session.refresh();
			if (session.ready)
				if (session.location.startsWith(":"))
					url = session.location.substring(1);
				else
					url = new StringBuffer("./").append(session.location).
							toString();
		}
		return url;
	}

	/**
	 * A login starts only when the user is not logged in already; when logged in, this does
	 * nothing.
	 */
	public void refreshIfLoggedIn(boolean auto) {
		if (!connection.isLoggedIn())
			refreshLogin(auto);
	}

	public void refreshAll() {
		refreshIfLoggedIn(false);
	}

	public void forceRefresh() {
		// With firstRun cleared, the dialog always gets refresh(false) here.
		firstRun = false;
		// when logged in, the first call logs out and the second logs in again
		if (connection.isLoggedIn())
			refreshLogin(false);
		refreshLogin(false);
	}
}
