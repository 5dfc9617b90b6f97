/*
 * Renders a Swing component described by element attributes onto a document canvas. paint builds
 * the component only when compType, value, border, font name, font color or font size differ from
 * the values cached in the fields, so repeated paints reuse it. Every paint then sizes the
 * component to the element, updates orientation for size-dependent types, handles background
 * transparency, and prints the component and its children through paintComponentTree. applyStyle
 * applies the shared font and foreground to the built parts, and buildTreeModel with buildTreeNode
 * turns tab-indented text into tree nodes. A failure during painting is drawn as an error on the
 * canvas instead of being thrown.
 */
package com.beldarex.doc;

import com.alvotec.util.ClsUtil;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.RowConverter;
import com.hg.xdoc.ExtEle;
import com.hg.jpdviewer.CalendarPanel;
import com.report.swing.ComponentRegistry;
import com.report.swing.MapTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class EleSwing extends ExtEle {
	/**
	 * Attribute values from the last build, compared at the top of paint to decide whether the
	 * component must be rebuilt.
	 */
	private String compType = "";
	private String value = "";
	private String border = "";
	private String fontName = "";
	private String fontColor = "";
	/**
	 * Background the component had before it was made transparent, restored when the element loses
	 * its fill.
	 */
	private Color savedBackground = null;
	private JComponent component = null;
	private Font font;
	/**
	 * Fully transparent black. The background check in paint compares against this exact instance,
	 * so the transparent color is never saved as the original background.
	 */
	final private static Color transparentColor = new Color(0, 0, 0, 0);

	public void paint(Graphics2D canvas) {
		try {
			String compType = getAttribute("compType", "text");
			String value = getAttribute("value", "");
			String fontName = getAttribute("fontName", XFont.defaultFontName);
			String fontColor = getAttribute("fontColor", "");
			int fontSize = RowConverter.toInt((Object) getAttribute("fontSize", ""), XFont.defaultFontSize);
			String border = getAttribute("border", "");
			// Rebuild on the first paint or when any attribute changed. component is tested first,
			// and this.font is set on every rebuild, so this.font is non-null whenever its size is
			// read.
			if (component == null || !compType.equals(this.compType) || !value.equals(this.value)
					|| !border.equals(this.border) || !fontName.equals(this.fontName) || !fontColor.equals(this.fontColor)
					|| fontSize != this.font.getSize()) {
				this.compType = compType;
				this.value = value;
				this.fontColor = fontColor;
				this.fontName = fontName;
				Color fcolor = ColorUtil.parseColor(fontColor, null);
				this.font = XFont.createFont(this.fontName, Font.PLAIN, fontSize, value);
				this.border = border;
				// A fresh component has its own default background, so the one saved from the
				// previous component no longer applies.
				savedBackground = null;
				component = null;
				if (this.compType.equals("button")) {
					this.component = new JButton(value);
				} else if (this.compType.equals("label")) {
					this.component = new JLabel(value);
				} else if (this.compType.equals("text")) {
					component = new JTextField(value);
				} else if (this.compType.equals("textarea")) {
					component = new JTextArea(this.value);
					component = new JScrollPane(component);
				} else if (this.compType.equals("spinner")) {
					JSpinner spinner = new JSpinner();
					spinner.setEditor(new JSpinner.NumberEditor(spinner));
					spinner.setValue(new Integer(RowConverter.toInt(value)));
					component = spinner;
				} else if (this.compType.equals("password")) {
					component = new JPasswordField(this.value);
				} else if (this.compType.equals("combo")) {
					JComboBox combo = new JComboBox();
					combo.addItem(this.value);
					component = combo;
				} else if (this.compType.equals("list")) {
					JList list = new JList(this.value.split("\n"));
					component = new JScrollPane(list);
				} else if (this.compType.equals("check")) {
					String[] values = this.value.split(",");
					// value is "label,flag". For example, "Agree,true" gives a checked box
					// labelled Agree, while "Agree" alone or any flag other than "true" leaves it
					// unchecked.
					JCheckBox checkBox = new JCheckBox(values[0]);
					checkBox.setSelected(values.length > 1 && values[1].equals("true"));
					component = checkBox;
				} else if (this.compType.equals("radio")) {
					String[] values = this.value.split(",");
					JRadioButton radio = new JRadioButton(values[0]);
					radio.setSelected(values.length > 1 && values[1].equals("true"));
					component = radio;
				} else if (this.compType.equals("progress")) {
					component = new JProgressBar((getWidth() > getHeight()) ? JProgressBar.HORIZONTAL : JProgressBar.VERTICAL,
							0, 100);
					// Any exception from parsing or setting the value is swallowed, so the bar
					// still paints at its default value.
					try {
						((JProgressBar) component).setValue(RowConverter.toInt(this.value));
						((JProgressBar) component).setStringPainted(true);
					} catch (Exception e) { // ignore
					}
				} else if (this.compType.equals("slider")) {
					component = new JSlider((getWidth() > getHeight()) ? JSlider.HORIZONTAL : JSlider.VERTICAL, 0, 100, 0);
					((JSlider) component).setMajorTickSpacing(10);
					((JSlider) component).setMinorTickSpacing(1);
					try {
						((JSlider) component).setValue(RowConverter.toInt(this.value));
					} catch (Exception e) { // ignore
					}
				} else if (this.compType.equals("table")) {
					// The first line gives column titles and each later line gives a row, all
					// comma separated, and columns are keyed "0", "1" and so on. For example,
					// "Name,Age\nAl,3" yields keys {"0","1"} and one record {0=Al, 1=3}. Row cells
					// beyond the title count are dropped, and an empty value leaves no component.
					if (this.value.length() > 0) {
						String[] lines = this.value.split("\n");
						String[] values = lines[0].split(",");
						String[] keys = new String[values.length];
						for (int i = 0; i < values.length; i++)
							keys[i] = String.valueOf(i);
						ArrayList records = new ArrayList();
						for (int i = 1; i < lines.length; i++) {
							HashMap rec = new HashMap();
							String[] rowValues = lines[i].split(",");
							for (int n = 0; n < rowValues.length && n < keys.length; n++)
								rec.put(String.valueOf(n), rowValues[n]);
							records.add(rec);
						}
						JTable table = new JTable(new MapTableModel(keys, values, null, records));
						table.setRowHeight(24);
						// JTable normally puts its header into an enclosing scroll pane only when
						// added to a displayed hierarchy, which never happens here. The header is
						// therefore styled and installed explicitly.
						JScrollPane component = new JScrollPane(table);
						applyStyle(table.getTableHeader(), fcolor);
						component.setColumnHeaderView(table.getTableHeader());
						this.component = component;
					}
				} else if (this.compType.equals("tree")) {
					if (this.value.length() > 0) {
						JTree tree = new JTree(buildTreeModel(this.value));
						tree.setRootVisible(false);
						// getRowCount grows as rows expand, so this loop also reaches and expands
						// nested levels, leaving the whole tree open.
						for (int i = 0; i < tree.getRowCount(); i++)
							tree.expandRow(i);
						component = new JScrollPane(tree);
					}
				} else if (this.compType.equals("scrollbar")) {
					// Starts at value 0 with extent 0, over a range of 0 to 100.
					component = new JScrollBar((getWidth() > getHeight()) ? JScrollBar.HORIZONTAL : JScrollBar.VERTICAL, 0,
							0, 0, 100);
					try {
						((JScrollBar) component).setValue(RowConverter.toInt(this.value));
					} catch (Exception e) { // ignore
					}
				} else if (this.compType.equals("toolbar")) {
					JToolBar toolBar = new JToolBar((getWidth() > getHeight()) ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
					// Creates one button per non-empty line, and a line of just "|" becomes a
					// separator.
					String[] values = this.value.split("\n");
					for (int i = 0; i < values.length; i++) {
						if (values[i].length() > 0) {
							if (values[i].equals("|"))
								ComponentRegistry.addSeparator(toolBar);
							else {
								JButton button = new JButton(values[i]);
								applyStyle(button, fcolor);
								toolBar.add(button);
							}
						}
					}
					component = toolBar;
				} else if (this.compType.equals("menubar")) {
					JMenuBar menuBar = new JMenuBar();
					String[] values = this.value.split("\n");
					for (int i = 0; i < values.length; i++) {
						if (values[i].length() > 0) {
							JMenu menu = new JMenu(values[i]);
							applyStyle(menu, fcolor);
							menuBar.add(menu);
						}
					}
					component = menuBar;
				} else if (this.compType.equals("menu")) {
					JPopupMenu popuMenu = new JPopupMenu();
					String[] values = this.value.split("\n");
					for (int i = 0; i < values.length; i++) {
						if (values[i].length() > 0) {
							if (values[i].equals("|"))
								popuMenu.addSeparator();
							else {
								JMenuItem menuItem = new JMenuItem(values[i]);
								applyStyle(menuItem, fcolor);
								popuMenu.add(menuItem);
							}
						}
					}
					component = popuMenu;
				} else if (this.compType.equals("split")) {
					// The two empty buttons only fill the panes so the divider shows. value is the
					// divider location in pixels.
					JSplitPane splitPane = new JSplitPane(
							(getWidth() > getHeight()) ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
							new JButton(), new JButton());
					splitPane.setDividerSize(6);
					splitPane.setDividerLocation(RowConverter.toInt(this.value));
					component = splitPane;
				} else if (this.compType.equals("tab")) {
					JTabbedPane comp = new JTabbedPane();
					String[] values = this.value.split("\n");
					for (int i = 0; i < values.length; i++)
						if (values[i].length() > 0)
							comp.addTab(values[i], new JLabel());
					component = comp;
				} else if (this.compType.equals("border")) {
					component = new JPanel();
				} else if (this.compType.equals("frame")) {
					// Frames are resizable, closable, maximizable and iconifiable, while dialogs
					// are only closable.
					component = new JInternalFrame(this.value, true, true, true, true);
				} else if (this.compType.equals("dialog")) {
					component = new JInternalFrame(this.value, false, true, false, false);
				} else if (this.compType.equals("filechooser")) {
					JFileChooser comp = new JFileChooser();
					comp.setSelectedFile(new File(this.value));
					component = comp;
				} else if (this.compType.equals("colorchooser")) {
					JColorChooser comp = new JColorChooser();
					comp.setColor(ColorUtil.parseColor(this.value, Color.WHITE));
					component = comp;
				} else if (this.compType.equals("calendar")) {
					CalendarPanel comp = new CalendarPanel();
					comp.setDate(RowConverter.toDate(this.value, new Date()));
					component = comp;
				} else if (this.compType.length() > 0) {
					// Any other type is taken as a fully qualified class name and instantiated
					// reflectively, and value becomes its tooltip. A missing class or a
					// non-JComponent ends in the error drawing at the end of paint.
					component = (JComponent) Class.forName(this.compType).newInstance();
					component.setToolTipText(this.value);
				}
				if (component != null) {
					// For scroll panes, the wrapped view gets the font and color, not the pane.
					if (component instanceof JScrollPane) {
						if (((JScrollPane) component).getViewport().getView() != null)
							applyStyle(((JScrollPane) component).getViewport().getView(), fcolor);
					} else
						applyStyle(component, fcolor);
					// Without a named border, labels get a 2-pixel empty border and other types
					// keep their default.
					if (border.equals("raised"))
						component.setBorder(BorderFactory.createRaisedBevelBorder());
					else if (border.equals("lower"))
						component.setBorder(BorderFactory.createLoweredBevelBorder());
					else if (border.equals("etched"))
						component.setBorder(BorderFactory.createEtchedBorder());
					else if (border.equals("empty"))
						component.setBorder(BorderFactory.createEmptyBorder());
					else if (compType.equals("label"))
						component.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
					if (this.compType.equals("border")) {
						// Wraps whatever border the panel already has, default or from the border
						// attribute, in a title that shows value in the element font.
						TitledBorder tborder = BorderFactory.createTitledBorder(component.getBorder(), this.value);
						tborder.setTitleFont(this.font);
						component.setBorder(tborder);
					}
				}
			}
			// Runs on every paint, cached or not, so size and orientation follow the element's
			// current bounds.
			if (component != null) {
				component.setSize(getWidth(), getHeight());
				this.compType = compType;
				this.value = value;
				this.border = border;
				if (compType.equals("progress"))
					((JProgressBar) component).setOrientation((getWidth() > getHeight()) ? JProgressBar.HORIZONTAL
							: JProgressBar.VERTICAL);
				else if (compType.equals("slider")) {
					((JSlider) component).setOrientation((getWidth() > getHeight()) ? JSlider.HORIZONTAL : JSlider.VERTICAL);
					// Ticks and labels need room across the slider. A 200x60 slider shows them and
					// 200x40 does not, and a square slider never does, because neither side is
					// longer.
					if ((getWidth() > getHeight() && getHeight() >= 48) || (getWidth() < getHeight() && getWidth() >= 48)) {
						((JSlider) component).setPaintTicks(true);
						((JSlider) component).setPaintLabels(true);
					} else {
						((JSlider) component).setPaintTicks(false);
						((JSlider) component).setPaintLabels(false);
					}
				} else if (compType.equals("scrollbar"))
					((JScrollBar) component).setOrientation((getWidth() > getHeight()) ? JScrollBar.HORIZONTAL
							: JScrollBar.VERTICAL);
				else if (compType.equals("toolbar")) {
					((JToolBar) component).setOrientation((getWidth() > getHeight()) ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
				} else if (compType.equals("split")) {
					((JSplitPane) component)
							.setOrientation((getWidth() > getHeight()) ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
				}
				// Without a fill color or fill image, the component's own background is restored.
				// Otherwise the background is made transparent so the element fill shows through,
				// and the original is kept to restore later.
				if (getFillColor() == null && getAttribute("fillImg").length() <= 0) {
					if (this.savedBackground != null)
						component.setBackground(this.savedBackground);
				} else {
					if (component.getBackground() != transparentColor)
						this.savedBackground = component.getBackground();
					component.setBackground(transparentColor);
				}
				if ((component instanceof JProgressBar) && ClsUtil.getSimpleName(canvas).startsWith("GCodeGraphics")) {
					// render the progress bar into an image first, then draw the image
					BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(),
							BufferedImage.TYPE_INT_ARGB);
					// The image matches the component, which was just sized to the element, and is
					// drawn at the canvas origin.
					Graphics graphics = image.getGraphics();
					paintComponentTree(graphics, component);
					graphics.dispose();
					canvas.drawImage(image, null, 0, 0);
				} else
					paintComponentTree(canvas, component);
			}
		} catch (Throwable t) {
			// Catches every Throwable, including reflection and cast failures, and draws it on the
			// canvas instead of propagating it to the caller.
			GraphicsUtil.drawError(canvas, t);
		}
	}

	/**
	 * Uses the font built in paint. The foreground is only changed when fontColor parsed to a
	 * color.
	 */
	private void applyStyle(Component comp, Color fcolor) {
		comp.setFont(this.font);
		if (fcolor != null)
			comp.setForeground(fcolor);
	}

	/**
	 * Each line is a node whose depth is its count of tab characters anywhere in the line, and
	 * depth-0 lines become children of the hidden root. For "A\n\tB\n\t\tC\nD", the root gets A
	 * and D, A gets B, and B gets C. Labels keep their tabs.
	 */
	private TreeModel buildTreeModel(String str) {
		String[] lines = str.split("\n");
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("JTree");
		int tabs = 0;
		for (int i = 0; i < lines.length; i++) {
			tabs = 0;
			for (int n = 0; n < lines[i].length(); n++)
				if (lines[i].charAt(n) == '\t')
					tabs++;
			if (tabs == 0)
				root.add(buildTreeNode(lines, i, tabs));
		}
		return new DefaultTreeModel(root);
	}

	private DefaultMutableTreeNode buildTreeNode(String[] lines, int line, int tabs) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(lines[line]);
		int col = 0;
		// Attaches following lines one level deeper as children and skips deeper ones, because the
		// call for their own parent attaches them. Stops at the first line at this depth or
		// shallower.
		for (int i = line + 1; i < lines.length; i++) {
			col = 0;
			for (int n = 0; n < lines[i].length(); n++)
				if (lines[i].charAt(n) == '\t')
					col++;
			if (col == tabs + 1)
				node.add(buildTreeNode(lines, i, col));
			else if (col <= tabs)
				break;
		}
		return node;
	}

	/**
	 * Prints comp after laying it out. It then repeats this for each visible JComponent child,
	 * using a graphics context clipped and translated to the child's bounds and disposed after
	 * use.
	 */
	private void paintComponentTree(Graphics canvas, JComponent comp) {
		comp.doLayout();
		comp.print(canvas);
		Component child;
		for (int i = 0; i < comp.getComponentCount(); i++) {
			child = comp.getComponent(i);
			child.doLayout();
			if (child instanceof JComponent && child.isVisible()) {
				Graphics2D context = (Graphics2D) canvas.create(child.getX(), child.getY(), child.getWidth(),
						child.getHeight());
				paintComponentTree(context, (JComponent) child);
				context.dispose();
			}
		}
	}
}
