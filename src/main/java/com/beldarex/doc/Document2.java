package com.beldarex.doc;

import com.alvotec.util.FileUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.JsonParser;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.SysMgr;
import com.hg.swing.xml.XmlPanel;
import com.hg.doc.DocumentView;
import com.hg.doc.TableField;
import com.hg.xdoc.Version;
import com.report.swing.BackgroundTask;
import com.report.swing.CommandAction;
import com.report.swing.ComponentRegistry;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import java.util.LinkedList;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The document editor: a toolbar of commands over tabs of documents, each shown on its page canvas
 * (DocPane). It opens, creates, saves, prints, mails and closes documents, sets their pages up,
 * and undoes their changes. XDocBuilder and XDocEditor wrap it for a host program; launch starts
 * it as the program.
 */
public class Document2 extends JComponent {
	/** the view types of a document */
	public static final String[] VIEW_TYPES = { "text", "table", "page", "web" };
	/** how many files the recent-files menu keeps */
	public static final int MAX_RECENT = 10;

	/** the window the editor is in, when it has its own */
	public JFrame frame;
	public String user = "";
	public DocToolBar toolbar;
	private DraggableTabbedPane tabs;
	private ArrayList recentFiles = new ArrayList();
	private int untitled;
	private boolean standalone, gridVisible, relative;
	/** the commands that open or close documents, which an embedded editor hides */
	private ArrayList fileCommands = new ArrayList();
	private AbstractButton recentButton, preferencesButton, fullButton;

