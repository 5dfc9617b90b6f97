package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.hg.data.RowSet;
import com.report.swing.BaseLabelPanel;
import com.report.swing.ColorPopup;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;
import com.report.swing.ToolbarButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The property sheet: the properties of the selected element, or of the document when nothing is
 * selected, in pages (text, content, data, page set, cell, document, format, block), one row a
 * property. A row edits its property with the component that suits it: a font style popup, a
 * chooser of data items, option and item samples, a value picker, a menu of the allowed values, a
 * file, or a text field. Each edit goes to the element at once, as a change that can be undone.
 */
public class FormatCatalog extends JPanel {
	/** the pages, and the properties that each shows; a property of no page shows on page 1 */
	static final String[] PAGE_NAMES = { "text", "content", "data", "pageset", "cell", "document", "format", "block" };
	static final String[][] PAGE_KEYS = {
			{ "text", "content", "title", "fontName", "fontSize", "fontColor", "backColor", "underlineColor", "fontStyle",
					"format" },
			{ "src", "mode", "itemsText", "option", "value", "type", "dataType", "chartType", "chartData", "barcodeType",
					"typeName", "shapeContent", "pathType", "pathData", "condition", "caption", "tooltip", "href" },
			{ "source", "range", "orientation", "dataItem" }, { "source", "dataItem" },
			{ "row", "col", "rowSpan", "colSpan" },
			{ "title", "author", "desc", "keywords", "view", "toolbar" },
			{ "name", "x", "y", "width", "height", "sizeMode", "fillColor", "fillColor2", "gradient", "strokeColor",
					"lineWidth", "dashStyle", "borderSides", "padding", "align", "vAlign", "rotation", "arc", "zIndex", "visible",
					"filter", "filterTarget", "filterParam" },
			{ "direction", "rowHeights", "colWidths" } };
	/** the properties of the text runs, read from the first run of the element */
	static final List TEXT_KEYS = Arrays.asList(new String[] { "fontName", "fontSize", "fontColor", "backColor",
			"underlineColor", "fontStyle" });
	/** the values that a property may take, chosen from a menu */
	static final String[][] CHOICES = { { "align", "left", "center", "right" }, { "vAlign", "top", "center", "bottom" },
			{ "sizeMode", "normal", "autosize", "autowidth", "autoheight", "autoout" }, { "chartType", "bar", "line", "pie" },
			{ "barcodeType", "QRCode", "Code128", "Code39", "EAN13", "PDF417", "DataMatrix" },
			{ "typeName", "rect", "ellipse", "line" }, { "pathType", "shape", "line" }, { "orientation", "column", "row" },
			{ "visible", "true", "false" }, { "view", "text", "table", "page", "web" }, { "filterTarget", "all", "shape", "content" },
			{ "type", "text", "textarea", "button", "check", "radio", "pcheck", "combo", "select", "list", "file", "image", "sign",
					"date", "html", "xdoc", "xlabel", "barcode", "hidden" } };

	public Document2 editor;
	/** the selected field, or the document (DragData) when nothing is selected */
	public Object element;
	public JComponent[] panels = new JComponent[PAGE_NAMES.length];
	public int selectedIndex = 6;
	private LinkedHashMap rows = new LinkedHashMap();
	private JLabel title = new JLabel();
	private JComboBox pageBox = new JComboBox();
	private CatalogContentPanel content = new CatalogContentPanel(this);
	private boolean updating;

