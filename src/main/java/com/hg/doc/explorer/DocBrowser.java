/*
 * Represents one folder of a document server as a tree item. loadChildren turns each entry the
 * connection lists for path into a child DocNode wrapping a new DocBrowser. createComponent builds
 * the folder view: a toolbar, a file table and a paging status bar. The table shows one page of
 * PAGE_SIZE entries, which refreshPage fetches into items in a BackgroundTask. The current page is
 * kept only as the 1-based text of pageButton. Row actions (open, download, delete, run report,
 * search) read the selected indices back out of items, so createComponent must have run before any
 * of them.
 */
package com.hg.doc.explorer;

import com.beldarex.doc.DocClient;
import com.beldarex.doc.DocToolBar;
import com.beldarex.doc.DocUtils;
import com.report.swing.BackgroundTask;
import com.report.swing.ComponentRegistry;
import com.report.swing.ErrorLogger;
import com.report.swing.ExtensionFilter;
import com.report.swing.FileChooser;
import com.report.swing.CommandAction;
import com.report.swing.InputField;
import com.report.swing.MapTableModel;
import com.report.swing.BaseMenuItem;
import com.report.swing.Resource;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.BrowserLauncher;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class DocBrowser extends DocItem implements ActionListener {

	/**
	 * Owning client; its connection performs every server call, and its editor, when set, opens
	 * editable files.
	 */
	DocClient window;

	/**
	 * Server folder path; for a local browser a non-empty path ends with "/" so that path + NAME
	 * joins into a child path.
	 */
	public String path;

	/**
	 * Rows of the page currently shown, each a HashMap with at least a NAME key; refreshPage
	 * replaces it, and the selection handlers index it by table row.
	 */
	List items;

	/**
	 * When true, the constructor keeps path as given instead of appending "/"; children built by
	 * loadChildren use the two-argument constructor and so are not remote.
	 */
	public boolean remote;

	private InputField searchField;

	private JButton pageButton;

	private InputField pathField;

	/**
	 * Shared by all instances: the last chosen file path, so each new chooser opens there again;
	 * both download and upload set it.
	 */
	static String lastDirectory;

	JTable table;

	private static String[] imageExtensions = { ".jpg", ".png", ".gif" };

	/**
	 * Rows requested per page; the next button also uses it to detect the last page.
	 */
	private static final int PAGE_SIZE = 25;

	/**
	 * Filter for the upload chooser: the DocUtils extensions followed by the three image
	 * extensions, filled once by the static block below.
	 */
	private static String[] allowedExtensions;

	static {
		String[] exts = DocUtils.getExtensions();
		// Example: with two DocUtils extensions the array has five slots, and the images land at
		// indexes 2 to 4.
		allowedExtensions = new String[exts.length + imageExtensions.length];
		for (int i = 0; i < exts.length; i++) {
			allowedExtensions[i] = exts[i];
		}
		for (int i = 0; i < imageExtensions.length; i++) {
			allowedExtensions[exts.length + i] = imageExtensions[i];
		}
	}

	public DocBrowser(DocClient window, String path) {
		this(window, path, false);
	}

	public DocBrowser(DocClient window, String path, boolean remote) {
		this.remote = remote;
		// An empty path stands for the not-connected root; otherwise the label is the last
		// segment, so "docs/reports" shows as "reports".
		if (path.length() == 0) {
			label = LocaleSettings.getString("doc.NotConnect");
			
		} else if (path.indexOf("/") >= 0) {
			label = path.substring(path.lastIndexOf("/") + 1);
			
		} else {
			label = path;
		}
		this.window = window;
		this.path = path;
		// Appending the slash here lets every later path + NAME concatenation build
		// "docs/reports/a.xdoc" without inserting a separator.
		if (!this.remote && this.path.length() > 0) {
			this.path = this.path + "/";
		}
	}

	public ArrayList loadChildren() throws HgException {
		// For the root node the label becomes the server URL, with a trailing "/xdoc" (five
		// characters) cut off, or the not-connected text.
		if (path.length() == 0) {
			String sp = window.connection.getUrl();
			if (sp.endsWith("/xdoc")) {
				sp = sp.substring(0, sp.length() - 5);
			}
			label = window.connection.isConnected() ? sp : LocaleSettings.getString("doc.NotConnect");
		}

		if (window.connection.isConnected() && window.connection.isLoggedIn()) {
			try {
				List fs = window.connection.listFiles(path);
				// This local list shadows the items field, so listing children leaves the table's
				// page data untouched.
				ArrayList items = new ArrayList();
				for (int i = 0; i < fs.size(); i++) {
					// Each child path is this path plus the entry's NAME; the child constructor
					// then appends its own "/".
					items.add(new DocNode(new DocBrowser(window, path
							+ ((HashMap) (fs.get(i))).get("NAME").toString())));
				}
				return items;

			} catch (Exception e) {
				// Any listing failure is rewrapped as HgException, so callers handle one exception
				// type.
				throw new HgException(e);
			}
			
		} else {
			// Without a logged-in connection the node has no children rather than failing.
			return new ArrayList();
		}
	}

	public Component createComponent() {
		// Without a logged-in connection an empty panel is returned, and table, pageButton and the
		// input fields are never created.
		if (!(window.connection.isConnected() && window.connection
				.isLoggedIn())) {
			return new JPanel();
		}

		JPanel panel = new JPanel();
		ComponentRegistry.initPanel(panel);
		panel.setLayout(new BorderLayout());

		JToolBar toolBar = new DocToolBar();
		toolBar.setRollover(true);

		// Each toolbar button delegates to one of the selection-based operations below.
		toolBar.add(new CommandAction(LocaleSettings.getString("doc.Upload"), Resource.getIcon("upload"), this) {
			public void actionPerformed(ActionEvent e) {
				uploadFiles();
			}
		});
		toolBar.add(new CommandAction(LocaleSettings.getString("doc.Download"), Resource.getIcon("download"), this) {
			public void actionPerformed(ActionEvent e) {
				downloadSelected();
			}
		});
		// Kept in a variable because the same action is also bound to the table's Delete key under
		// "delete", the key the EditPopupMenu delete item looks up.
		CommandAction deleteAction = new CommandAction(LocaleSettings.getString("swing.Delete"), Resource.getIcon("delete"), this) {
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		};
		toolBar.add(deleteAction);
		toolBar.add(new CommandAction(LocaleSettings.getString("swing.Edit"), Resource.getIcon("xdoc&edit"), this) {
			public void actionPerformed(ActionEvent e) {
				openSelected();
			}
		});

		// 选中xdoc以后可以运行以下app
		toolBar.addSeparator();

		// The run-report and run-form buttons each carry a popup that chooses the output format
		// passed to openReport.
		BaseMenuItem item = new BaseMenuItem(LocaleSettings.getString("doc.RunReport"), "report&run");
		JMenuItem menuItem = new JMenuItem("Flash");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openReport(false, "flash");
			}
		});
		item.popupMenu.add(menuItem);
		menuItem = new JMenuItem("HTML");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openReport(false, "html");
			}
		});
		item.popupMenu.add(menuItem);
		toolBar.add(item);

		item = new BaseMenuItem(LocaleSettings.getString("doc.RunForm"), "report&edit");
		menuItem = new JMenuItem("Flash");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openReport(true, "flash");
			}
		});
		item.popupMenu.add(menuItem);
		menuItem = new JMenuItem("HTML");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openReport(true, "html");
			}
		});
		item.popupMenu.add(menuItem);
		toolBar.add(item);

		searchField = new InputField();
		ComponentRegistry.setFixedSize(searchField, 120, 24);
		// Enter in the field and the search button both route to actionPerformed, which runs the
		// name search.
		searchField.addActionListener(this);
		JButton searchButton = new JButton(Resource.getIcon("query"));
		searchButton.setToolTipText(LocaleSettings.getString("swing.Search"));
		searchButton.addActionListener(this);
		toolBar.add(searchField);
		toolBar.add(searchButton);

		panel.add(toolBar, BorderLayout.NORTH);

		try {
			table = new JTable();
			if (deleteAction != null) {
				table.getActionMap().put("delete", deleteAction);
				table.getInputMap().put(
						KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
						"delete");
			}
			table.setDragEnabled(true);
			EditPopupMenu.install(table);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.setRowHeight(24);
			table.addMouseListener(new MouseListener() {
				public void mouseClicked(MouseEvent e) {
					// A double click opens every selected row, the same as the Edit button.
					if (e.getClickCount() == 2) {
						openSelected();
					}
				}

				public void mousePressed(MouseEvent e) {
				}

				public void mouseReleased(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}
			});
			table.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							if (table.getSelectedRow() >= 0) {
								// Shows the selected entry as a relative path, e.g.
								// "./docs/a.xdoc"; pathField is assigned further down, before any
								// row exists to be selected.
								pathField
										.setText("./"
												+ path
												+ ((HashMap) items.get(table
														.getSelectedRow()))
														.get("NAME"));
							} else {
								pathField.setText("");
							}
						}
					});

			JScrollPane jsp = new JScrollPane(table);
			panel.add(jsp, BorderLayout.CENTER);

		} catch (Exception ex) {
			// A failure here is reported, and construction continues with the status bar.
			ErrorLogger.showError(window, ex);
		}

		JPanel statusBar = new JPanel(new BorderLayout());

		toolBar = new JToolBar();
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		toolBar.setBorder(BorderFactory.createEmptyBorder());
		toolBar.setFloatable(false);
		toolBar.setRollover(true);

		pathField = new InputField();
		pathField.setBorder(BorderFactory.createEmptyBorder());
		pathField.setEditable(false);
		statusBar.add(pathField, BorderLayout.CENTER);
		statusBar.add(toolBar, BorderLayout.EAST);
		panel.add(statusBar, BorderLayout.SOUTH);

		// The button text is the only store of the 1-based page number; clicking the button
		// reloads the same page.
		pageButton = new JButton("1", Resource.getIcon("refresh"));
		pageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setPage(currentPage());
			}
		});
		toolBar.add(pageButton);
		JButton prevButton = new JButton(Resource.getIcon("pre"));
		prevButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// setPage clamps -1 to 0, so on the first page this just reloads it.
				setPage(currentPage() - 1);
			}
		});
		toolBar.add(prevButton);
		JButton nextButton = new JButton(Resource.getIcon("next"));
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A page with fewer than PAGE_SIZE rows is taken as the last, so next reloads it
				// instead of advancing; e.g. 12 rows on page 3 keep page 3, while a full page of
				// 25 advances.
				if (items != null && items.size() < PAGE_SIZE) {
					setPage(currentPage());
				} else {
					setPage(currentPage() + 1);
				}
			}
		});
		toolBar.add(nextButton);

		// Loads the first page into the table.
		refreshPage();

		return panel;
	}

	protected void openReport(boolean form, String fmt) {
		// Acts only on the first selected row, and only for names ending in ".xdoc".
		if (table.getSelectedRow() >= 0) {
			String f = (String) ((HashMap) items.get(table.getSelectedRow()))
					.get("NAME");
			if (f.endsWith(".xdoc")) {
				String url = window.connection.getUrl();
				// Drops the last four characters of the connection URL, so a URL ending in "/xdoc"
				// keeps its slash before path is appended.
				url = url.substring(0, url.length() - 4);

				StringBuffer buf = new StringBuffer(url);
				buf.append(path);

				String name;
				if (form) {
					// Cuts "xdoc" but keeps the dot: "sales.xdoc" becomes "sales.form" for a form
					// or "sales.pdoc" for a report.
					name = f.substring(0, f.length() - 4) + "form";
				} else {
					name = f.substring(0, f.length() - 4) + "pdoc";
				}
				buf.append(Base64Codec.urlEncode(name));
				buf.append("?_format=").append(fmt);

				// The connection key, when non-empty, is added to the query string as _key.
				String key = window.connection.getKey();
				if (key.length() > 0) {
					buf.append("&_key=").append(key);
				}
				BrowserLauncher.open(buf.toString());

			} else {
				JOptionPane.showMessageDialog(window, LocaleSettings.getString("doc.CanNotRun", 
				                                                    f));
			}
		}
	}

	protected void setPage(int p) {
		// Negative pages clamp to 0; the text is stored 1-based, so page index 0 shows "1".
		if (p < 0) {
			p = 0;
		}
		pageButton.setText(String.valueOf(p + 1));
		refreshPage();
	}

	/**
	 * 打开选中的文件
	 */
	protected void openSelected() {
		try {
			// Each selected row is handled on its own, so a mixed selection can both open editors
			// and show save dialogs.
			int[] idx = table.getSelectedRows();
			if (idx.length > 0) {
				String name;
				for (int i = 0; i < idx.length; i++) {
					name = path
							+ (String) ((HashMap) items.get(idx[i])).get("NAME");
					// Files with an editable extension open in the editor; any other file is
					// downloaded.
					if (window.editor != null
							&& name.indexOf(".") > 0
							&& DocUtils.isEditable(name.substring(name
									.lastIndexOf(".") + 1))) {
						// 可编辑类型文件则直接编辑
						window.editor.open("./" + name, "");

					} else {
						// 其它文件类型则下载文件
						downloadRows(new int[] { idx[i] });
					}
				}
			}

		} catch (Exception e) {
			ErrorLogger.showError(window, e);
		}
	}

	protected void downloadSelected() {
		downloadRows(table.getSelectedRows());
	}

	/**
	 * Asks for a save location for each row, starting in lastDirectory with the entry's name
	 * pre-filled; cancelling skips only that row.
	 */
	private void downloadRows(int[] idx) {
		try {
			if (idx.length > 0) {
				String file;
				for (int i = 0; i < idx.length; i++) {
					file = path
							+ (String) ((HashMap) items.get(idx[i])).get("NAME");
					FileChooser fc = new FileChooser(lastDirectory);
					fc.setSelectedFile(new File((String) ((HashMap) items
							.get(idx[i])).get("NAME")));
					ComponentRegistry.initChooser(fc);
					fc.setDialogTitle(LocaleSettings.getString("doc.Download"));
					if (fc.showSaveDialog(ComponentRegistry.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
						// Stores the chosen file's own path, not its parent, as the next starting
						// point.
						lastDirectory = fc.getSelectedFile().getPath();
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(fc.getSelectedFile()
									.getPath());
							// The server writes the file's contents into the stream; a failure is
							// reported and the loop moves on to the next row.
							window.connection.download(fos, file);

						} catch (Exception e) {
							ErrorLogger.showError(window, e);
							
						} finally {
							if (fos != null) {
								try {
									// Close errors are ignored so they do not mask the download
									// result.
									fos.close();
								} catch (Exception ex) {
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			ErrorLogger.showError(window, e);
		}
	}

	final void refreshPage() {
		new BackgroundTask(window) {
			public void execute() throws Exception {
				// Fetches rows at offset page × PAGE_SIZE, e.g. page index 2 starts at row 50.
				items = window.connection.listPage(path, currentPage()
						* PAGE_SIZE, PAGE_SIZE);
			}

			public void finished() {
				// Each refresh builds a new model with keys ICON, NAME, SIZE and DATE and
				// localised headers, so renderers and widths must be reapplied after setModel.
				MapTableModel model = new MapTableModel(new String[] { "ICON", "NAME", "SIZE", "DATE" },
						new String[] {"", LocaleSettings.getString("swing.Name"), 
				              LocaleSettings.getString("swing.Size"), LocaleSettings.getString("doc.ModifyDate") }, null, items);
				model.editable = false;
				table.setModel(model);
				table.getColumnModel().getColumn(0).setCellRenderer(
						new IconRenderer());
				DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
				dtcr.setHorizontalAlignment(SwingConstants.RIGHT);

				// Size and date columns are right-aligned.
				table.getColumnModel().getColumn(2).setCellRenderer(dtcr);
				table.getColumnModel().getColumn(3).setCellRenderer(dtcr);

				// Widths in order for icon, name, size and date; the array must not be longer than
				// the column count.
				setColumnWidths(new int[] { 24, 280, 80, 160 });
			}
		}.launch();
	}

	final int currentPage() {
		// Parses the button text with 1 as the second argument and subtracts one, so "3" yields
		// page index 2.
		return RowConverter.toInt((Object) pageButton
				.getText(), 1) - 1;
	}

	private void setColumnWidths(int[] widths) {
		TableColumnModel columns = table.getColumnModel();
		for (int i = 0; i < widths.length; i++) {
			columns.getColumn(i).setPreferredWidth(widths[i]);
		}
	}

	protected void deleteSelected() {
		final int[] idx = table.getSelectedRows();
		// Nothing happens without a selection or if the user declines the confirmation.
		if (idx.length > 0 && ErrorLogger.confirm()) {
			// The indices and the current model's row list are captured up front, so the
			// background loop deletes what was selected even if items is replaced meanwhile.
			final List rowData = ((MapTableModel) table.getModel()).rows;
			new BackgroundTask(window) {
				public void execute() throws Exception {
					String name;
					for (int i = 0; i < idx.length; i++) {
						name = path
								+ ((HashMap) rowData.get(idx[i])).get("NAME");
						setStatus(name);
						// An exception from a delete ends the loop, so later rows are not deleted.
						window.connection.delete(name);
					}
				}

				public void finished() {
					// Reloads the page to drop the removed rows.
					refreshPage();
				}
			}.launch();
		}
	}

	protected void uploadFiles() {
		FileChooser fc = new FileChooser(lastDirectory);
		// Only files matching allowedExtensions are offered; multi-selection lets one dialog pick
		// several files.
		fc.setFileFilter(new ExtensionFilter(allowedExtensions));
		fc.setMultiSelectionEnabled(true);
		ComponentRegistry.initChooser(fc);
		fc.setDialogTitle(LocaleSettings.getString("swing.Open"));
		if (fc.showOpenDialog(ComponentRegistry.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
			final File[] selectedFiles = fc.getSelectedFiles();
			new BackgroundTask(window) {
				public void execute() throws Exception {
					for (int i = 0; i < selectedFiles.length; i++) {
						// After the loop, lastDirectory holds the path of the last uploaded file.
						lastDirectory = selectedFiles[i].getPath();
						// Each file goes into this folder under its local name, e.g. path "docs/"
						// and "a.png" give "docs/a.png".
						String path2 = path + selectedFiles[i].getName();
						setStatus(path2);
						FileInputStream fis = new FileInputStream(
								selectedFiles[i]);
						try {
							window.connection.upload(fis, path2);
						} finally {
							// The stream is closed even when upload throws; that exception then
							// stops the remaining uploads.
							fis.close();
						}
					}
				}

				public void finished() {
					refreshPage();
				}
			}.launch();
		}
		fc.setMultiSelectionEnabled(false);
	}

	public void createFolder() {
		try {
			String name = ErrorLogger.input(window, LocaleSettings.getString("swing.Name"), "");
			// Cancelling (null) does nothing; an empty name is reported as an error through the
			// catch below, and any other name goes through DocUtils.toFileName first.
			if (name != null) {
				if (name.length() > 0) {
					window.connection.createFolder(path
							+ DocUtils.toFileName(name));

				} else {
					throw new HgException(LocaleSettings.getString("swing.CanNotNull", 
					                                            LocaleSettings.getString("swing.Name")));
				}
			}
		} catch (Exception e) {
			ErrorLogger.showError(window, e);
		}
	}

	public void removeCurrentFolder() {
		try {
			// Strips the trailing slash the constructor added, so "docs/reports/" is deleted as
			// "docs/reports", then asks the client to reload the parent node.
			window.connection.delete(path.endsWith("/") ? path
					.substring(0, path.length() - 1) : path);
			window.reloadParent();
		} catch (Exception e) {
			ErrorLogger.showError(window, e);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Case-insensitive substring match against the name column, covering only the rows of the
		// current page.
		String s = searchField.getText().toLowerCase();
		if (s.length() == 0) {
			JOptionPane.showMessageDialog(searchField, LocaleSettings.getString("swing.PleaseInput",
			                                                             LocaleSettings.getString("swing.Name")));
			searchField.requestFocus();
			return;
		}
		// Searches from the row after the selection to the end, then wraps to the top up to and
		// including the selected row; e.g. with 10 rows and row 3 selected it checks 4–9, then
		// 0–3. With no selection si is 0 and one pass covers every row.
		int si = table.getSelectedRow() + 1;
		boolean find = false;
		boolean fromHead = (si == 0);
		for (int i = si; i < table.getRowCount(); i++) {
			if (table.getValueAt(i, 1).toString().toLowerCase().indexOf(s) >= 0) {
				table.setRowSelectionInterval(i, i);
				table.scrollRectToVisible(table.getCellRect(i, 0, true));
				find = true;
				break;
			}
		}
		if (!find && !fromHead) {
			for (int i = 0; i <= table.getSelectedRow(); i++) {
				if (table.getValueAt(i, 1).toString().toLowerCase().indexOf(s) >= 0) {
					table.setRowSelectionInterval(i, i);
					table.scrollRectToVisible(table.getCellRect(i, 0, true));
					find = true;
					break;
				}
			}
		}
		if (!find) {
			JOptionPane.showMessageDialog(searchField, LocaleSettings.getString("swing.NotFound"));
		}
	}
}