	public Document2() {
		setLayout(new BorderLayout());
		toolbar = new DocToolBar();
		createCommands();
		add(toolbar, BorderLayout.NORTH);
		tabs = new DraggableTabbedPane();
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateTitles();
			}
		});
		add(tabs, BorderLayout.CENTER);
		createEditingPanels();
		createDataPanels();
		String recent = UserOptions.get("recentFiles");
		if (recent.length() > 0)
			recentFiles.addAll(Arrays.asList(recent.split("\n")));
		setLafVisible(false);
		setFullVisible(false);
	}

	/**
	 * The editor as the program: its own window, maximized, with the file of the first argument
	 * (a path or URL) open, or a blank document. Closing the window asks to save what changed,
	 * then ends the program.
	 */
	public static void launch(final String[] args) {
		SysMgr.init();
		SysMgr.setProperty("userLookAndFeel", UserOptions.get("lookAndFeel", "cross"));
		SysMgr.initLookAndFeel();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JFrame win = new JFrame("XDOC " + Version.VERSION);
				win.setIconImage(Resource.getIcon("xdoc").getImage());
				win.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				final Document2 doc = new Document2();
				doc.frame = win;
				win.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						if (doc.confirmClose()) {
							win.dispose();
							System.exit(0);
						}
					}
				});
				ComponentRegistry.register(win);
				win.getContentPane().add(doc);
				win.setBounds(0, 0, 1024, 768);
				win.setVisible(true);
				doc.setStandalone(true);
				doc.setLafVisible(true);
				doc.setFullVisible(true);
				win.setExtendedState(Frame.MAXIMIZED_BOTH);
				if (args.length > 0)
					doc.open(args[0], "");
				else
					doc.newBlank();
				doc.reloadConnections();
			}
		});
	}

	private void createCommands() {
		addCommand(new DocEditor$19(this, LocaleSettings.getString("doc.New"), Resource.getIcon("new"), this), true);
		addCommand(new DocEditor$20(this, LocaleSettings.getString("doc.NewOfType"), Resource.getIcon("new&add"), this), true);
		addCommand(new CommandAction(LocaleSettings.getString("swing.Open"), Resource.getIcon("open"), this) {
			public void actionPerformed(ActionEvent e) {
				showOpen(false);
			}
		}, true);
		addCommand(new CommandAction(LocaleSettings.getString("doc.OpenUrl"), Resource.getIcon("open&link"), this) {
			public void actionPerformed(ActionEvent e) {
				showOpen(true);
			}
		}, true);
		recentButton = addCommand(new DocEditor$22(this, LocaleSettings.getString("doc.Recent"), Resource.getIcon("recent"), this), true);
		addCommand(new DocEditor$17(this, LocaleSettings.getString("doc.Save"), Resource.getIcon("save"), this), false);
		addCommand(new CommandAction(LocaleSettings.getString("doc.SaveAs"), Resource.getIcon("save&add"), this) {
			public void actionPerformed(ActionEvent e) {
				saveDocument(true);
			}
		}, false);
		addCommand(new DocEditor$23(this, LocaleSettings.getString("doc.Close"), Resource.getIcon("close"), this), true);
		toolbar.addSeparator();
		addCommand(new DocEditor$16(this, LocaleSettings.getString("doc.Print"), Resource.getIcon("print"), this), false);
		addCommand(new DocEditor$26(this, LocaleSettings.getString("swing.PageSetup"), Resource.getIcon("setup"), this), false);
		toolbar.add(new PageSetupMenu(this));
		addCommand(new DocEditor$25(this, LocaleSettings.getString("doc.SendMail"), Resource.getIcon("mail"), this), false);
		addCommand(new CommandAction(LocaleSettings.getString("doc.Publish"), Resource.getIcon("server&add"), this) {
			public void actionPerformed(ActionEvent e) {
				publish();
			}
		}, false);
		addCommand(new CommandAction(LocaleSettings.getString("doc.Attach"), Resource.getIcon("open&add"), this) {
			public void actionPerformed(ActionEvent e) {
				showAttach(false);
			}
		}, false);
		addCommand(new CommandAction(LocaleSettings.getString("doc.Embed"), Resource.getIcon("xdoc&add"), this) {
			public void actionPerformed(ActionEvent e) {
				showAttach(true);
			}
		}, false);
		toolbar.addSeparator();
		Action undo = new DocEditor$24(this, LocaleSettings.getString("doc.Undo"), Resource.getIcon("undo"), this);
		addCommand(undo, false);
		final JToggleButton grid = new JToggleButton(Resource.getIcon("grid"));
		grid.setToolTipText(LocaleSettings.getString("doc.Grid"));
		grid.setFocusable(false);
		grid.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gridVisible = grid.isSelected();
				repaint();
			}
		});
		toolbar.add(grid);
		addCommand(new DocEditor$18(this, LocaleSettings.getString("doc.Properties"), Resource.getIcon("edit"), this), false);
		toolbar.addSeparator();
		preferencesButton = addCommand(new DocEditor$21(this, LocaleSettings.getString("doc.Preferences"), Resource.getIcon("setup&edit"), this), false);
		fullButton = new JToggleButton(Resource.getIcon("full"));
		fullButton.setToolTipText(LocaleSettings.getString("doc.FullScreen"));
		fullButton.setFocusable(false);
		fullButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
						.setFullScreenWindow(fullButton.isSelected() ? SwingUtilities.getWindowAncestor(Document2.this) : null);
			}
		});
		toolbar.add(fullButton);
		addCommand(new CommandAction(LocaleSettings.getString("doc.About"), Resource.getIcon("server&about"), this) {
			public void actionPerformed(ActionEvent e) {
				showAbout();
			}
		}, false);
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK), "undo");
		getActionMap().put("undo", undo);
	}

	private AbstractButton addCommand(Action action, boolean fileCommand) {
		ToolBarButton button = new ToolBarButton(action);
		toolbar.add(button);
		if (fileCommand)
			fileCommands.add(button);
		return button;
	}

	// the documents

	public int getDocCount() {
		return tabs.getTabCount();
	}

	/**
	 * The index of the document shown, or -1 when there is none.
	 */
	public int getActiveIndex() {
		return tabs.getSelectedIndex();
	}

	public void activate(int index) {
		tabs.setSelectedIndex(index);
	}

	public DocPane getPane(int index) {
		return (DocPane) ((JScrollPane) tabs.getComponentAt(index)).getViewport().getView();
	}

	/**
	 * The canvas of the document shown, or null when there is none.
	 */
	public DocPane getActivePane() {
		int index = getActiveIndex();
		return index < 0 ? null : getPane(index);
	}

	/**
	 * The document shown, or null when there is none.
	 */
	public DragData getDragData() {
		DocPane pane = getActivePane();
		return pane == null ? null : pane.getDocument();
	}

	/**
	 * Opens the document in a new tab and shows it.
	 */
	public void addDocument(DragData doc) {
		final DocPane pane = new DocPane(this, doc);
		JScrollPane scroller = new JScrollPane(pane);
		scroller.getVerticalScrollBar().setUnitIncrement(DocPane.GAP);
		tabs.addTab("", scroller);
		int index = tabs.getTabCount() - 1;
		JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		tab.setOpaque(false);
		tab.add(new JLabel());
		tab.add(new CloseButton(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDocument(indexOf(pane), true);
			}
		}));
		tabs.setTabComponentAt(index, tab);
		if (doc.fileName.length() == 0)
			pane.untitled = ++untitled;
		tabs.setSelectedIndex(index);
		updateTitles();
	}

	private int indexOf(DocPane pane) {
		for (int i = 0; i < getDocCount(); i++)
			if (getPane(i) == pane)
				return i;
		return -1;
	}

	/**
	 * Shows the document in place of the one shown, or in a new tab when there is none.
	 */
	public void setDocument(DragData doc) {
		DocPane pane = getActivePane();
		if (pane == null)
			addDocument(doc);
		else {
			pane.setDocument(doc);
			updateTitles();
		}
	}

	/**
	 * A new blank document of the default view type.
	 */
	public void newBlank() {
		addDocument(new DragData());
	}

	/**
	 * A new blank document of the view type: text, table, page or web; "" is the default, page.
	 */
	public void newDocument(String viewType) {
		DragData doc = new DragData();
		if (viewType != null && viewType.length() > 0)
			doc.setView(viewType);
		addDocument(doc);
	}

	/**
	 * A new blank document; with chooseType, of the view type that the user chooses.
	 */
	public void newDocument(boolean chooseType) {
		if (!chooseType) {
			newBlank();
			return;
		}
		int type = ErrorLogger.choose(this, LocaleSettings.getString("doc.ViewType"), VIEW_TYPES, 2);
		if (type >= 0)
			newDocument(VIEW_TYPES[type]);
	}

	/**
	 * Asks for a file to open: with the file chooser, whose file is read in the background; with
	 * url, as a path or URL typed in.
	 */
	public void showOpen(boolean url) {
		if (url) {
			String path = ErrorLogger.input(this, LocaleSettings.getString("doc.OpenUrl"), "");
			if (path != null && path.trim().length() > 0)
				open(path.trim(), "");
			return;
		}
		final DocFileChooser chooser = new DocFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		chooser.addPropertyChangeListener("result", new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setCursor(null);
						String path = chooser.getSelectedFile().getPath();
						if (e.getNewValue() instanceof DragData)
							opened((DragData) e.getNewValue(), path, "");
						else
							ErrorLogger.showMessage(Document2.this, LocaleSettings.getString("doc.CanNotOpen", path));
					}
				});
			}
		});
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new Thread(new DocEditor$5(this, chooser), "open").start();
	}

	/**
	 * Opens the file or URL at path, or when xml is given, that xdoc text under the name path.
	 * An error is shown, not thrown.
	 */
	public void open(String path, String xml) {
		try {
			DragData doc = DocExporter.readDocument(xml != null && xml.length() > 0 ? xml : locate(path));
			opened(doc, path, "");
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}

	/**
	 * Opens the file or URL; a view type other than "" shows it in that view.
	 */
	public void openUrl(String url, String viewType) throws Exception {
		opened(DocExporter.readDocument(url), url, viewType);
	}

	/**
	 * With relative set, "./" paths are read from the package folder (store.source).
	 */
	public void setRelative(boolean relative) {
		this.relative = relative;
	}

	private String resolve(String path) {
		return relative && path != null && path.startsWith("./") ? new File(store.source, path.substring(2)).getPath() : path;
	}

	private void opened(DragData doc, String path, String viewType) {
		doc.fileName = path;
		if (viewType != null && viewType.length() > 0)
			doc.setView(viewType);
		addDocument(doc);
		addRecent(path);
	}

	// the recent files

	/**
	 * The recent files, the last opened or saved first.
	 */
	public ArrayList getRecentFiles() {
		return recentFiles;
	}

	/**
	 * Puts the file first in the recent files, once, and drops the oldest beyond MAX_RECENT.
	 */
	public void addRecent(String path) {
		recentFiles.remove(path);
		recentFiles.add(0, path);
		while (recentFiles.size() > MAX_RECENT)
			recentFiles.remove(recentFiles.size() - 1);
	}

	/**
	 * Shows the recent files as a menu under the recent-files command: an entry opens its file,
	 * and its close button drops it from the list.
	 */
	public void openRecent() {
		final JPopupMenu menu = new JPopupMenu();
		buildRecentMenu(recentFiles, menu, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open(((JMenuItem) e.getSource()).getToolTipText(), "");
			}
		}, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				recentFiles.remove(Integer.parseInt(((Component) e.getSource()).getName()));
				menu.setVisible(false);
			}
		});
		if (recentButton.isShowing())
			menu.show(recentButton, 0, recentButton.getHeight());
		else
			menu.show(this, 0, 0);
	}

	public static void buildRecentMenu(ArrayList mru, JPopupMenu root, 
			ActionListener al, ActionListener cl) {
		for(int i = 0; i < mru.size(); i++) {
			JMenuItem item = new JMenuItem(stripXdocExtension((String) mru.get(i)));
			item.setLayout(new BorderLayout());
			CloseButton close = new CloseButton(cl);
			// The close listener reads this name to find which recent entry to remove.
			close.setName(String.valueOf(i)); //i as index
			item.add(close, BorderLayout.EAST);
			item.setIcon(ComponentRegistry.fileIcon((String) mru.get(i)));
			item.setToolTipText((String) mru.get(i));
			item.addActionListener(al);
			root.add(item);
			Dimension d = item.getPreferredSize();
			// Extra width keeps the label clear of the close button placed on the east side.
			d.width += 32;
			item.setPreferredSize(d);
		}
	}

	public static String stripXdocExtension(String str) {
		str = FileUtil.fileName(str);
		// Only a trailing ".xdoc" (5 characters) is cut, e.g. "report.xdoc" gives "report"; other
		// extensions stay.
		if(str.endsWith(".xdoc")) {
			str = str.substring(0, str.length() - 5);
		}
		return str;
	}

	// saving, printing, closing

	/**
	 * Saves the document shown to its file, in the format that the file's extension names; with
	 * saveAs, or when it has no file yet, asks for the file first.
	 */
	public void saveDocument(boolean saveAs) {
		DocPane pane = getActivePane();
		if (pane != null)
			saveDocument(pane, saveAs);
	}

	private boolean saveDocument(DocPane pane, boolean saveAs) {
		DragData doc = pane.getDocument();
		String path = doc.fileName;
		if (saveAs || path.length() == 0) {
			path = chooseSavePath(path);
			if (path == null)
				return false;
			if (new File(path).getName().indexOf('.') < 0)
				path += ".xdoc";
		}
		try {
			DocExporter.exportToTargetFormat(doc, locate(path), DocExporter.getFileFormat(path));
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
			return false;
		}
		doc.fileName = path;
		pane.setSaved();
		addRecent(path);
		return true;
	}

	/**
	 * Asks for the file to save to, starting from the current one; null when cancelled.
	 */
	private String chooseSavePath(String current) {
		DocFileChooser chooser = new DocFileChooser();
		chooser.setPath(current);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getPath();
	}

	/**
	 * Prints the document shown on the printer that the user chooses.
	 */
	public void printDocument() {
		DragData doc = getDragData();
		if (doc == null)
			return;
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		if (services.length == 0) {
			ErrorLogger.showMessage(this, LocaleSettings.getString("doc.NoPrintService", ""));
			return;
		}
		String[] names = new String[services.length];
		int sel = 0;
		PrintService def = PrintServiceLookup.lookupDefaultPrintService();
		for (int i = 0; i < services.length; i++) {
			names[i] = services[i].getName();
			if (services[i].equals(def))
				sel = i;
		}
		int printer = ErrorLogger.choose(this, LocaleSettings.getString("doc.Print"), names, sel);
		if (printer < 0)
			return;
		try {
			DocExporter.printDocument(doc, names[printer]);
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}

	public void closeDocument() {
		closeDocument(true);
	}

	/**
	 * Closes the document shown; with confirm, a changed one only after asking to save it.
	 */
	public void closeDocument(boolean confirm) {
		closeDocument(getActiveIndex(), confirm);
	}

	private boolean closeDocument(int index, boolean confirm) {
		if (index < 0)
			return true;
		if (confirm && !confirmSave(getPane(index)))
			return false;
		tabs.removeTabAt(index);
		updateTitles();
		return true;
	}

	/**
	 * Closes every document, asking to save each changed one; stops at the first one whose
	 * prompt is cancelled.
	 */
	public void closeAllDocuments() {
		for (int i = getDocCount() - 1; i >= 0; i--) {
			activate(i);
			if (!closeDocument(i, true))
				return;
		}
	}

	/**
	 * Asks to save each changed document before the window closes; false when the user cancels.
	 * Then the options are saved.
	 */
	public boolean confirmClose() {
		for (int i = 0; i < getDocCount(); i++) {
			if (getPane(i).isModified()) {
				activate(i);
				if (!confirmSave(getPane(i)))
					return false;
			}
		}
		saveOptions();
		return true;
	}

	/**
	 * True when the document may be closed: it has no changes, or the user saved or dropped them.
	 */
	private boolean confirmSave(DocPane pane) {
		if (!pane.isModified())
			return true;
		int answer = promptSave(getTitle(pane));
		if (answer == JOptionPane.YES_OPTION)
			return saveDocument(pane, false);
		return answer == JOptionPane.NO_OPTION;
	}

	/**
	 * Asks whether to save the changes of the document: YES_OPTION, NO_OPTION or CANCEL_OPTION.
	 */
	private int promptSave(String name) {
		return JOptionPane.showConfirmDialog(this, LocaleSettings.getString("doc.SaveChanges", name),
				LocaleSettings.getString("swing.Confirm"), JOptionPane.YES_NO_CANCEL_OPTION);
	}

	public void undo() {
		DocPane pane = getActivePane();
		if (pane != null)
			pane.undo();
	}

	// dialogs

	/**
	 * The page setup dialog for the document shown; OK gives the document the new setup.
	 */
	public void showPageSetup() {
		DocPane pane = getActivePane();
		if (pane == null)
			return;
		PageSetupDialog dialog = new PageSetupDialog(this) {
			public void accept() {
				result = OK_OPTION;
				super.accept();
			}
		};
		PageSetup setup = new PageSetup(pane.getDocument());
		setup.copyFrom(pane.getPageSetup());
		dialog.setSettings(setup);
		dialog.result = BaseDialog.CANCEL_OPTION;
		dialog.setVisible(true);
		if (dialog.result == BaseDialog.OK_OPTION)
			pane.apply(dialog.collectSettings());
	}

	/**
	 * Shows the property sheet, of the selection or of the document.
	 */
	public void showProperties() {
		sidePanels.setSelectedComponent(catalog);
		catalog.showFor(getActiveField());
	}

	/**
	 * The preferences: the look and feel, applied at once and kept in the user's options.
	 */
	public void showPreferences() {
		new PreferencesDialog(this).setVisible(true);
		reloadConnections();
	}

	public void showAbout() {
		JLabel text = new JLabel("<html><b>XDOC " + Version.VERSION + "</b><br>Java " + System.getProperty("java.version")
				+ "<br>" + System.getProperty("os.name") + "</html>");
		text.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JOptionPane.showMessageDialog(this, text, LocaleSettings.getString("doc.About"), JOptionPane.PLAIN_MESSAGE,
				Resource.getIcon("logo"));
	}

	/**
	 * Keeps the recent files in the user's options, and writes the options.
	 */
	public void saveOptions() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < recentFiles.size(); i++)
			sb.append(i > 0 ? "\n" : "").append(recentFiles.get(i));
		UserOptions.put("recentFiles", sb.toString());
		UserOptions.save();
	}

	/**
	 * Saves the options and lets the documents go, without asking.
	 */
	public void destroy() {
		saveOptions();
		tabs.removeAll();
		if (frame != null)
			frame.dispose();
	}

	// the look of the editor

	/**
	 * A standalone editor has a window of its own, whose title follows the document shown.
	 */
	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
		updateTitles();
	}

	/**
	 * An embedded editor holds one document: the commands that open and close documents are
	 * hidden.
	 */
	public void setEmbedded(boolean embedded) {
		for (int i = 0; i < fileCommands.size(); i++)
			((Component) fileCommands.get(i)).setVisible(!embedded);
	}

	/**
	 * Shows or hides the preferences command, whose setting is the look and feel.
	 */
	public void setLafVisible(boolean visible) {
		preferencesButton.setVisible(visible);
	}

	/**
	 * Shows or hides the full screen command.
	 */
	public void setFullVisible(boolean visible) {
		fullButton.setVisible(visible);
	}

	public boolean isGridVisible() {
		return gridVisible;
	}

	/**
	 * The zoom of the document shown, 1 when there is none.
	 */
	public double getZoom() {
		DocPane pane = getActivePane();
		return pane == null ? 1 : pane.getZoom();
	}

	/**
	 * A size in page pixels (96 a inch) on the screen, at the zoom.
	 */
	public int toPixels(double size) {
		return (int) Math.round(size * getZoom());
	}

	/**
	 * The name of the document in its tab: its file name, or its title, or "Untitled" with a
	 * number.
	 */
	private String getTitle(DocPane pane) {
		DragData doc = pane.getDocument();
		if (doc.fileName.length() > 0)
			return new File(doc.fileName).getName();
		String title = doc.getString("title");
		return title.length() > 0 ? title : LocaleSettings.getString("doc.Untitled", String.valueOf(pane.untitled));
	}

	/**
	 * Writes each document's name, with a "*" when it has changes, on its tab, and the name of the
	 * one shown on a standalone editor's window.
	 */
	public void updateTitles() {
		for (int i = 0; i < getDocCount(); i++) {
			DocPane pane = getPane(i);
			String title = getTitle(pane) + (pane.isModified() ? " *" : "");
			tabs.setTitleAt(i, title);
			tabs.setToolTipTextAt(i, pane.getDocument().fileName);
			Component tab = tabs.getTabComponentAt(i);
			if (tab instanceof JPanel)
				((JLabel) ((JPanel) tab).getComponent(0)).setText(title);
		}
		if (standalone && frame != null) {
			DocPane pane = getActivePane();
			frame.setTitle("XDOC " + Version.VERSION + (pane == null ? "" : " - " + getTitle(pane)));
		}
		updateDataPanels();
	}

	// the package store, attached documents, publishing and the database connections

	/** the package of the documents, where "./name" resources are kept */
	public DocStore store = new DocStore();
	/** set once a document has been added to the store and linked into the document shown */
	public boolean modified;

	/**
	 * Asks for a document file and the path to save it as, then attaches it; to embed it, also
	 * whether it runs as a report or a form, and in which format.
	 */
	public void showAttach(boolean embed) {
		DocFileChooser chooser = new DocFileChooser();
		if (getDragData() == null || chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		String url = ErrorLogger.input(this, LocaleSettings.getString("doc.AttachTo"), "./" + chooser.getSelectedFile().getName());
		if (url == null || url.trim().length() == 0)
			return;
		url = url.trim();
		try {
			DragData doc = DocUtils.readDocument(chooser.getSelectedFile());
			if (!embed) {
				attach(doc, url);
				return;
			}
			int form = ErrorLogger.choose(this, LocaleSettings.getString("doc.Embed"),
					new String[] { LocaleSettings.getString("doc.RunReport"), LocaleSettings.getString("doc.RunForm") }, 0);
			String[] formats = { "html", "flash" };
			int format = form < 0 ? -1 : ErrorLogger.choose(this, LocaleSettings.getString("doc.Embed"), formats, 0);
			if (format >= 0)
				embed(doc, url.startsWith("./") ? url : "./" + url, form == 1, formats[format]);
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}

	/**
	 * Writes doc as url and links it into the document shown: a "./name" url into the store, a pdf
	 * through the document server's conversion when serverUrl is set, any other to its file.
	 */
	public void attach(DragData doc, String url) {
		String format = DocExporter.getFileFormat(url);
		BackgroundTask task;
		if (url.startsWith("./"))
			task = new DocEditor$2(this, this, doc, url, format);
		else if (format.equals("pdf") && SysMgr.getProperty("serverUrl").length() > 0)
			task = new DocEditor$3(this, this, doc, url, format);
		else
			task = new DocEditor$4(this, this, doc, url, format);
		task.launch();
	}

	/**
	 * Adds doc to the store as url ("./name") and links it into the document shown, run on the
	 * document server as a form or a report in the format (html or flash).
	 */
	public void embed(DragData doc, String url, boolean form, String format) {
		new DocEditor$57(this, this, doc, url, form, format).launch();
	}

	/**
	 * Links the document at url into the document shown: a paragraph of its file name that links
	 * to it, with its format as the tip.
	 */
	public void attachDocument(String url, String format) {
		DocPane pane = getActivePane();
		if (pane == null)
			return;
		BlockElement block = new BlockElement(pane.getDocument());
		TextAttributeCollector text = block.createText();
		text.setText(FileUtil.fileName(url));
		text.href = url;
		text.tooltip = format;
		pane.getDocument().blocks.add(block);
		pane.changed();
	}

	/**
	 * Makes the links to the document url in the document shown run it on the document server, as
	 * the server runs a folder's documents: "name.form" or "name.pdoc", with _format.
	 */
	public void applyOptions(String url, boolean form, String format) {
		DocPane pane = getActivePane();
		if (pane == null)
			return;
		String run = (url.endsWith(".xdoc") ? url.substring(0, url.length() - 5) : url) + (form ? ".form" : ".pdoc") + "?_format=" + format;
		List blocks = pane.getDocument().blocks;
		for (int i = 0; i < blocks.size(); i++) {
			List runs = ((Element2) blocks.get(i)).children;
			for (int j = 0; j < runs.size(); j++)
				if (runs.get(j) instanceof TextAttributeCollector && url.equals(((TextAttributeCollector) runs.get(j)).href))
					((TextAttributeCollector) runs.get(j)).href = run;
		}
		pane.changed();
	}

	/**
	 * Publishes the document shown on the document server (doc.server) and shows its link.
	 */
	public void publish() {
		new DocEditor$52(this, this).launch();
	}

	/**
	 * Opens the databases that the setting doc.dbConns names, in the background.
	 */
	public void reloadConnections() {
		new DocEditor$54(this).launch();
	}

	// the documents of the document server

	/** the document server that "./" documents are on, when the document client opened the editor */
	public Connection server;

	/**
	 * Whether the editor works on the documents of the document server; their "./" paths go to the
	 * server even when it is logged out, which refuses them then.
	 */
	public boolean isRemote() {
		return server != null;
	}

	/**
	 * Where a document is read and saved: a "./" path of a remote editor is its address on the
	 * document server; any other path is itself.
	 */
	private String locate(String path) {
		return isRemote() && path.startsWith("./") ? server.getFileUrl(path.substring(2)) : path;
	}

	// the data design: parameters, row sets, connections and the XML data (editor-data)

	/** the parameters and data panel, and the tree of the XML data, left of the documents */
	private DocPanel docPanel;
	private XmlPanel dataTree;
	/** the document whose data the panels show */
	private DragData dataShown;
	/** the entities (their ref) pasted in from the data panel */
	public ArrayList entities = new ArrayList();

	private void createDataPanels() {
		docPanel = new DocPanel(this);
		dataTree = new XmlPanel();
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, docPanel, dataTree);
		split.setResizeWeight(0.6);
		split.setPreferredSize(new Dimension(220, 0));
		add(split, BorderLayout.WEST);
	}

	/**
	 * The data panels show the data of the document shown, when that is another document than
	 * they show (another tab, a document opened or undone).
	 */
	private void updateDataPanels() {
		DragData doc = getDragData();
		if (docPanel == null || doc == dataShown)
			return;
		dataShown = doc;
		docPanel.refreshSources();
		if (doc != null)
			docPanel.setDocument(doc);
		showData();
	}

	/**
	 * Shows the XML data of the document shown in the data tree, read from its source first when
	 * it has one and it is not read yet; its nodes drag onto the page as the data panel's drag
	 * type gives.
	 */
	public void showData() {
		DragData doc = getDragData();
		if (doc != null && doc.document == null && doc.xdataUrl.length() > 0) {
			try {
				doc.loadXData(null);
			} catch (HgException e) {
				ErrorLogger.log(e);
			}
		}
		dataTree.setRoot(doc == null || doc.document == null ? null : doc.document.getRootElement());
		if (dataTree.tree != null) {
			dataTree.tree.setDragEnabled(true);
			dataTree.tree.setTransferHandler(new TreeTransferHandler(docPanel));
		}
	}

	/**
	 * The JDBC connection of the name as the document's SQL gets it (DocVarResolver): one of the
	 * document's connections, else one that the settings define. The caller closes it.
	 */
	public java.sql.Connection getConnection(String name) throws HgException {
		java.sql.Connection conn = new DocVarResolver(null, getDragData()).getConnection(name);
		if (conn == null)
			throw new HgException(LocaleSettings.getString("doc.NoConnection", name));
		return conn;
	}

	/**
	 * Opens the document at url (format "" for the one its name gives) in the background, filled
	 * with the data: a JSON object of parameters ("{}" for none), else XML data (XDATA) as text, a
	 * file or a URL. It opens in a new tab when openNew, else in place of the document shown.
	 */
	public void openWithData(String url, String format, String data, boolean openNew) {
		new DocEditor$27(this, this, resolve(url), format, resolve(data), openNew).launch();
	}

	/**
	 * Opens the template at url in the background, to be designed: as it is, under its file name.
	 */
	public void openTemplate(String url, String format, boolean openNew) {
		new DocEditor$27(this, this, resolve(url), format, null, openNew).launch();
	}

	/**
	 * Shows the document that DocEditor$27 read: with data, the document filled with it
	 * (DocTemplate.process); without, the template itself. The error of reading the document or
	 * its data is shown instead.
	 */
	public void finishPublish(String url, String data, boolean openNew, DragData doc, Exception error) {
		try {
			if (error != null)
				throw error;
			if (data != null) {
				Map params = new HashMap();
				String text = data.trim();
				if (text.startsWith("{"))
					params.putAll((Map) JsonParser.parse(text).get(0));
				else if (text.length() > 0)
					params.put("_xdata", text);
				doc = DocTemplate.process(null, doc, params);
			} else
				doc.fileName = url;
			if (openNew || getActivePane() == null)
				addDocument(doc);
			else
				setDocument(doc);
			if (data == null)
				addRecent(url);
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}

	// editing on the canvas: the selection, inserting, the property sheet, the shape style
	// toolbar, the style library and the thumbnail (editor-panels)

	/** the element kinds that the insert command makes, and their icons */
	public static final String[][] INSERT_KINDS = { { "text", "stext" }, { "paragraph", "text" }, { "image", "img" },
			{ "shape", "rectangle" }, { "barcode", "barcode" }, { "chart", "chart" }, { "dic", "dic" },
			{ "if", "switch" }, { "extension", "extele" }, { "table", "xtable" } };

	public ThumbnailPanel thumbnails;
	/** the format painter: a style taken from an element or the style library, applied to others */
	public StylePainter stylePainter;
	public FormatCatalog catalog;
	private ShapeStyleToolbar shapeToolbar;
	private JTabbedPane sidePanels;
	/** the editor of the entities opened by openEditor, and the entity it edits */
	private Document2 subEditor;
	private EntityData editedEntity;
	private ContentModel lastContent;
	private boolean readOnly;

	private void createEditingPanels() {
		final JPopupMenu insertMenu = new JPopupMenu();
		for (int i = 0; i < INSERT_KINDS.length; i++) {
			final String kind = INSERT_KINDS[i][0];
			JMenuItem item = new JMenuItem(LocaleSettings.getString("doc.Insert." + kind), Resource.getIcon(INSERT_KINDS[i][1]));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					insert(kind);
				}
			});
			insertMenu.add(item);
		}
		addCommand(new CommandAction(LocaleSettings.getString("doc.Insert"),
				Resource.getIcon("add"), this) {
			public void actionPerformed(ActionEvent e) {
				insertMenu.show((Component) e.getSource(), 0, ((Component) e.getSource()).getHeight());
			}
		}, false);
		addCommand(new CommandAction(LocaleSettings.getString("doc.Capture"), Resource.getIcon("capture"), this) {
			public void actionPerformed(ActionEvent e) {
				ScreenCapture.capture(frame, Document2.this);
			}
		}, false);
		addCommand(new CommandAction(LocaleSettings.getString("doc.Href"), Resource.getIcon("link"), this) {
			public void actionPerformed(ActionEvent e) {
				if (getActiveField() != null)
					DocHelper.showHrefDialog(Document2.this, Document2.this);
			}
		}, false);
		stylePainter = new StylePainter(this);
		toolbar.add(stylePainter.toggle);
		shapeToolbar = new ShapeStyleToolbar(this);
		remove(toolbar);
		JPanel bars = new JPanel(new java.awt.GridLayout(0, 1));
		bars.add(toolbar);
		bars.add(shapeToolbar);
		tableMenu = new TableMenu(this);
		tableBar = tableMenu.createToolBar();
		// a row of the grid, kept while the bar is hidden: the canvas stays put under a drag that selects
		bars.add(tableBar);
		add(bars, BorderLayout.NORTH);
		catalog = new FormatCatalog(this);
		thumbnails = new ThumbnailPanel(this);
		sidePanels = new JTabbedPane();
		sidePanels.addTab(LocaleSettings.getString("doc.Properties"), catalog);
		sidePanels.addTab(LocaleSettings.getString("doc.StyleLib"), new StyleLibPanel(this, DocHelper.getDocDir() + "/style"));
		sidePanels.addTab(LocaleSettings.getString("doc.Thumb"), thumbnails);
		sidePanels.setPreferredSize(new Dimension(240, 0));
		add(sidePanels, BorderLayout.EAST);
		tabs.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				selected(getActiveField());
				if (getDragData() != null)
					thumbnails.setThumbnail(null);
			}
		});
		Action delete = new javax.swing.AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (focused == null || !focused.isFocusOwner())
					deleteSelection();
			}
		};
		Action duplicate = new javax.swing.AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				duplicateSelection();
			}
		};
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		getActionMap().put("delete", delete);
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK), "duplicate");
		getActionMap().put("duplicate", duplicate);
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "paste");
		getActionMap().put("paste", new javax.swing.AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (getActivePane() != null && !isReadOnly())
					getActivePane().paste();
			}
		});
		selected(null);
	}

	/** chooses the files of a document server, for an editor of its documents; null for local files */
	public FileService fileService;

	/**
	 * True when files are chosen on the document server (when allowed and the editor has one).
	 */
	public boolean useRemoteFiles(boolean allowed) {
		return allowed && fileService != null;
	}

	/**
	 * The user's libraries of images.
	 */
	public DocResources getResources() {
		return new DocResources(this);
	}

	/**
	 * Ends the editing of a text in place, keeping what was typed.
	 */
	public void commitEdit() {
		FieldInstance field = getActiveField();
		if (field instanceof ParagraphField)
			((ParagraphField) field).stopEditing();
	}

	/**
	 * The field selected on the canvas of the document shown, or null.
	 */
	public FieldInstance getActiveField() {
		DocPane pane = getActivePane();
		return pane == null ? null : pane.getSelected();
	}

	/**
	 * What the commands act on: the selected field, or null.
	 */
	public DocItem getSelection() {
		return getActiveField();
	}

	/**
	 * Selects the field on its canvas.
	 */
	public void select(FieldInstance field) {
		if (field.getParent() instanceof DocPane)
			((DocPane) field.getParent()).select(field);
	}

	/**
	 * Selects the field of the element of the name on the canvas shown; nothing when there is none.
	 */
	public void select(String name) {
		DocPane pane = getActivePane();
		Figure fig = pane == null ? null : DocUtils.findFigure(pane.getDocument(), name);
		if (fig != null && pane.fieldOf(fig) != null)
			pane.select(pane.fieldOf(fig));
	}

	/**
	 * Takes the element out of the selection: the canvas shown selects nothing when its field is
	 * the one selected.
	 */
	public void deselect(Element2 element) {
		FieldInstance field = getActiveField();
		if (field != null && field.model == element)
			getActivePane().select(null);
	}

	/**
	 * Called when the selection of the canvas shown changes: the shape style toolbar follows it,
	 * the property sheet shows it (or the document when there is none), and a format painter that
	 * is on gives it its style.
	 */
	void selected(FieldInstance field) {
		if (shapeToolbar == null || field != null && field.getParent() != getActivePane())
			return;
		for (int i = 0; i < shapeToolbar.getComponentCount(); i++)
			shapeToolbar.getComponent(i).setEnabled(field != null && !isReadOnly());
		if (field != null)
			shapeToolbar.updateFromShape(field);
		catalog.showFor(field);
		tableBar.setVisible(field instanceof TableField);
		if (field != null && stylePainter.toggle.isSelected())
			stylePainter.apply();
	}

	/**
	 * Records a change of the item (its element) on the canvas, for undo, and lays the pages out
	 * again; without changed only repaints.
	 */
	public void updateItem(DocItem item, boolean changed) {
		DocPane pane = getActivePane();
		if (pane == null)
			return;
		if (changed)
			pane.changed();
		else
			pane.repaint();
	}

	/**
	 * Lays the document shown out again, as its elements now are.
	 */
	public void refresh() {
		DocPane pane = getActivePane();
		if (pane != null)
			pane.layoutPages();
	}

	/**
	 * Records a change of the document shown (its information, its elements), for undo.
	 */
	public void documentChanged() {
		updateItem(null, true);
	}

	/**
	 * A read-only editor, or one showing a file that can't be written, changes nothing.
	 */
	public boolean isReadOnly() {
		DragData doc = getDragData();
		return readOnly || doc != null && DocUtils.isLocked(doc.fileName);
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		selected(getActiveField());
	}

	/**
	 * The detail page of the property sheet: 0 text, 1 content, 2 and 3 data, 4 cell, 5 document,
	 * 6 format, 7 block.
	 */
	public FormatCatalog.Page getPanel(int index) {
		sidePanels.setSelectedComponent(catalog);
		return catalog.getPage(index);
	}

	/**
	 * Asks for a text, starting from value; null when cancelled.
	 */
	public String promptText(String value) {
		return ErrorLogger.input(this, LocaleSettings.getString("swing.Text"), value);
	}

	/**
	 * Inserts a new element of the kind (see INSERT_KINDS) at the top left of the page shown, and
	 * selects it; an image asks for its file first.
	 */
	public FieldInstance insert(String kind) {
		DragData doc = getDragData();
		if (doc == null || isReadOnly())
			return null;
		Figure fig;
		if (kind.equals("text")) {
			StaticTextElement text = new StaticTextElement(doc);
			text.content = LocaleSettings.getString("swing.Text");
			fig = text;
		} else if (kind.equals("paragraph")) {
			fig = new Figure(doc);
			fig.width = 240;
			fig.sizeMode = "autoheight";
			Figure.setText(fig, LocaleSettings.getString("doc.Insert.paragraph"));
		} else if (kind.equals("image")) {
			String path = getResources().chooseImage();
			if (path == null)
				return null;
			ImageElement image = new ImageElement(doc);
			image.src = path;
			fig = image;
		} else if (kind.equals("shape")) {
			fig = new BaseShape(doc);
			fig.fillColor = Color.WHITE;
		} else if (kind.equals("barcode")) {
			BarcodeElement code = new BarcodeElement(doc);
			code.content = "XDOC";
			code.width = code.height = 96;
			fig = code;
		} else if (kind.equals("chart")) {
			ChartElement chart = new ChartElement(doc);
			chart.chartData = "year,sales\n2024,3\n2025,5\n2026,4";
			chart.width = 320;
			chart.height = 200;
			fig = chart;
		} else if (kind.equals("dic")) {
			ListElement list = new ListElement(doc);
			list.itemsText = "1=" + LocaleSettings.getString("swing.True") + "\n2=" + LocaleSettings.getString("swing.False");
			fig = list;
		} else if (kind.equals("if")) {
			fig = new DocModelHolder(doc);
			((DocModelHolder) fig).mode = "rect";
			Figure.setText(fig, "if");
		} else if (kind.equals("extension")) {
			fig = new DocElement(doc);
			fig.setProperty("type", "Clock");
			fig.width = fig.height = 120;
		} else if (kind.equals("table")) {
			ElementBuilder table = new ElementBuilder(doc);
			table.width = TableGrid.defaultColWidth * 4;
			table.height = TableGrid.defaultRowHeight * 4;
			table.init(4, 4);
			fig = table;
		} else
			throw new IllegalArgumentException(kind);
		return insertFigure(fig);
	}

	/**
	 * Adds the figure to the document shown, over the others, and selects it.
	 */
	public FieldInstance insertFigure(Figure fig) {
		if (getActiveField() != null && getActiveField().isContainer()) {
			// a field that holds others, such as a table, takes the new element where it is clicked
			clipboard.push(FieldInstance.create(this, fig));
			return null;
		}
		DocPane pane = getActivePane();
		DragData doc = pane.getDocument();
		fig.setContext(doc);
		fig.x = fig.y = 24 + 32 * (doc.figures.size() % 12);
		doc.figures.add(fig);
		pane.changed();
		FieldInstance field = pane.fieldOf(fig);
		if (field != null) {
			pane.select(field);
			field.refresh();
		}
		return field;
	}

	/**
	 * Removes the selected element from the document.
	 */
	public void deleteSelection() {
		FieldInstance field = getActiveField();
		if (field == null || isReadOnly())
			return;
		DocPane pane = getActivePane();
		pane.getDocument().figures.remove(field.model);
		pane.select(null);
		pane.changed();
	}

	/**
	 * Adds a copy of the selected element beside it, and selects the copy.
	 */
	public void duplicateSelection() {
		FieldInstance field = getActiveField();
		if (field != null && !isReadOnly() && field.model instanceof Figure) {
			Figure copy = (Figure) field.duplicate().model;
			Figure fig = (Figure) field.model;
			DocPane pane = getActivePane();
			copy.x = fig.x + 16;
			copy.y = fig.y + 16;
			pane.getDocument().figures.add(copy);
			pane.changed();
			pane.select(pane.fieldOf(copy));
		}
	}

	/**
	 * The content of the document shown, with its state: what is selected, and which entity the
	 * document is (openEditor); null when there is none.
	 */
	public ContentModel getCurrent() {
		DocPane pane = getActivePane();
		if (pane == null)
			return null;
		if (pane.content == null) {
			// a new document shown in its place keeps the state of the view, as ContentPanel does
			pane.content = new ContentModel(pane);
			if (lastContent != null)
				pane.content.state = lastContent.state;
		}
		lastContent = pane.content;
		return pane.content;
	}

	/**
	 * Opens the document of an entity (a thumbnail, a component's data) in a second editor window;
	 * when that window closes, the entity takes the document back (a thumbnail as the image of its
	 * page).
	 */
	public void openEditor(DragData doc, EntityData entity) {
		if (subEditor == null) {
			final JFrame win = new JFrame();
			win.setIconImage(Resource.getIcon("xdoc").getImage());
			win.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			subEditor = new Document2();
			subEditor.frame = win;
			win.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					takeBack();
				}
			});
			win.addWindowListener(new DocEditor$6(this, subEditor, win));
			win.getContentPane().add(subEditor);
			win.setBounds(40, 40, 900, 700);
		}
		editedEntity = entity;
		subEditor.setDocument(doc);
		subEditor.getCurrent().state.kind = entity.name;
		subEditor.frame.setTitle(doc.getString("title"));
		subEditor.frame.setVisible(true);
	}

	/**
	 * Opens the source text of a component, in the format ("" for xdoc), as a new document.
	 */
	public void openSource(String source, String format) {
		try {
			addDocument(DocUtils.parseSource(source, format));
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}

	/**
	 * The entity edited in the second window takes its document back: a thumbnail becomes the image
	 * of the document's page, at the size of its first figure; other entities take the document as
	 * their data.
	 */
	private void takeBack() {
		DragData doc = subEditor.getDragData();
		if (editedEntity == null || doc == null || getDragData() == null)
			return;
		if ("$thumb$".equals(editedEntity.name)) {
			if (doc.figures.size() > 0) {
				// the page as edited, at the thumbnail's size: its first figure and what lies over it
				Figure thumb = (Figure) doc.figures.get(0);
				BufferedImage image = Figure.toImage(thumb);
				Graphics2D g = image.createGraphics();
				g.translate(-thumb.x, -thumb.y);
				for (int i = 1; i < doc.figures.size(); i++)
					((Figure) doc.figures.get(i)).paint(g);
				g.dispose();
				getDragData().attributes.put("thumb", ImageUtil.toBase64(image));
			}
		} else
			editedEntity.data = doc;
		documentChanged();
		subEditor.closeDocument(false);
	}

	// what the table editor (com.hg.doc.TableField) asks of the editor: its menu and toolbar, the
	// view with the focus, the size of a new cell, and the fields to place into cells (table)

	/** the table's popup menu, and its toolbar, shown while a table is the active field */
	private TableMenu tableMenu;
	private JToolBar tableBar;
	/** the view that has the keyboard focus: a table, or the editor of one of its cells */
	private DocumentView focused;
	/** edits the text of a field in place */
	public InputService inputService = new InputService();
	/** the fields to place: a click into a table cell puts the first there (mode 1) */
	public LinkedList<FieldInstance> clipboard = new LinkedList<FieldInstance>();
	public ToolState toolState = new ToolState(this);

	/** 1 while fields wait to be placed (clipboard), else 0 */
	public int mode() {
		return clipboard.isEmpty() ? 0 : 1;
	}

	/** the room around a field's element on the canvas, for its handles */
	public int margin() {
		return FieldInstance.HANDLE / 2;
	}

	/** A size on the screen, at the zoom, in page pixels. */
	public int fromPixels(int size) {
		return (int) Math.round(size / getZoom());
	}

	/** the size of a new table cell on the screen */
	public Dimension defaultCellSize() {
		return new Dimension(toPixels(TableGrid.defaultColWidth), toPixels(TableGrid.defaultRowHeight));
	}

	/** The view takes the keys: the editor's Delete leaves it alone while it has the focus. */
	public void setFocused(DocumentView view) {
		focused = view;
	}

	/** the popup menu of the active field: the table menu */
	public JPopupMenu contextMenu() {
		return tableMenu;
	}
}