	public FormatCatalog(Document2 editor) {
		super(new BorderLayout());
		this.editor = editor;
		JPanel top = new JPanel(new BorderLayout());
		top.add(title, BorderLayout.NORTH);
		top.add(pageBox, BorderLayout.CENTER);
		JButton details = new JButton(Resource.getIcon("setup2"));
		details.setToolTipText(LocaleSettings.getString("doc.Details"));
		details.setMargin(new Insets(0, 0, 0, 0));
		details.addActionListener(new ShowPanelAction(this, null));
		top.add(details, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		content.setLayout(new BorderLayout());
		add(new JScrollPane(content), BorderLayout.CENTER);
		pageBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updating && pageBox.getSelectedItem() != null)
					select(((Page) pageBox.getSelectedItem()).index);
			}
		});
	}

	/**
	 * A page of the sheet, to show for a field.
	 */
	public class Page {
		public final int index;

		Page(int index) {
			this.index = index;
		}

		/**
		 * Shows the field's properties on this page.
		 */
		public void showFor(FieldInstance field) {
			FormatCatalog.this.showFor(field);
			select(index);
		}

		public String toString() {
			return LocaleSettings.getString("doc.Page." + PAGE_NAMES[index]);
		}
	}

	public Page getPage(int index) {
		return new Page(index);
	}

	/**
	 * Shows the properties of the field, or of the document shown when it is null. The same element
	 * again keeps its page and takes the values anew.
	 */
	public void showFor(FieldInstance field) {
		Object old = element;
		element = field != null ? (Object) field : editor.getDragData();
		if (field != null && old instanceof FieldInstance && ((FieldInstance) old).model == field.model || element == old) {
			refresh();
			return;
		}
		title.setText(field != null ? field.getTypeName() + " " + field.model.name
				: LocaleSettings.getString("doc.Page.document"));
		rows.clear();
		Arrays.fill(panels, null);
		Set keys = getKeys();
		updating = true;
		pageBox.removeAllItems();
		int first = -1;
		ArrayList[] pageKeys = new ArrayList[PAGE_NAMES.length];
		for (int i = 0; i < PAGE_NAMES.length; i++) {
			pageKeys[i] = new ArrayList();
			for (int k = 0; k < PAGE_KEYS[i].length && (i == 5 || !(element instanceof DragData)); k++)
				if (keys.remove(PAGE_KEYS[i][k]))
					pageKeys[i].add(PAGE_KEYS[i][k]);
		}
		if (element instanceof FieldInstance)
			pageKeys[1].addAll(keys);
		for (int i = 0; i < PAGE_NAMES.length; i++) {
			JPanel page = new JPanel(new GridBagLayout());
			for (int k = 0; k < pageKeys[i].size(); k++)
				addRow(page, (String) pageKeys[i].get(k));
			if (page.getComponentCount() > 0) {
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.weighty = 1;
				page.add(new JLabel(), c);
				panels[i] = page;
				pageBox.addItem(new Page(i));
				if (first < 0 || i == selectedIndex || i == 6 && (first < 0 || panels[selectedIndex] == null))
					first = i;
			}
		}
		updating = false;
		select(first < 0 ? 6 : first);
	}

	/**
	 * The properties of the element: the document's information, or the element's attributes, with
	 * those of its text runs and its text when it has them.
	 */
	private Set getKeys() {
		TreeSet keys = new TreeSet();
		if (element instanceof DragData) {
			keys.addAll(Arrays.asList(PAGE_KEYS[5]));
			return keys;
		}
		if (element == null)
			return keys;
		FieldInstance field = (FieldInstance) element;
		keys.addAll(field.model.getAttributes().keySet());
		keys.remove("text");
		if (field.getTextRuns().size() > 0) {
			keys.addAll(TEXT_KEYS);
			keys.add("text");
		}
		return keys;
	}

	/**
	 * Shows the page.
	 */
	void select(int index) {
		if (index < 0 || index >= panels.length || panels[index] == null)
			return;
		selectedIndex = index;
		content.removeAll();
		content.add(panels[index], BorderLayout.NORTH);
		updating = true;
		for (int i = 0; i < pageBox.getItemCount(); i++)
			if (((Page) pageBox.getItemAt(i)).index == index)
				pageBox.setSelectedIndex(i);
		updating = false;
		refresh();
		content.revalidate();
		content.repaint();
	}

	/**
	 * Shows each row's value anew.
	 */
	public void refresh() {
		updating = true;
		for (java.util.Iterator it = rows.values().iterator(); it.hasNext();)
			((Row) it.next()).refresh();
		updating = false;
	}

	private void addRow(JPanel page, String key) {
		Row row = createRow(key);
		rows.put(key, row);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(1, 2, 1, 4);
		page.add(new JLabel(key), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		page.add(row.component, c);
	}

	/**
	 * The row of the property, with the component that edits it.
	 */
	private Row createRow(String key) {
		for (int i = 0; i < CHOICES.length; i++)
			if (CHOICES[i][0].equals(key))
				return new MenuRow(key, Arrays.copyOfRange(CHOICES[i], 1, CHOICES[i].length));
		if (key.equals("src"))
			return new FileRow(key);
		JComponent c;
		if (key.endsWith("Color"))
			c = new ColorPopup(null);
		else if (key.equals("gradient"))
			c = new ColorPickerMenu();
		else if (key.equals("fontStyle"))
			c = new FontStylePanel(this);
		else if (key.equals("dataItem"))
			c = new DataItemPanel(this);
		else if (key.equals("toolbar"))
			c = new RefreshToolbarPanel(this);
		else if (key.equals("option"))
			c = new OptionButton(this);
		else if (key.equals("itemsText"))
			c = new ItemExampleButton(this);
		else if (key.equals("value"))
			c = new ValueButton(this);
		else if (key.equals("text") || key.equals("content"))
			c = new InsertMenuPanel(null, editor);
		else
			c = new JTextField();
		if (c instanceof BaseLabelPanel)
			c.setPreferredSize(new java.awt.Dimension(0, 22));
		if (c instanceof ToolbarButton) {
			((ToolbarButton) c).setIcon(Resource.getIcon(c instanceof InsertMenuPanel ? "add" : c instanceof ValueButton ? "edit" : "param"));
			c.setPreferredSize(new java.awt.Dimension(0, 44));
		}
		return new Row(key, c);
	}

	/**
	 * The row of the property: null when it has none.
	 */
	public Row row(String key) {
		return (Row) rows.get(key);
	}

	/**
	 * The property of the element as text: a text property from its first text run, fontStyle as
	 * the style flags that run has ("bold,shadow"), "" when it has none.
	 */
	public String attr(String key) {
		if (element instanceof DragData)
			return ((DragData) element).getString(key);
		if (!(element instanceof FieldInstance))
			return "";
		FieldInstance field = (FieldInstance) element;
		if (key.equals("text"))
			return field.getValue();
		List runs = field.getTextRuns();
		if (TEXT_KEYS.contains(key) && runs.size() > 0) {
			TextAttributeCollector run = (TextAttributeCollector) runs.get(0);
			if (!key.equals("fontStyle"))
				return run.getProperty(key);
			boolean[] flags = { run.bold, run.italic, run.underline > 0, run.strike, run.aboveline, run.shadow, run.outline,
					run.blank, run.emphasis, run.circle, run.rectangle };
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < flags.length; i++)
				if (flags[i])
					sb.append(sb.length() > 0 ? "," : "").append(FieldInstance.FONT_STYLES[i][0]);
			return sb.toString();
		}
		return field.model.getProperty(key);
	}

	/**
	 * Gives the element the property, as a change of the document, and shows the rows anew.
	 */
	public void setAttr(String key, String value) {
		if (updating || editor.isReadOnly())
			return;
		if (element instanceof DragData) {
			((DragData) element).attributes.put(key, value);
			editor.documentChanged();
		} else if (element instanceof FieldInstance) {
			FieldInstance field = (FieldInstance) element;
			field.setProperty(key, value);
			editor.updateItem(field, true);
		}
		refresh();
	}

	/**
	 * The fields of the element's data: the columns of its source query, run on a connection of the
	 * document; null when it has no source or the query fails.
	 */
	public List getFields() {
		if (!(element instanceof FieldInstance) || !(((FieldInstance) element).model instanceof NodeData))
			return null;
		FieldInstance field = (FieldInstance) element;
		try {
			com.hg.sql.Connection2 conn = DocTemplate.createConnection(field.model.context);
			RowSet rs;
			if (field instanceof CrossTableItem)
				rs = ((CrossTableItem) field).queryRowSet(conn);
			else if (field instanceof PageSetNode)
				rs = ((PageSetNode) field).getRowSet(conn);
			else
				rs = DocTemplate.queryRows(conn, ((NodeData) field.model).source);
			return rs.cloneFields();
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
			return null;
		}
	}

	/**
	 * A row: its property, and the component that shows and edits it.
	 */
	public class Row {
		public final String key;
		public JComponent component;

		Row(final String key, final JComponent component) {
			this.key = key;
			this.component = component;
			if (component instanceof BaseLabelPanel || component instanceof InsertMenuPanel)
				component.addPropertyChangeListener("value", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						setAttr(key, getValue());
					}
				});
			final JTextComponent text = textOf(component);
			if (text != null) {
				text.addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent e) {
						if (!getValue().equals(attr(key)))
							setAttr(key, getValue());
					}
				});
				if (text instanceof JTextField)
					((JTextField) text).addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							setAttr(key, getValue());
						}
					});
			}
		}

		String getValue() {
			if (component instanceof BaseLabelPanel)
				return ((BaseLabelPanel) component).getValue();
			if (component instanceof ToolbarButton)
				return ((ToolbarButton) component).getValue();
			JTextComponent text = textOf(component);
			return text == null ? "" : text.getText();
		}

		/**
		 * Shows the element's value of the property.
		 */
		public void refresh() {
			String value = attr(key);
			if (component instanceof ColorPopup)
				((ColorPopup) component).setColorValue(value);
			else if (component instanceof ColorPickerMenu)
				((ColorPickerMenu) component).setColor(value);
			else if (component instanceof BaseLabelPanel)
				((BaseLabelPanel) component).setValue(value);
			else if (component instanceof ToolbarButton)
				((ToolbarButton) component).setValue(value);
			else if (component instanceof JTextComponent)
				((JTextComponent) component).setText(value);
		}
	}

	/** the text component that a row's component edits its value in, or null */
	private static JTextComponent textOf(Component c) {
		if (c instanceof JTextComponent)
			return (JTextComponent) c;
		if (c instanceof ToolbarButton || c instanceof JScrollPane || c instanceof javax.swing.JViewport)
			for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
				JTextComponent text = textOf(((Container) c).getComponent(i));
				if (text != null)
					return text;
			}
		return null;
	}

	/**
	 * A row whose property takes one of a list of values, chosen from a menu.
	 */
	public class MenuRow extends Row {
		private String[] values;
		private int index = -1;

		MenuRow(String key, String[] values) {
			super(key, new JButton());
			this.values = values;
			final JButton button = (JButton) component;
			button.setHorizontalAlignment(JButton.LEFT);
			final JPopupMenu menu = new JPopupMenu();
			for (int i = 0; i < values.length; i++) {
				JMenuItem item = new JMenuItem(values[i]);
				item.addActionListener(new MenuItemListener(this));
				menu.add(item);
			}
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					menu.show(button, 0, button.getHeight());
				}
			});
		}

		/**
		 * Shows the value of the index.
		 */
		public void select(int index) {
			this.index = index;
			((JButton) component).setText(index >= 0 ? values[index] : "");
		}

		/**
		 * The index of the value, or -1.
		 */
		public int lookupIndex(String value) {
			return Arrays.asList(values).indexOf(value);
		}

		/**
		 * Gives the element the value shown.
		 */
		public void commit() {
			if (index >= 0)
				setAttr(key, values[index]);
		}

		public void refresh() {
			String value = attr(key);
			select(lookupIndex(value));
			if (index < 0)
				((JButton) component).setText(value);
		}
	}

	/**
	 * A row whose property is a file: chosen in a file chooser, or, for a component that holds a
	 * document, opened as its source or data, or parsed into its data.
	 */
	public class FileRow extends Row {
		public final FormatCatalog catalog = FormatCatalog.this;
		private JTextField field = new JTextField();

		FileRow(String key) {
			super(key, new JPanel(new BorderLayout()));
			component.add(field, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			addButton(buttons, "open", new OpenDataListener(this));
			if (element instanceof FieldInstance && ((FieldInstance) element).model instanceof EntityData) {
				addButton(buttons, "xdoc&edit", new OpenSourceListener(this));
				addButton(buttons, "refresh", new ParseSourceListener(this));
			}
			component.add(buttons, BorderLayout.EAST);
			field.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					applyValue(field.getText());
				}
			});
		}

		private void addButton(JPanel buttons, String icon, ActionListener action) {
			JButton button = new JButton(Resource.getIcon(icon));
			button.setMargin(new Insets(0, 0, 0, 0));
			button.addActionListener(action);
			buttons.add(button);
		}

		public String key() {
			return attr(key);
		}

		public void applyValue(String value) {
			setAttr(key, value);
		}

		public void refresh() {
			field.setText(attr(key));
		}
	}
}
