package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

/**
 * A library of items kept in a document file under the user's folder, shown as a list of
 * pictures: the current value (a subclass says which) is added to it, an item deleted, dragged
 * onto the page, or opened with a double click.
 */
public abstract class ItemListPanel extends JComponent {
	protected Document2 editor;
	protected String path;
	/** the library document, and its items */
	protected DragData lib;
	protected List items = new ArrayList();
	protected int itemWidth = 96, itemHeight = 48;
	protected ItemGrid panel = new ItemGrid();
	protected JToolBar toolbar = new JToolBar();

	public ItemListPanel(Document2 editor, String path) {
		this.editor = editor;
		this.path = path;
		setLayout(new BorderLayout());
		toolbar.setFloatable(false);
		toolbar.setRollover(true);
		add(toolbar, BorderLayout.NORTH);
		add(new JScrollPane(panel), BorderLayout.CENTER);
		setBorder(javax.swing.BorderFactory.createTitledBorder(getLibTitle()));
		initToolbar();
		layoutSize(1);
		load();
	}

	/** the library file's name in the folder */
	protected abstract String getFileName();

	/** sets itemWidth, itemHeight and the size of the list's cells for the zoom */
	protected abstract void layoutSize(double zoom);

	/** the item as a figure to put on the page */
	protected abstract Figure createItem(int row);

	/** the item as it is dragged */
	protected abstract Object getItemValue(int row);

	public abstract void insertItem(int row, Figure item);

	protected abstract String getItemLabel(Object item);

	/** the option that keeps the library file's path */
	protected abstract String getLibKey();

	/** the option that keeps the label of the item last chosen */
	protected abstract String getStyleKey();

	protected abstract String getLibTitle();

	protected abstract void saveLib();

	/** fills items from lib */
	protected abstract void loadItems();

	/** what the add command adds: a figure, or null for nothing */
	protected abstract Object getCurrentValue();

	protected abstract Figure buildItem(DragData refDoc, int row);

	public abstract BufferedImage renderItem(int row);

	/**
	 * The commands: add the current value, delete the selected item, choose another library file.
	 */
	protected void initToolbar() {
		addButton("add", LocaleSettings.getString("swing.Add"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object value = getCurrentValue();
				if (value instanceof Figure) {
					int row = Math.max(selectedIndex(false) + 1, 0);
					insertItem(Math.min(row, items.size()), (Figure) value);
					saveLib();
					panel.refresh(row);
				}
			}
		});
		addButton("delete", LocaleSettings.getString("swing.Delete"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = selectedIndex(true);
				if (row >= 0) {
					items.remove(row);
					saveLib();
					panel.refresh(Math.min(row, items.size() - 1));
				}
			}
		});
		addButton("open", LocaleSettings.getString("swing.Open"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String file = DocHelper.chooseFile(editor, new String[] { "xdoc" }, getLibFile());
				if (file != null) {
					UserOptions.put(getLibKey(), file);
					load();
				}
			}
		});
	}

	private void addButton(String icon, String tip, ActionListener action) {
		JButton button = new JButton(Resource.getIcon(icon));
		button.setToolTipText(tip);
		button.addActionListener(action);
		toolbar.add(button);
	}

	/**
	 * Called on a double click of an item: puts the item on the page.
	 */
	protected void onOpen() {
		int row = selectedIndex(false);
		if (row >= 0)
			editor.insertFigure(createItem(row));
	}

	/**
	 * The index of the selected item, or -1; with prompt, the user is told to select one first.
	 */
	public int selectedIndex(boolean prompt) {
		int row = panel.getSelectedIndex();
		if (row < 0 && prompt)
			ErrorLogger.showMessage(this, LocaleSettings.getString("doc.Select", getLibTitle()));
		return row;
	}

	/**
	 * The library file: the one chosen last, else the file of the folder.
	 */
	public String getLibFile() {
		return UserOptions.get(getLibKey(), path + "/" + getFileName());
	}

	/**
	 * The file that the library was read from, which it is saved to.
	 */
	public String getStamp() {
		return lib.fileName;
	}

	/**
	 * Reads the library file (an empty library when there is none yet) and shows its items.
	 */
	public void load() {
		String file = getLibFile();
		try {
			lib = new File(file).exists() ? DocExporter.readDocument(file) : new DragData();
		} catch (Exception e) {
			ErrorLogger.log(e);
			lib = new DragData();
		}
		lib.fileName = file;
		loadItems();
		int row = -1;
		for (int i = 0; i < items.size(); i++)
			if (getItemLabel(items.get(i)).equals(UserOptions.get(getStyleKey())))
				row = i;
		panel.refresh(row);
	}

	/**
	 * The list of the library's items, each as its picture and label in a cell of a fixed size.
	 */
	protected class ItemGrid extends JList {
		ItemGrid() {
			setLayoutOrientation(HORIZONTAL_WRAP);
			setVisibleRowCount(-1);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setCellRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
						boolean focus) {
					JLabel label = (JLabel) super.getListCellRendererComponent(list, "", index, selected, focus);
					int row = ((Integer) value).intValue();
					label.setIcon(new ImageIcon(renderItem(row)));
					label.setText(getItemLabel(items.get(row)));
					label.setVerticalTextPosition(SwingConstants.BOTTOM);
					label.setHorizontalTextPosition(SwingConstants.CENTER);
					label.setHorizontalAlignment(SwingConstants.CENTER);
					return label;
				}
			});
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (getSelectedIndex() >= 0)
						UserOptions.put(getStyleKey(), getItemLabel(items.get(getSelectedIndex())));
					if (e.getClickCount() == 2)
						onOpen();
				}
			});
			setDragEnabled(true);
			setTransferHandler(new TransferHandler() {
				public int getSourceActions(JComponent c) {
					return COPY;
				}

				protected Transferable createTransferable(JComponent c) {
					return getSelectedIndex() < 0 ? null : new StringSelection(String.valueOf(getItemValue(getSelectedIndex())));
				}
			});
		}

		/**
		 * Sets the size of a cell.
		 */
		public void updateSize(int width, int height) {
			setFixedCellWidth(width);
			setFixedCellHeight(height);
		}

		/**
		 * Shows the items again, with the row selected.
		 */
		void refresh(final int row) {
			setModel(new AbstractListModel() {
				public int getSize() {
					return items.size();
				}

				public Object getElementAt(int index) {
					return Integer.valueOf(index);
				}
			});
			if (row >= 0 && row < items.size())
				setSelectedIndex(row);
		}
	}
}
