/*
 * Represents one form field on a page and turns its attribute map into a live Swing widget. The
 * constructor settles the type, default value, option list, colours and font without building
 * anything; getComp then builds the widget tree once, and its branch sets mode. setValue and
 * getValue2 turn a string value into widget state and back by reading children at fixed positions,
 * so the child order chosen in getComp must match theirs. The same object is also the action,
 * focus and change listener, the colour-combo renderer and, for tables, the TableModel over the
 * shared rows and columns fields. setLocation scales and places the widget, validateValue checks
 * it, and formatValue produces display text for formatted fields.
 */
package com.hg.jpdviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Holds a single widget in comp that is built lazily and then reused. setValue, getValue2,
 * setEnable, applyFont, setInnerVisible and actionPerformed all cast comp or its children by
 * index, so a change to the nesting in one getComp branch must be repeated in each of them.
 */
public class Item implements ActionListener, FocusListener, ListCellRenderer, ChangeListener, TableModel {
    private Color background;
    private String fontName, format, name, type, value;
    private Rectangle bounds;
    /**
     * alignment comes from the align key of the font attribute. mode stays 0 unless getComp sets
     * it: 1 file types, 2 xselect, 3 video and audio, 4 sign, 5 verify, 6 html, 7 table, 8 pcheck.
     * actionPerformed branches on it, so a plain button keeps mode 0 and navigates.
     */
    private int alignment = JTextField.LEFT, mode = 0;
    private Color foreground;
    /**
     * Default background when the color attribute is absent or unparsable. The combo branch of
     * getComp compares background against this object by reference, so only this exact instance,
     * not another colour that is equal to it, is swapped for white.
     */
    private static final Color transparent = new Color(255, 255, 255, 0);
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Optional renderer supplied from outside. For xlabel fields setValue looks up a public
     * render(String, int, int) method on it by reflection and expects a BufferedImage back; while
     * it is null, xlabel fields keep only their text.
     */
    public static Object xdocRender=null;
    /**
     * Rows of [key, label] pairs. The key is what values hold and compare against, and the label
     * is what the user sees. There is always at least one row, because splitting an empty option
     * string still yields one element.
     */
    private String[][] option;
    /**
     * Gives each box in a multi-option check or radio row 6 pixels of space above and below and
     * none at the sides.
     */
    private static final Border emptyBorder = BorderFactory.createEmptyBorder(6, 0, 6, 0);
    private Map attrs;
    /**
     * error holds the last validation message so focusGained can show it again. rawValue keeps the
     * unformatted value whenever a format is set, because the widget then displays only the
     * formatted text.
     */
    private String error = null, rawValue = "";
    private int fontStyle, fontSize;
    private JComponent comp;

    public Rectangle getRect() {
        return bounds;
    }

    /**
     * Formats the current moment with the given SimpleDateFormat pattern. The constructor uses it
     * to expand the %date%, %time% and %datetime% placeholders.
     */
    public static String date(String p) {
        SimpleDateFormat format = new SimpleDateFormat(p);
        Calendar cal = Calendar.getInstance();
        return format.format(cal.getTime());
    }

    /**
     * Reads attributes only; the widget is built later by getComp. The final setValue call does
     * trigger that build, so a constructed Item already has comp.
     */
    public Item(String name, Rectangle bounds, String type, Map attrs) {
        this.name = name;
        this.bounds = bounds;
        this.type = type;
        // The three aliases are tested against the argument, not the field. Each check therefore
        // sees the original name even after an earlier one has rewritten this.type.
        if (type.equals("image")) {
            this.type = "fileimg";
        }
        if (type.equals("xdoc")) {
            this.type = "file";
        }
        if (type.equals("barcode")) {
            this.type = "textarea";
        }
        this.attrs = attrs;
        // A missing key reads as an empty string, so options and value are non-null unless the map
        // holds an explicit null.
        String options = getOption("option");
        value = getOption("value");
        // Only an exact placeholder is expanded. A value such as "%date% x" is kept literally.
        if (value.equals("%date%")) {
            value = date(DATE_FORMAT);
        } else if (value.equals("%time%")) {
            value = date(TIME_FORMAT);
        } else if (value.equals("%datetime%")) {
            value = date(DATETIME_FORMAT);
        } else if (value.equals("%user%")) {
            value = System.getProperty("user.name", "");
        }

        // Each line becomes one option, split at its first comma only: "1,Yes" gives key 1 and
        // label Yes, "a,b,c" gives key a and label "b,c", and a line with no comma, such as "Red",
        // uses the same text for both key and label.
        String[] a = options.split("\n");
        option = new String[a.length][2];
        for (int i = 0; i < a.length; i++) {
            if (a[i].indexOf(",") >= 0) {
                option[i][0] = a[i].substring(0, a[i].indexOf(","));
                option[i][1] = a[i].substring(a[i].indexOf(",") + 1);
            } else {
                option[i][0] = a[i];
                option[i][1] = a[i];
            }
        }
        // An absent or unparsable color attribute leaves the transparent default, so widgets show
        // what is painted behind them.
        background = ColorParser.parseColor(getOption("color"), transparent);
        format = getOption("format");
        // The font attribute is a semicolon list of key=value pairs, for example
        // name=Serif;size=12;style=bold italic;align=right;color=#ff0000. Entries without '=' and
        // unknown keys are skipped, and a size that is not an integer keeps 14.
        String[] font = getOption("font").split(";");
        fontName = "Dialog";
        fontSize = 14;
        foreground = Color.BLACK;
        fontStyle = 0;
        for (int i = 0; i < font.length; i++) {
            String[] s = font[i].split("=");
            if (s.length > 1) {
                if (s[0].equals("name")) {
                    fontName = s[1];
                } else if (s[0].equals("size")) {
                    try {
                        fontSize = Integer.parseInt(s[1]);
                    } catch (Exception ex1) {
                    }
                } else if (s[0].equals("color")) {
                    // When the font colour cannot be parsed, this falls back to white rather than
                    // to the black set above.
                    foreground = ColorParser.parseColor(s[1], Color.WHITE);
                } else if (s[0].equals("style")) {
                    // Style is matched by substring, so "bolditalic" or "italic,bold" both set
                    // both bits, while any other words are ignored.
                    if (s[1].indexOf("italic") >= 0) {
                        fontStyle |= Font.ITALIC;
                    }
                    if (s[1].indexOf("bold") >= 0) {
                        fontStyle |= Font.BOLD;
                    }
                } else if (s[0].equals("align")) {
                    if (s[1].equals("right")) {
                        alignment = JTextField.RIGHT;
                    } else if (s[1].equals("center")) {
                        alignment = JTextField.CENTER;
                    }
                }
            }
        }
        // If the chosen family cannot render this CJK ideograph, the field uses Dialog instead, so
        // Chinese text stays readable even when the attribute names a Latin-only font.
        if (!new Font(fontName, Font.PLAIN, fontSize).canDisplay('汉')) {
            fontName = "Dialog";
        }
        // setValue calls getComp, so this line builds the widget and shows the initial value.
        setValue(value);
    }

    private String getOption(String key) {
        return getOptionOr(key, "");
    }

    /**
     * The default applies only when attrs is null or lacks the key. A key that is present but
     * mapped to null returns null.
     */
    private String getOptionOr(String key, String defaultValue) {
        String v = defaultValue;
        if (attrs != null && attrs.containsKey(key)) {
            v = (String) attrs.get(key);
        }
        return v;
    }

    /**
     * Builds the widget on the first call and caches it in comp; later calls return the same tree.
     * Each branch fixes a child layout that other methods index into. After the branch, common
     * steps apply the tooltip, background, foreground, border, initial value, enable and visible
     * flags, and an unscaled font.
     */
    public JComponent getComp() {
        if (comp == null) {
            // An empty tooltip becomes null so no blank tooltip appears on hover.
            String tooltip = getOptionOr("tooltip", "");
            if (tooltip.length() == 0) {
                tooltip = null;
            }
            if (type.equals("check")) {
                // With several options, the field is a row of check boxes, one per option and in
                // option order. With one option, it is a bare JCheckBox. Other methods tell the
                // two shapes apart with instanceof JCheckBox.
                if (option.length > 1) {
                    JPanel comp1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    comp1.setOpaque(false);
                    for (int i = 0; i < option.length; i++) {
                        JCheckBox check = new JCheckBox(option[i][1]);
                        if (background != null) {
                            check.setBackground(background);
                            check.setOpaque(false);
                        } else {
                            check.setBackground(Color.WHITE);
                        }
                        check.setToolTipText(tooltip);
                        check.setBorder(emptyBorder);
                        check.setForeground(foreground);
                        comp1.add(check);
                    }
                    comp = comp1;
                } else {
                    comp = new JCheckBox(option[0][1]);
                    comp.setBackground(Color.WHITE);
                }
            } else if (type.equals("radio")) {
                // Mirrors the check branch with radio buttons. They are not put in a ButtonGroup,
                // so setValue clears the unselected buttons itself.
                if (option.length > 1) {
                    JPanel comp1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    comp1.setOpaque(false);
                    for (int i = 0; i < option.length; i++) {
                        JRadioButton check = new JRadioButton(option[i][1]);
                        if (background != null) {
                            check.setBackground(background);
                            check.setOpaque(false);
                        } else {
                            check.setBackground(Color.WHITE);
                        }
                        check.setToolTipText(tooltip);
                        check.setBorder(emptyBorder);
                        check.setForeground(foreground);
                        comp1.add(check);
                    }
                    comp = comp1;
                } else {
                    comp = new JRadioButton(option[0][1]);
                    comp.setBackground(Color.WHITE);
                }
            } else if (type.equals("combo") || type.equals("select")) {
                // combo is editable and accepts free text, while select only picks from the list.
                // Both list option labels, and the chosen index maps back to option keys.
                JComboBox combo = new JComboBox();
                if (background != null) {
                    // An editable combo cannot sensibly show through, so only the default
                    // transparent background is replaced by opaque white here. A background that
                    // was set explicitly is kept.
                    if (background == transparent) {
                        background = Color.WHITE;
                    }
                    combo.setBackground(background);
                    combo.setOpaque(false);
                }
                combo.setBorder(BorderFactory.createEmptyBorder());
                for (int i = 0; i < option.length; i++) {
                    // Tabs in labels are widened to four spaces before display. The option table
                    // keeps the original text.
                    combo.addItem(option[i][1].replaceAll("\t", "    "));
                }
                if (type.equals("combo")) {
                    combo.setEditable(true);
                    // The editor is a separate component, so it gets its own focus listener.
                    // focusGained and focusLost then swap rawValue and the formatted text for
                    // combos too.
                    java.awt.Component editor = combo.getEditor().getEditorComponent();
                    editor.addFocusListener(this);
                    if (background != null) {
                        editor.setBackground(background);
                        if (editor instanceof JComponent) {
                            ((JComponent) editor).setOpaque(false);
                        }
                        if (combo.getComponentCount()>0) {
                            java.awt.Component button = combo.getComponent(0);
                            if (button instanceof JComponent) {
                                ((JComponent) button).setOpaque(false);
                            }
                        }
                    }

                }
                comp = combo;
            } else if (type.equals("color")) {
                comp = createColorCombo();
            } else if (type.equals("textarea")) {
                // The text area sits inside a JScrollPane. setEnable, getValue2, setValue and
                // applyFont reach it through getViewport().getComponent(0).
                JTextArea edit = new JTextArea();
                edit.setLineWrap(true);
                edit.setBorder(BorderFactory.createEmptyBorder());
                edit.setToolTipText(tooltip);
                if (background != null) {
                    edit.setBackground(background);
                    edit.setOpaque(false);
                }
                edit.setForeground(foreground);
                edit.addFocusListener(this);
                JScrollPane sc = new JScrollPane(edit);
                if (background != null) {
                    sc.getViewport().setOpaque(false);
                }
                comp = sc;
            } else if (type.equals("xselect")) {
                JPanel panel = new JPanel(new BorderLayout());
                panel.setOpaque(false);
                JTextField edit = new JTextField();
                if (background != null) {
                    edit.setBackground(background);
                    edit.setOpaque(false);
                }
                edit.setBorder(null);
                JButton button = new JButton(Resource.getIcon("sel"));
                button.setBackground(Color.WHITE);
                button.setBorder(BorderFactory.createEmptyBorder());
                button.addActionListener(this);
                mode = 2;
                panel.add(edit, "Center");
                panel.add(button, "East");
                comp = panel;
            } else if (type.equals("pcheck")) {
                JPanel panel = new JPanel(new BorderLayout());
                panel.setOpaque(false);
                JTextField edit = new JTextField();
                if (background != null) {
                    edit.setBackground(background);
                    edit.setOpaque(false);
                }
                edit.setBorder(null);
                JButton button = new JButton(Resource.getIcon("sel"));
                button.setBackground(Color.WHITE);
                button.setBorder(BorderFactory.createEmptyBorder());
                button.addActionListener(this);
                mode = 8;
                panel.add(edit, "Center");
                panel.add(button, "East");
                comp = panel;
            } else if (type.equals("list")) {
                // The list shows labels, and getValue2 turns the selected indices back into keys,
                // so the order of this array must match option.
                String[] a = new String[option.length];
                for (int i = 0; i < a.length; i++) {
                    a[i] = option[i][1].replaceAll("\t", "    ");
                }
                JList list = new JList(a);
                list.setToolTipText(tooltip);
                if (background != null) {
                    list.setBackground(background);
                    list.setOpaque(false);
                }
                list.setForeground(foreground);
                JScrollPane sc = new JScrollPane(list);
                if (background != null) {
                    sc.getViewport().setOpaque(false);
                }
                comp = sc;
            } else if (type.equals("password")) {
                comp = new JPasswordField();
            } else if (type.equals("button")) {
                JButton button = new JButton();
                button.addActionListener(this);
                comp = button;
            } else if (type.startsWith("file")) {
                JPanel panel = new JPanel(new BorderLayout());
                JTextField edit = new JTextField();
                edit.setBorder(BorderFactory.createEmptyBorder());
                if (background != null) {
                    edit.setBackground(background);
                    edit.setOpaque(false);
                }
                edit.setForeground(foreground);
                panel.add(edit, "Center");
                JButton button = new JButton(Resource.getIcon("open"));
                button.setBackground(Color.WHITE);
                button.setBorder(null);
                if (background != null) {
                    button.setBackground(background);
                    button.setOpaque(false);
                }
                button.addActionListener(this);
                panel.add(button, "East");
                // The save button starts hidden. setValue shows it only once value is non-empty,
                // that is, when there is stored data to write out.
                JButton view = new JButton(Resource.getIcon("save"));
                view.setBorder(null);
                if (background != null) {
                    view.setBackground(background);
                    view.setOpaque(false);
                }
                panel.add(view, "West");
                view.setVisible(false);
                view.addActionListener(this);
                JPanel panel1 = new JPanel(new BorderLayout());
                panel1.setBackground(new Color(0, 0, 0, 0));
                panel1.add(panel, "South");
                DrawPanel area = new DrawPanel();
                if (background != null) {
                    area.setBackground(background);
                    area.setOpaque(false);
                }
                panel1.add(area, "Center");
                // Mode 1 routes both the open and save buttons to the file branch of
                // actionPerformed, which tells them apart by their position in the row.
                mode = 1;
                comp = panel1;
            } else if (type.equals("sign")) {

                // The clear button is added first and the drawing panel second, so the button is
                // child 0 and the DrawPanel is child 1, the index used by getValue2 and
                // actionPerformed.
                JButton button = new JButton(Resource.getIcon("clear"));
                button.addActionListener(this);
                button.setBorder(null);
                if (background != null) {
                    button.setBackground(background);
                    button.setOpaque(false);
                }
                JPanel panel = new JPanel(new BorderLayout());
                panel.setOpaque(false);
                panel.add(button, "South");
                DrawPanel draw = new DrawPanel();
                draw.setDrawingEnabled(true);
                panel.add(draw, "Center");
                mode = 4;
                comp = panel;
            } else if (type.equals("hidden")) {
                // A hidden field is a text area that is never shown and that setLocation never
                // places. It only carries a value.
                JTextArea edit = new JTextArea();
                edit.setVisible(false);
                comp = edit;
            } else if (type.equals("date")) {
                DatePicker date = new DatePicker(this);
                date.setAlignment(alignment);
                comp = date;
            } else if (type.equals("label")) {
                comp = new JLabel();
                ((JLabel) comp).setHorizontalAlignment(alignment);
                if (background != null) {
                    comp.setBackground(background);
                    comp.setOpaque(false);
                }
            } else if (type.equals("time")) {
                // Hour, minute and second spinners in that order; getValue2 and setValue read and
                // write them by index 0 to 2.
                JPanel panel = new JPanel(new GridLayout(1, 3));
                panel.add(new JSpinner());
                panel.add(new JSpinner());
                panel.add(new JSpinner());
                comp = panel;
            } else if (type.equals("datetime")) {
                // The DatePicker is child 0 and the spinner row is child 1. The spinner row keeps
                // a fixed preferred width of 110 pixels at the east side while the date takes the
                // rest.
                JPanel panel = new JPanel(new GridLayout(1, 3));
                panel.add(new JSpinner());
                panel.add(new JSpinner());
                panel.add(new JSpinner());
                panel.setPreferredSize(new Dimension(110, 0));

                JPanel panel1 = new JPanel(new BorderLayout());
                panel1.add(new DatePicker(this), "Center");
                panel1.add(panel, "East");

                comp = panel1;
            } else if (type.equals("spinner")) {
                // The "######" pattern shows plain integers with no grouping separators.
                comp = new JSpinner();
                ((JSpinner) comp).setEditor(new JSpinner.NumberEditor((JSpinner) comp, "######"));
            } else if (type.equals("slider")) {
                // The listener keeps the tooltip showing the current value. A minValue or maxValue
                // that is not an integer leaves JSlider's default bound of 0 or 100.
                comp = new JSlider();
                ((JSlider) comp).addChangeListener(this);
                try {
                    ((JSlider) comp).setMinimum(Integer.parseInt(getOptionOr("minValue", "0")));
                } catch (Exception ex) {
                }
                try {
                    ((JSlider) comp).setMaximum(Integer.parseInt(getOptionOr("maxValue", "100")));
                } catch (Exception ex) {
                }
            } else if (type.equals("video")) {
                // The media file reference is kept in the button's name, which setValue writes.
                // Mode 3 passes it to the viewer when the button is pressed.
                comp = new JButton(Resource.getString("jpd.Play"));
                ((JButton) comp).addActionListener(this);
                mode = 3;
            } else if (type.equals("audio")) {
                comp = new JButton(Resource.getString("jpd.Play"));
                ((JButton) comp).addActionListener(this);
                mode = 3;
            } else if (type.equals("html")) {
                // The scroll pane is added first and the toolbar second, so the editor lives under
                // child 0 and the toolbar is child 1; setInnerVisible hides child 1.
                JEditorPane edit = new JEditorPane();
                edit.setContentType("text/html");
                JPanel panel = new JPanel(new BorderLayout());
                JScrollPane sc = new JScrollPane(edit);
                panel.add(sc, "Center");
                JToolBar bar = new JToolBar();
                panel.add(bar, "North");

                JComboBox fonts = new JComboBox();
                // The font list comes from a comma-separated resource string. Each combo gets a
                // name so actionPerformed can tell which control fired.
                String[] a = Resource.getString("jpd.Fonts").split(",");
                for (int i = 0; i < a.length; i++) {
                    fonts.addItem(a[i]);
                }
                fonts.setPreferredSize(new Dimension(100, 24));
                fonts.setMaximumSize(fonts.getPreferredSize());
                fonts.setMinimumSize(fonts.getPreferredSize());
                fonts.setName("name");
                fonts.addActionListener(this);
                bar.add(fonts);

                JComboBox sizes = new JComboBox();
                a = new String[]{"6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
                for (int i = 0; i < a.length; i++) {
                    sizes.addItem(a[i]);
                }
                sizes.setSelectedItem("14");
                sizes.setPreferredSize(new Dimension(56, 24));
                sizes.setMaximumSize(sizes.getPreferredSize());
                sizes.addActionListener(this);
                sizes.setName("size");
                bar.add(sizes);

                Font p1 = new Font("Dialog", Font.BOLD, 14);
                JButton btnBold = new JButton();
                btnBold.setFont(p1);
                Dimension d1 = new Dimension(24, 24);
                btnBold.setPreferredSize(d1);
                btnBold.setMaximumSize(d1);
                // setAction replaces the button text with the action's name, so the short label is
                // set again afterwards.
                btnBold.setAction(new StyledEditorKit.BoldAction());
                btnBold.setText("B");
                bar.add(btnBold);

                JButton btnItalic = new JButton();
                btnItalic.setFont(p1);
                btnItalic.setPreferredSize(d1);
                btnItalic.setMaximumSize(d1);
                btnItalic.setAction(new StyledEditorKit.ItalicAction());
                btnItalic.setText("I");
                bar.add(btnItalic);

                JButton btnUnderline = new JButton();
                btnUnderline.setFont(p1);
                btnUnderline.setPreferredSize(d1);
                btnUnderline.setMaximumSize(d1);
                btnUnderline.setAction(new StyledEditorKit.UnderlineAction());
                btnUnderline.setText("U");
                bar.add(btnUnderline);

                // The toolbar colour picker reuses the swatch combo but is not editable. Choosing
                // an entry applies it as the foreground colour of the selected text.
                JComboBox colors = createColorCombo();
                colors.setBackground(Color.BLACK);
                colors.addActionListener(this);
                colors.setName("color");
                colors.setEditable(false);
                colors.setPreferredSize(new Dimension(80, 24));
                colors.setMaximumSize(colors.getPreferredSize());
                bar.add(colors);

                JButton btnLeft = new JButton();
                btnLeft.setPreferredSize(d1);
                btnLeft.setMaximumSize(d1);
                btnLeft.setAction(new StyledEditorKit.AlignmentAction("Left Align", StyleConstants.ALIGN_LEFT));
                // Clearing the text left by setAction makes the button show only its drawn icon.
                btnLeft.setText(null);
                btnLeft.setIcon(makeAlignIcon(0));
                bar.add(btnLeft);

                JButton btnCenter = new JButton();
                btnCenter.setPreferredSize(d1);
                btnCenter.setMaximumSize(d1);
                btnCenter.setAction(new StyledEditorKit.AlignmentAction("Center Align", StyleConstants.ALIGN_CENTER));
                btnCenter.setText(null);
                btnCenter.setIcon(makeAlignIcon(1));
                bar.add(btnCenter);

                JButton btnRight = new JButton();
                btnRight.setPreferredSize(d1);
                btnRight.setMaximumSize(d1);
                btnRight.setAction(new StyledEditorKit.AlignmentAction("Right Align", StyleConstants.ALIGN_RIGHT));
                btnRight.setText(null);
                btnRight.setIcon(makeAlignIcon(2));
                bar.add(btnRight);

                if (background != null) {
                    panel.setOpaque(false);
                    sc.setOpaque(false);
                    sc.getViewport().setOpaque(false);
                    edit.setOpaque(false);
                    bar.setOpaque(false);
                }
                mode = 6;
                comp = panel;
            } else if (type.equals("verify")) {
                // Text field (0), code label (1) and refresh button (2). An empty label name means
                // the code is generated locally. setValue stores a non-empty value there, which
                // refreshCaptcha then loads as an image URL.
                JPanel panel = new JPanel(new BorderLayout());
                JTextField edit = new JTextField();
                panel.add(edit, "North");
                JLabel label = new JLabel();
                label.setOpaque(true);
                label.setHorizontalAlignment(JLabel.CENTER);
                label.setBackground(Color.WHITE);
                label.setName("");
                panel.add(label, "Center");
                JButton button = new JButton(Resource.getString("jpd.VerifyChange"));
                button.setBorder(null);
                panel.add(button, "South");
                button.addActionListener(this);
                comp = panel;
                mode = 5;
            } else if (type.equals("table")) {
                // Toolbar is child 0 and the scrolling JTable is child 1. The table uses this Item
                // as its model.
                JPanel panel = new JPanel(new BorderLayout());
                JToolBar bar = new JToolBar();
                bar.setBorder(null);
                bar.setRollover(true);
                bar.setFloatable(false);
                mode = 7;
                JButton button = new JButton(Resource.getString("jpd.Add"), Resource.getIcon("add"));
                button.addActionListener(this);
                bar.add(button);
                button = new JButton(Resource.getString("jpd.Remove"), Resource.getIcon("remove"));
                button.addActionListener(this);
                bar.add(button);
                panel.add(bar, "North");
                // Columns must be parsed and rows created before the JTable exists, because the
                // table asks the model for its column and row counts as soon as it is built.
                parseColumns(getOption("inputs"));
                rows = new ArrayList();
                JTable table = new JTable(this);
                table.setBorder(null);
                table.setTableHeader(null);
                // Columns are looked up by their name attribute. Every column therefore needs a
                // distinct name for its preferred width to land on the right column.
                for (int i = 0; i < columns.size(); i++) {
                    table.getColumn(getColumnName(i)).setPreferredWidth(getColumnWidth(i));
                }
                table.setRowHeight(24);
                panel.add(new JScrollPane(table), "Center");
                comp = panel;
            } else if (type.equals("xlabel")) {
                // A DrawPanel with a transparent background and an empty name. setValue later puts
                // the text in its name and, when xdocRender is set, renders it into its image.
                DrawPanel area = new DrawPanel();
                area.setBackground(new Color(0, 0, 0, 0));
                area.setScale(1);
                area.setName("");
                comp = area;
            } else {
                // Any type not listed above, including plain text, gets a single-line field with
                // the configured alignment.
                JTextField edit = new JTextField();
                edit.setHorizontalAlignment(alignment);
                edit.addFocusListener(this);
                comp = edit;
            }
            // These settings apply to the outer component. Inner children were styled in their own
            // branch where needed.
            comp.setToolTipText(tooltip);
            if (background != null) {
                comp.setBackground(background);
                // An editable combo paints its editor separately, so the background is also set on
                // the editor.
                if (type.equals("combo")) {
                    ((JComboBox) comp).getEditor().getEditorComponent().setBackground(background);
                }
                comp.setOpaque(false);
            }
            comp.setForeground(foreground);
            if (type.startsWith("file") || type.equals("sign")) {
                comp.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            } else if (type.equals("table")) {
                comp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            } else {
                comp.setBorder(null);
            }
            // comp is already assigned at this point, so the getComp call inside setValue returns
            // it instead of building again. An empty value leaves the widget at its initial state.
            if (value.length() > 0) {
                setValue(value);
            }
            // A missing or empty enable or visible attribute means true; any text other than
            // "true" disables or hides the field.
            String enable = getOptionOr("enable", "true");
            if (enable.length() == 0) {
                enable = "true";
            }
            setEnable(enable.equals("true"));
            String visible = getOptionOr("visible", "true");
            if (visible.length() == 0) {
                visible = "true";
            }
            comp.setVisible(visible.equals("true"));
            // Applies the attribute font at scale 1; setLocation applies it again with the page
            // scale.
            applyFont(1);
        }
        return comp;
    }

    /**
     * Draws a 16 by 16 transparent icon of three lines whose short bottom line sits left (0),
     * centered (1) or right (2). Any other value yields a blank icon.
     */
    private Icon makeAlignIcon(int align) {
        BufferedImage buf = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) buf.getGraphics();
        g.setColor(Color.BLACK);
        if (align == 0) {
            g.drawLine(2, 2, 13, 2);
            g.drawLine(2, 6, 13, 6);
            g.drawLine(2, 10, 8, 10);
        } else if (align == 1) {
            g.drawLine(4, 2, 10, 2);
            g.drawLine(2, 6, 13, 6);
            g.drawLine(4, 10, 10, 10);
        } else if (align == 2) {
            g.drawLine(2, 2, 13, 2);
            g.drawLine(2, 6, 13, 6);
            g.drawLine(8, 10, 13, 10);
        }
        g.dispose();
        return new ImageIcon(buf);
    }

    /**
     * Editable combo of thirteen standard colours stored as "#rrggbb" strings; red, for example,
     * becomes "#ff0000". This object renders each entry as a colour swatch, and users may also
     * type a code by hand.
     */
    private JComboBox createColorCombo() {
        JComboBox combo = new JComboBox();
        combo.setEditable(true);
        combo.setRenderer(this);
        Color[] c = new Color[]{Color.black, Color.darkGray, Color.gray, Color.lightGray, Color.red, Color.magenta, Color.pink, Color.blue, Color.cyan, Color.green, Color.orange, Color.yellow, Color.white};
        for (int i = 0; i < c.length; i++) {
            combo.addItem("#" + toHex(c[i].getRed()) + toHex(c[i].getGreen()) + toHex(c[i].getBlue()));
        }
        return combo;
    }

    /**
     * Pads to two lowercase hex digits: 10 becomes "0a" and 255 stays "ff". It expects colour
     * components from 0 to 255.
     */
    private String toHex(int i) {
        String s = Integer.toHexString(i);
        if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Swing does not pass setEnabled on to children, so for container shapes each inner control is
     * switched as well before the outer component.
     */
    public void setEnable(boolean b) {
        if (type.equals("check")) {
            if (!(comp instanceof JCheckBox)) {
                for (int i = 0; i < comp.getComponentCount(); i++) {
                    ((JCheckBox) comp.getComponent(i)).setEnabled(b);
                }
            }
        } else if (type.equals("radio")) {
            if (!(comp instanceof JRadioButton)) {
                for (int i = 0; i < comp.getComponentCount(); i++) {
                    ((JRadioButton) comp.getComponent(i)).setEnabled(b);
                }
            }
        } else if (type.equals("textarea")) {
            ((JTextArea) ((JScrollPane) comp).getViewport().getComponent(0)).setEnabled(b);
        } else if (type.equals("list")) {
            ((JList) ((JScrollPane) comp).getViewport().getComponent(0)).setEnabled(b);
        } else if (type.equals("password")) {
            ((JPasswordField) comp).setEnabled(b);
        } else if (type.equals("date")) {
            ((DatePicker) comp).setEnabled(b);
        } else if (type.startsWith("file")) {
            // For file types this is the row holding the path field and the open and save buttons;
            // the preview panel below is not changed.
            JComponent panel = (JComponent) comp.getComponent(0);
            for (int i = 0; i < panel.getComponentCount(); i++) {
                panel.getComponent(i).setEnabled(b);
            }
        }
        comp.setEnabled(b);
    }

    /**
     * When a format is set, the widget shows formatted text, so the unformatted rawValue is
     * returned instead of reading the widget. Otherwise the value is read according to type, and
     * null becomes "".
     */
    protected String getValue2() {
        if (format.length() > 0) {
            return rawValue;
        }
        comp = getComp();
        String v = "";
        if (type.equals("check")) {
            // The keys of the checked boxes are joined by commas in option order. With options
            // 1,Yes and 2,No both checked, the result is "1,2"; with none checked it is "".
            if (!(comp instanceof JCheckBox)) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < comp.getComponentCount(); i++) {
                    if (((JCheckBox) comp.getComponent(i)).isSelected()) {
                        if (buf.length() > 0) {
                            buf.append(",");
                        }
                        buf.append(option[i][0]);
                    }
                }
                v = buf.toString();
            } else {
                if (((JCheckBox) comp).isSelected()) {
                    // A single box yields its key, or "true" when the key is empty, while
                    // unchecked yields "".
                    v = option[0][0].length() > 0 ? option[0][0] : "true";
                }
            }
        } else if (type.equals("radio")) {
            if (!(comp instanceof JRadioButton)) {
                for (int i = 0; i < comp.getComponentCount(); i++) {
                    if (((JRadioButton) comp.getComponent(i)).isSelected()) {
                        // Later matches overwrite earlier ones, so when several buttons are
                        // selected the last one's key wins.
                        v = option[i][0];
                    }
                }
            } else {
                // A single radio reports its state as "true" or "false", unlike a single check
                // box, which reports its key.
                v = String.valueOf(((JRadioButton) comp).isSelected());
            }
        } else {
            if (type.equals("combo") || type.equals("select")) {
                if (type.equals("select")) {
                    if (option != null) {
                        v = option[((JComboBox) comp).getSelectedIndex()][0];
                    }

                } else {
                    // An index of -1 means the user typed text that matches no option, so the
                    // typed text itself becomes the value.
                    if (option != null && ((JComboBox) comp).getSelectedIndex() >= 0)
                    {
                        v = option[((JComboBox) comp).getSelectedIndex()][0];
                    } else {
                        v = (String) ((JComboBox) comp).getSelectedItem();
                    }
                }
            } else if (type.equals("textarea")) {
                v = ((JTextArea) ((JScrollPane) comp).getViewport().getComponent(0)).getText();
            } else if (type.equals("xselect") || type.equals("pcheck")) {
                v = ((JTextField) comp.getComponent(0)).getText();
            } else if (type.equals("list")) {
                if (option != null) {
                    // Selected rows are mapped back to option keys and joined by commas in
                    // ascending index order.
                    int[] a = ((JList) ((JScrollPane) comp).getViewport().getComponent(0)).getSelectedIndices();
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < a.length; i++) {
                        if (buf.length() > 0) {
                            buf.append(",");
                        }
                        buf.append(option[a[i]][0]);
                    }
                    v = buf.toString();
                }
            } else if (type.equals("password")) {
                v = String.valueOf(((JPasswordField) comp).getPassword());
            } else if (type.equals("button")) {
                v = ((JButton) comp).getText();
            } else if (type.equals("hidden")) {
                v = ((JTextArea) comp).getText();
            } else if (type.equals("date")) {
                v = ((DatePicker) comp).getDate();
            } else if (type.startsWith("file")) {
                // A stored value (a data URL from setValue) takes priority. The open button clears
                // it, so after a new pick the path in the field is read and the file is encoded as
                // data:, the URL-encoded file name, ";base64,", then the contents. A read failure
                // makes the value "".
                if (value.length() > 0) {
                    v = this.value;
                } else {
                    v = ((JTextField) ((JComponent) comp.getComponent(0)).getComponent(0)).getText();
                    if (v.length() > 0) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        InputStream in = null;
                        try {
                            in = new FileInputStream(v);

                            Base64Util.copy(in, out);

                            v = new StringBuffer("data:").append(URLEncoder.encode(new File(v).getName(), "UTF-8")).append(";base64,").append(Base64Util.encode(out.toByteArray())).toString();

                        } catch (Exception ex) {
                            return "";
                        } finally {
                            try {
                                in.close();
                            } catch (Exception ex) {
                            }
                        }

                    }
                }
            } else if (type.equals("label")) {
                v = ((JLabel) comp).getText();
            } else if (type.equals("time") || type.equals("datetime")) {
                StringBuffer buf = new StringBuffer();
                // A datetime's spinners are in its second child, after the DatePicker.
                JComponent spinners = type.equals("time") ? comp : (JComponent) comp.getComponent(1);
                // Out-of-range parts become 0 and each part is padded to two digits: spinners at
                // 7, 5 and 60 give "07:05:00".
                for (int i = 0; i < 3; i++) {
                    JSpinner spinner = (JSpinner) spinners.getComponent(i);
                    int j = 0;
                    try {
                        j = Integer.parseInt(spinner.getValue().toString());
                    } catch (Exception ex1) {
                    }
                    if (i == 0 && (j < 0 || j > 23) || i > 0 && (j < 0 || j > 59)) {
                        j = 0;
                    }
                    if (i > 0) {
                        buf.append(":");
                    }
                    buf.append(j < 10 ? "0" + j : String.valueOf(j));
                }
                v = buf.toString();
                if (type.equals("datetime")) {
                    // With no date chosen the value is the empty date, without a time.
                    String date = ((DatePicker) comp.getComponent(0)).getDate();
                    v = date != null && date.length() > 0 ? date + " " + v : date;
                }
            } else if (type.equals("spinner")) {
                v = ((JSpinner) comp).getValue().toString();
            } else if (type.equals("slider")) {
                v = String.valueOf(((JSlider) comp).getValue());
            } else if (type.equals("video") || type.equals("audio")) {
                // The media reference stored by setValue in the button's name is read back.
                v = ((JButton) comp).getName();
            } else if (type.equals("color")) {
                v = ((JComboBox) comp).getSelectedItem().toString();
            } else if (type.equals("verify")) {
                v = ((JTextField) comp.getComponent(0)).getText();
            } else if (type.equals("sign")) {
                // The image is scanned column by column for any pixel that is not white. A blank
                // pad gives "", and any drawing is written as a PNG data URL. Any exception leaves
                // the value "".
                try {
                    DrawPanel p = ((DrawPanel) comp.getComponent(1));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    boolean isNull = true;
                    for (int i = 0; i < p.image.getWidth(); i++) {
                        for (int j = 0; j < p.image.getHeight(); j++) {
                            if (p.image.getRGB(i, j) != Color.WHITE.getRGB()) {
                                isNull = false;
                                break;
                            }
                        }
                        if (!isNull) {
                            break;
                        }
                    }
                    if (!isNull) {
                        ImageIO.write(p.image, "png", out);
                        v = new StringBuffer("data:").append(URLEncoder.encode(new File(v).getName(), "UTF-8")).append(";base64,").append(Base64Util.encode(out.toByteArray())).toString();
                    }
                } catch (Exception ex) {
                }
            } else if (type.equals("html")) {
                v = ((JEditorPane) ((JScrollPane) comp.getComponent(0)).getViewport().getComponent(0)).getText();
            } else if (type.equals("table")) {
                // Builds CSV: a first line of column names, then one line per row, with cells
                // escaped. Columns a and b with one row {a: "x,y"} give the text a,b, then a
                // newline, then "x,y" in quotes followed by a comma and an empty cell.
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < getColumnCount(); i++) {
                    if (i > 0) {
                        buf.append(",");
                    }
                    buf.append(escapeCsv(getColumnName(i)));
                }
                for (int i = 0; i < getRowCount(); i++) {
                    buf.append("\n");
                    for (int j = 0; j < getColumnCount(); j++) {
                        if (j > 0) {
                            buf.append(",");
                        }
                        buf.append(escapeCsv((String) getValueAt(i, j)));
                    }
                }
                v = buf.toString();
            } else if (type.equals("xlabel")) {
                v = ((DrawPanel) comp).getName();
            } else {
                v = ((JTextField) comp).getText();
            }
        }
        if (v == null) {
            v = "";
        }
        return v;
    }

    /**
     * A field is quoted only when it contains a comma, newline or double quote, and inner quotes
     * are doubled: he said "hi" becomes "he said ""hi""" wrapped in quotes. null becomes "".
     */
    private static String escapeCsv(String v) {
        if (v == null) {
            return "";
        }
        boolean b = false;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == ',' || c == '\n' || c == '\"') {
                b = true;
                break;
            }
        }
        if (b) {
            StringBuffer buf = new StringBuffer();
            buf.append('\"');
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                buf.append(c);
                if (c == '\"') {
                    buf.append('\"');
                }
            }
            buf.append('\"');
            return buf.toString();
        } else {
            return v;
        }
    }

    /**
     * Checks the current widget value. This means a formatted field is checked on its rawValue.
     */
    public boolean validate() {
        String v = getValue2();
        return validateValue(v);
    }

    /**
     * Checks in order: notNull, maxLength, dataType and, for verify fields, the typed code. On
     * success it clears the border and the error; on failure it draws a 2-pixel red border,
     * scrolls into view inside a PageView2 and stores the message. Returns false without throwing.
     */
    private boolean validateValue(String v) {
        try {
            if (getOption("notNull").equals("true") && v.length() == 0) {
                throw new IllegalArgumentException(Resource.getString("jpd.notNull"));
            }
            // A missing, non-numeric or non-positive maxLength means no limit.
            int max = 0;
            try {
                max = Integer.parseInt(getOption("maxLength"));
            } catch (Exception ex) {
            }
            if (max > 0 && v.length() > max) {
                throw new IllegalArgumentException(new StringBuffer(String.valueOf(Resource.getString("jpd.maxLength"))).append(":").append(max).toString());
            }
            // This local shadows the field, so the dataType option is tested here and this.type is
            // used for the verify check below.
            String type = getOption("dataType");
            String f = "";
            // The empty value skips type checks, so an optional numeric field may be left blank.
            if (v.length() > 0) {
                try {
                    if (type.equals("int")) {
                        Integer.parseInt(v);
                    } else if (type.equals("number")) {
                        Double.parseDouble(v);
                    } else if (type.equals("date")) {
                        f = Item.DATE_FORMAT;
                        checkDateFormat(Item.DATE_FORMAT, v);
                    } else if (type.equals("time")) {
                        f = Item.TIME_FORMAT;
                        checkDateFormat(Item.TIME_FORMAT, v);
                    } else if (type.equals("datetime")) {
                        f = Item.DATETIME_FORMAT;
                        checkDateFormat(Item.DATETIME_FORMAT, v);
                    }
                } catch (Exception ex) {
                    // The message joins the localized dataType text, the localized name of the
                    // expected type, and the date pattern when one applies.
                    throw new IllegalArgumentException(new StringBuffer(String.valueOf(Resource.getString("jpd.dataType"))).append(":").append(Resource.getString(type)).append(" ").append(f).toString());
                }
            }
            // Only a locally generated code (label name empty) is compared, ignoring case. A code
            // loaded from a URL is not checked here.
            if (this.type.equals("verify")) {
                JLabel label = (JLabel) comp.getComponent(1);
                if (label.getName().length() == 0 && !((JTextField) comp.getComponent(0)).getText().equalsIgnoreCase(label.getText())) {
                    throw new IllegalArgumentException(Resource.getString("jpd.VerifyError"));
                }
            }
            getComp().setBorder(null);
            setError(null);
        } catch (Exception ex) {
            JComponent c = getComp();
            c.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
            Container parent = c.getParent();
            if (parent instanceof PageView2) {
                ((PageView2) parent).scrollRectToVisible(c.getBounds());
            }
            setError(ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Throws ParseException when the start of value does not match the pattern; the parsed date
     * itself is discarded.
     */
    private void checkDateFormat(String format, String value) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.parse(value);
    }

    /**
     * A non-empty value that fails validation is dropped, and the field keeps its previous content
     * with the error marked. When a format is set, the raw text is kept and the formatted text is
     * what the widget receives. The dispatch below mirrors getValue2 type for type.
     */
    public void setValue(String v) {
        if (v.length() > 0 && !validateValue(v)) {
            return;
        }
        if (format.length() > 0) {
            rawValue = v;
            v = formatValue(v, format);
        }
        comp = getComp();
        if (type.equals("check")) {
            if (!(comp instanceof JCheckBox)) {
                // The comma-separated keys in v check matching boxes, and each other box is
                // cleared. "2" with options 1 and 2 checks only the second box.
                String[] a = v.split(",");
                for (int i = 0; i < comp.getComponentCount(); i++) {
                    JCheckBox b = ((JCheckBox) comp.getComponent(i));
                    b.setSelected(false);
                    for (int j = 0; j < a.length; j++) {
                        if (a[j].equals(option[i][0])) {
                            b.setSelected(true);
                            break;
                        }
                    }
                }
            } else {
                ((JCheckBox) comp).setSelected(v.equals("true") || v.length() > 0 && v.equals(option[0][0]));
            }
        } else if (type.equals("radio")) {
            // Only the first button whose key equals the value is selected. The buttons share no
            // ButtonGroup here, so every other button is cleared explicitly.
            if (!(comp instanceof JRadioButton)) {
                boolean found = false;
                for (int i = 0; i < comp.getComponentCount(); i++) {
                    JRadioButton b = ((JRadioButton) comp.getComponent(i));
                    b.setSelected(!found && v.equals(option[i][0]));
                    if (b.isSelected()) {
                        found = true;
                    }
                }
            } else {
                ((JRadioButton) comp).setSelected(v.equals("true") || v.length() > 0 && v.equals(option[0][0]));
            }
        } else {
            if (type.equals("combo") || type.equals("select")) {
                if (option != null) {
                    // The value is matched against option keys. An editable combo falls back to
                    // showing v as typed text, while a select with no match keeps its previous
                    // selection.
                    boolean found = false;
                    for (int i = 0; i < option.length; i++) {
                        if (v.equals(option[i][0])) {
                            ((JComboBox) comp).setSelectedIndex(i);
                            found = true;
                            break;
                        }
                    }
                    if (!found && type.equals("combo")) {
                        ((JComboBox) comp).setSelectedItem(v);
                    }
                } else if (type.equals("combo")) {
                    ((JComboBox) comp).setSelectedItem(v);
                }
            } else if (type.equals("textarea")) {
                JTextArea edit = (JTextArea) ((JScrollPane) comp).getViewport().getComponent(0);
                edit.setText(v);
                // Moves the caret to the start so long text is shown from its first line.
                edit.setCaretPosition(0);
            } else if (type.equals("xselect") || type.equals("pcheck")) {
                ((JTextField) comp.getComponent(0)).setText(v);
            } else if (type.equals("list")) {
                // Keys are first collected as option indices in option order: with keys a, b, c
                // and v "c,a", buf becomes "0,2" and indices 0 and 2 are selected. The length
                // check is needed because splitting an empty buf still returns one empty element;
                // without it an empty match would try to select index 0.
                JList list = (JList) ((JScrollPane) comp).getViewport().getComponent(0);
                String[] b = v.split(",");
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < option.length; i++) {
                    for (int j = 0; j < b.length; j++) {
                        if (b[j].equals(option[i][0])) {
                            if (buf.length() > 0) {
                                buf.append(",");
                            }
                            buf.append(i);
                            break;
                        }
                    }
                }
                b = buf.toString().split(",");
                int[] a = new int[buf.length() > 0 ? b.length : 0];
                for (int i = 0; i < a.length; i++) {
                    try {
                        a[i] = Integer.parseInt(b[i]);
                    } catch (Exception ex1) {
                    }
                }
                list.setSelectedIndices(a);
            } else if (type.equals("password")) {
                ((JPasswordField) comp).setText(v);
            } else if (type.equals("button")) {
                ((JButton) comp).setText(v);
            } else if (type.equals("hidden")) {
                ((JTextArea) comp).setText(v);
            } else if (type.equals("date")) {
                ((DatePicker) comp).setDate(v);
            } else if (type.startsWith("file")) {
                // value always keeps the raw text. A data URL shows its decoded file name: 5 skips
                // "data:" and 8 skips ";base64,", so "data:a%20b.png;base64,..." shows "a b.png".
                // For fileimg the payload is decoded into the preview.
                value = v;
                int s = v.indexOf(";base64,");
                if (v.startsWith("data:") && s > 0) {
                    try {
                        ((JTextField) ((JComponent) comp.getComponent(0)).getComponent(0)).setText(URLDecoder.decode(v.substring(5, s), "UTF-8"));
                    } catch (Exception ex1) {
                    }
                    if (type.equals("fileimg")) {
                        try {
                            loadImage(new ByteArrayInputStream(Base64Util.decode(value.substring(s + 8))));
                        } catch (IOException ex) {
                        }
                    }
                }
                ((JComponent) comp.getComponent(0)).getComponent(2).setVisible(this.value.length() > 0);
            } else if (type.equals("label")) {
                ((JLabel) comp).setText(v);
            } else if (type.equals("time")) {
                // Missing or non-numeric parts become 0, so "9:30" sets 9, 30 and 0.
                String[] a = v.split(":");
                for (int i = 0; i < 3; i++) {
                    JSpinner spinner = (JSpinner) comp.getComponent(i);
                    int j = 0;
                    if (a.length > i) {
                        try {
                            j = Integer.parseInt(a[i]);
                        } catch (Exception ex1) {
                        }
                    }
                    spinner.setValue(new Integer(j));
                }
            } else if (type.equals("datetime")) {
                // A value of up to 10 characters is taken as a date alone with time 00:00:00. A
                // longer value gives its first 10 characters to the date and the text after
                // position 11 to the spinners, so "yyyy-MM-dd HH:mm" sets the seconds to 0.
                // Exactly 11 characters keeps only the date.
                DatePicker date = (DatePicker) comp.getComponent(0);
                JComponent panel = (JComponent) comp.getComponent(1);
                String d = "00:00:00";
                if (v.length() <= 10) {
                    date.setDate(v);
                } else if (v.length() > 11) {
                    date.setDate(v.substring(0, 10));
                    d = v.substring(11);
                } else {
                    date.setDate(v.substring(0, 10));
                }
                String[] a = d.split(":");
                for (int i = 0; i < 3; i++) {
                    JSpinner spinner = (JSpinner) panel.getComponent(i);
                    int j = 0;
                    if (a.length > i) {
                        try {
                            j = Integer.parseInt(a[i]);
                        } catch (Exception ex1) {
                        }
                    }
                    spinner.setValue(new Integer(j));
                }
            } else if (type.equals("spinner")) {
                // A non-integer value is ignored and the spinner keeps its number.
                try {
                    ((JSpinner) comp).setValue(new Integer(Integer.parseInt(v)));
                } catch (Exception ex) {
                }
            } else if (type.equals("slider")) {
                try {
                    ((JSlider) comp).setValue(Integer.parseInt(v));
                    ((JSlider) comp).setToolTipText(v);
                } catch (Exception ex) {
                }
            } else if (type.equals("video") || type.equals("audio")) {
                ((JButton) comp).setName(v);
            } else if (type.equals("color")) {
                ((JComboBox) comp).setSelectedItem(v);
            } else if (type.equals("verify")) {
                ((JLabel) comp.getComponent(1)).setName(v);
                // Stores an image URL or "" in the label's name and then draws a new code or loads
                // the image.
                refreshCaptcha();
            } else if (type.equals("sign")) {
                // a signature is not restored from a value
            } else if (type.equals("html")) {
                ((JEditorPane) ((JScrollPane) comp.getComponent(0)).getViewport().getComponent(0)).setText(v);
            } else if (type.equals("table")) {
                // Parses CSV in the same format getValue2 writes. The first line gives header
                // names, and each later line becomes a HashMap keyed by those names. Quoted fields
                // may contain commas and newlines, and "" stands for one quote. Trace "a,b\n1,2":
                // header [a, b], then one row {a:1, b:2}.
                if (v.length() > 0) {
                    List header = new ArrayList();
                    rows = new ArrayList();
                    int col = 0;
                    Map row = null;
                    boolean inString = false;
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < v.length(); i++) {
                        char c = v.charAt(i);
                        if (inString) {
                            if (c == '\"') {
                                if (i + 1 < v.length()) {
                                    if (v.charAt(i + 1) == '\"') {
                                        buf.append(c);
                                        i++;
                                    } else {
                                        inString = false;
                                    }
                                } else {
                                    inString = false;
                                }
                            } else {
                                buf.append(c);
                            }
                        } else {
                            // Cells beyond the header width are dropped. Header names are only
                            // keys: getValueAt looks cells up by the column names from the inputs
                            // attribute, so only matching names appear in the table.
                            if (c == ',') {
                                if (rows.size() == 0) {
                                    header.add(buf.toString());
                                } else if (col < header.size()) {
                                    row.put(header.get(col), buf.toString());
                                }
                                col++;
                                buf.setLength(0);
                            } else if (c == '\n') {
                                if (rows.size() == 0) {
                                    header.add(buf.toString());
                                } else if (col < header.size()) {
                                    row.put(header.get(col), buf.toString());
                                }
                                col = 0;
                                // A row map is added as soon as its line starts, so a trailing
                                // newline produces one empty row.
                                row = new HashMap();
                                rows.add(row);
                                buf.setLength(0);
                            } else if (c == '\"') {
                                inString = true;
                            } else {
                                buf.append(c);
                            }
                        }
                    }
                    // The last cell is stored only when non-empty, and an absent cell displays as
                    // "" anyway.
                    if (buf.length() > 0) {
                        if (rows.size() == 0) {
                            header.add(buf.toString());
                        } else if (col < header.size()) {
                            row.put(header.get(col), buf.toString());
                        }
                    }
                } else {
                    // An empty value clears the table. rows is created in getComp before any
                    // setValue reaches here.
                    rows.clear();
                }
                ((JTable) ((JScrollPane) comp.getComponent(1)).getViewport().getComponent(0)).updateUI();
            } else if (type.equals("xlabel")) {
                // The name keeps the source text for getValue2. When xdocRender is set, the text
                // is rendered at the unscaled design size, and any failure leaves the previous
                // image in place.
                DrawPanel area = ((DrawPanel) comp);
                area.setName(v);
                if (xdocRender != null) {
                    try {
                        Class clazz = xdocRender.getClass();
                        Method method = clazz.getMethod("render", new Class[]{String.class, int.class, int.class});
                        method.setAccessible(true);
                        area.image = (BufferedImage) method.invoke(xdocRender, v, new Integer(bounds.width), new Integer(bounds.height));
                        area.setPreferredSize(new Dimension(area.image.getWidth(), area.image.getHeight()));
                    } catch (Exception ex) {
                    }
                }
            } else {
                ((JTextField) comp).setText(v);
            }
        }
    }

    /**
     * Font size is truncated after scaling: 14 at scale 1.5 gives 21, and at 0.7 gives 9. Wrapper
     * types get the font on their inner widget, and file types on the path row. Only "time"
     * matches startsWith("time"), so datetime takes the last branch and sets the font on its outer
     * panel.
     */
    private void applyFont(double scale) {
        JComponent comp2 = getComp();
        Font font = new Font(fontName, fontStyle, (int) (fontSize * scale));
        JComponent cc = null;
        if (type.equals("check")) {
            if (!(comp2 instanceof JCheckBox)) {
                for (int i = 0; i < comp2.getComponentCount(); i++) {
                    ((JCheckBox) comp2.getComponent(i)).setFont(font);
                }
            } else {
                cc = comp2;
            }
        } else if (type.equals("radio")) {
            if (!(comp2 instanceof JRadioButton)) {
                for (int i = 0; i < comp2.getComponentCount(); i++) {
                    ((JRadioButton) comp2.getComponent(i)).setFont(font);
                }
            } else {
                cc = comp2;
            }
        } else if (type.equals("textarea")) {
            cc = (JTextArea) ((JScrollPane) comp2).getViewport().getComponent(0);
        } else if (type.equals("list")) {
            cc = (JList) ((JScrollPane) comp2).getViewport().getComponent(0);
        } else if (type.equals("xselect")) {
            cc = (JTextField) ((JPanel) comp2).getComponent(0);
        } else if (type.startsWith("file")) {
            JComponent c = (JComponent) comp2.getComponent(0);
            for (int i = 0; i < c.getComponentCount(); i++) {
                c.getComponent(i).setFont(font);
            }
        } else if (type.startsWith("time")) {
            for (int i = 0; i < comp2.getComponentCount(); i++) {
                comp2.getComponent(i).setFont(font);
            }
        } else {
            cc = comp2;
        }
        if (cc != null) {
            cc.setFont(font);
        }
    }

    /**
     * Hidden fields are never placed. The component is added to the container only if it is not
     * already a child there, then shown and sized from the design rectangle: offset x 10, bounds.x
     * 100 and scale 1.5 give x 160. A wider-than-tall slider runs horizontally.
     */
    public void setLocation(JComponent container, int x, int y, double scale) {
        if (type.equals("hidden")) {
            return;
        }
        JComponent c = getComp();
        if (container != null && c.getParent() != container) {
            container.add(c);
        }
        c.setVisible(true);
        c.setBounds((int) (x + scale * bounds.x), (int) (y + scale * bounds.y), (int) (bounds.width * scale), (int) (bounds.height * scale));
        if (c instanceof JSlider) {
            ((JSlider) c).setOrientation(bounds.width > bounds.height ? JSlider.HORIZONTAL : JSlider.VERTICAL);
        }
        applyFont(scale);
        if (type.equals("xlabel")) {
            ((DrawPanel) c).setScale(scale);
        }
    }

    /**
     * Dispatches on the mode chosen in getComp, so the event source's meaning depends on the field
     * type.
     */
    public void actionPerformed(ActionEvent evt) {
        if (mode == 0) {
            // A plain button passes its option attribute to the viewer. findViewer needs the
            // parent to be a PageView2 or a PageView.
            JpdViewer viewer = findViewer((JComponent) getComp().getParent());
            viewer.go(getOption("option"));
        } else if (mode == 1) {
            JFileChooser chooser = new JFileChooser();
            if (type.equals("fileimg")) {
                chooser.setFileFilter(new ExtensionFileFilter(new String[]{"jpg", "png", "gif"}));
            }
            // Child 1 of the row is the open button; any other source here is the save button at
            // child 2.
            if (evt.getSource() == ((JComponent) comp.getComponent(0)).getComponent(1)) {
                JTextField edit = (JTextField) ((JComponent) comp.getComponent(0)).getComponent(0);
                String s = edit.getText();
                chooser.setSelectedFile(new File(s));
                if (chooser.showOpenDialog(comp) == JFileChooser.APPROVE_OPTION) {
                    if (type.equals("fileimg")) {
                        InputStream in = null;
                        try {
                            in = new FileInputStream(chooser.getSelectedFile().getPath());
                            loadImage(in);
                            edit.setText(chooser.getSelectedFile().getPath());
                            // Clearing value makes getValue2 re-read and encode the newly chosen
                            // file instead of returning the old data. A preview that fails to load
                            // leaves the path and value untouched.
                            value = "";
                        } catch (Exception ex) {
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    } else {
                        edit.setText(chooser.getSelectedFile().getPath());
                        value = "";
                    }
                }
            } else {
                // This branch accepts the data: form that setValue stores, or a file name, a
                // newline, then the base64 payload. Any other value makes the save button do
                // nothing.
                int j = value.indexOf("\n");
                int s = value.indexOf(";base64,");
                String fn = null, data = null;
                if (value.startsWith("data:") && s > 0) {
                    try {
                        fn = URLDecoder.decode(value.substring(5, s), "UTF-8");
                    } catch (Exception ex1) {
                        fn = value.substring(5, s);
                    }
                    data = value.substring(s + 8);
                } else if (j >= 0) {
                    fn = value.substring(0, j);
                    data = value.substring(j + 1);
                }
                if (data != null) {
                    chooser.setSelectedFile(new File(fn));
                    if (chooser.showSaveDialog(comp) == JFileChooser.APPROVE_OPTION) {
                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(chooser.getSelectedFile().getPath());

                            // Decodes the payload and writes it to the chosen file. A failure is
                            // reported in a message dialog, and the stream is closed either way.
                            Base64Util.copy(new ByteArrayInputStream(Base64Util.decode(data)), os);
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(comp, ex.getMessage());
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException ex) {
                                }
                            }
                        }

                    }
                }
            }
        } else if (mode == 2) {
            // Opens the viewer's selection for the option attribute, or runs a script call naming
            // this field when there is no option.
            JpdViewer viewer = findViewer((JComponent) getComp().getParent());
            if (getOption("option").length() > 0) {
                viewer.select(name, getOption("option"));
            } else {
                viewer.go("js:onSelect(\"" + name + "\")");
            }
        } else if (mode == 3) {
            // Plays the reference stored in the button name; an empty name does nothing.
            String file = ((JButton) getComp()).getName();
            if (file.length() > 0) {
                JpdViewer viewer = findViewer((JComponent) getComp().getParent());
                viewer.go(file);
            }
        } else if (mode == 4) {
            // Dropping the image clears the signature, and getValue2 then yields "" because the
            // scan fails on a missing image.
            DrawPanel p = (DrawPanel) comp.getComponent(1);
            p.image = null;
            p.repaint();
        } else if (mode == 5) {
            refreshCaptcha();
        } else if (mode == 6) {
            // Each toolbar combo was given a name in getComp. The StyledEditorKit actions act on
            // the text component that last had focus, since the event source here is a combo box.
            String cmd = ((JComponent) evt.getSource()).getName();
            if ("color".equals(cmd)) {
                JComboBox combo = ((JComboBox) evt.getSource());
                String name = (String) combo.getSelectedItem();
                Color color = ColorParser.parseColor(name, Color.BLACK);
                new StyledEditorKit.ForegroundAction("ForegroundAction_" + name, color).actionPerformed(evt);
                combo.setBackground(color);
                combo.setForeground(color);
            } else if ("name".equals(cmd)) {
                String name = (String) ((JComboBox) evt.getSource()).getSelectedItem();
                new StyledEditorKit.FontFamilyAction("FontFamilyAction_" + name, mapFontName(name)).actionPerformed(evt);
            } else if ("size".equals(cmd)) {
                String size = (String) ((JComboBox) evt.getSource()).getSelectedItem();
                // Sizes come from the fixed list built in getComp, so parseInt always sees a plain
                // integer.
                new StyledEditorKit.FontSizeAction("FontSizeAction_" + size, Integer.parseInt(size)).actionPerformed(evt);
            }
        } else if (mode == 7) {
            JButton button = (JButton) evt.getSource();
            JTable table = (JTable) ((JScrollPane) comp.getComponent(1)).getViewport().getComponent(0);
            if (button.getText().equals(Resource.getString("jpd.Add"))) {
                // Inserts an empty row after the selected one. With no selection, getSelectedRow
                // is -1 and the row goes first. The clamp keeps the index within rows.
                int j = table.getSelectedRow() + 1;
                if (j > rows.size()) {
                    j = rows.size();
                }
                rows.add(j, new HashMap());
                table.updateUI();
            } else if (button.getText().equals(Resource.getString("jpd.Remove"))) {
                // This removes each selected row, from the highest index down. With nothing
                // selected, n is 0 and nothing is removed.
                int n = table.getSelectedRowCount();
                int[] sel = table.getSelectedRows();
                for (int i = n - 1; i >= 0; i--) {
                    if (sel[i] < rows.size()) {
                        rows.remove(sel[i]);
                    }
                }
                if (rows.size() > 0) {
                    // After removal the first remaining row is selected, so a repeated Remove acts
                    // on a defined row.
                    table.setRowSelectionInterval(0, 0);
                }
                table.updateUI();
            }
        } else if (mode == 8) {
            // Builds one check box per option and ticks those whose key is in the current
            // comma-separated value. OK writes the ticked keys back, comma-joined in option order,
            // through setValue, while Cancel changes nothing.
            JCheckBox[] a = new JCheckBox[option.length];
            String[] b = getValue2().split(",");
            for (int i = 0; i < option.length; i++) {
                a[i] = new JCheckBox(option[i][1]);
                for (int j = 0; j < b.length; j++) {
                    if (option[i][0].equals(b[j])) {
                        a[i].setSelected(true);
                        break;
                    }
                }
            }
            if (JOptionPane.showConfirmDialog(getComp(), a, Resource.getString("jpd.Select"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < option.length; i++) {
                    if (a[i].isSelected()) {
                        if (buf.length() > 0) {
                            buf.append(",");
                        }
                        buf.append(option[i][0]);
                    }
                }
                setValue(buf.toString());
            }
        }
    }

    /**
     * Any parent that is not a PageView2 is cast to PageView, so a field placed in another
     * container fails here.
     */
    private JpdViewer findViewer(JComponent parent) {
        if (parent instanceof PageView2) {
            return ((PageView2) parent).owner.jpdViewer;
        } else {
            return ((PageView) parent).viewer.jpdViewer;
        }
    }

    /**
     * Maps six short font labels from the toolbar list to fuller family names, and any other label
     * containing 黑 to 黑体. Every other name passes through unchanged.
     */
    private static String mapFontName(String name) {
        if (name.equals("仿宋")) {
            name = "华文仿宋";
        } else if (name.equals("标宋")) {
            name = "华文中宋";
        } else if (name.equals("魏碑")) {
            name = "华文新魏";
        } else if (name.equals("行楷")) {
            name = "华文行楷";
        } else if (name.equals("楷体")) {
            name = "华文楷体";
        } else if (name.equals("细黑")) {
            name = "华文细黑";
        } else if (name.indexOf("黑") >= 0) {
            name = "黑体";
        }
        return name;
    }

    /**
     * A non-empty label name is loaded as an image from that URL, with no icon on failure.
     * Otherwise a 4-character hex code is drawn in random colours: 0x1a2 pads to "01a2", and
     * longer hex strings keep their first four characters.
     */
    private void refreshCaptcha() {
        JLabel label = (JLabel) comp.getComponent(1);
        if (label.getName().length() > 0) {
            try {
                label.setBackground(Color.WHITE);
                label.setIcon(new ImageIcon(ImageIO.read(new URL(label.getName()))));
            } catch (Exception ex) {
                label.setIcon(null);
            }

        } else {
            Random rand = new SecureRandom();
            String s = Integer.toHexString(Math.abs(rand.nextInt()));
            if (s.length() <= 4) {
                while (s.length() < 4) {
                    s = "0" + s;
                }
            } else {
                s = s.substring(0, 4);
            }
            // Before layout the label height is 0, giving -4, so the size falls back to the field
            // height minus 48, with a floor of 12: a height of 80 gives 32.
            int size = label.getHeight() - 4;
            if (size < 0) {
                size = bounds.height - 48;
            }
            if (size < 12) {
                size = 12;
            }
            label.setFont(new Font("Dialog", Font.PLAIN, size));
            label.setForeground(new Color(Math.abs(rand.nextInt()) % 256, Math.abs(rand.nextInt()) % 256, Math.abs(rand.nextInt()) % 256));
            label.setBackground(new Color(Math.abs(rand.nextInt()) % 256, Math.abs(rand.nextInt()) % 256, Math.abs(rand.nextInt()) % 256));
            label.setText(s);
        }
    }

    /**
     * Shows the image in the DrawPanel of a file field, child 1 of the outer panel. ImageIO.read
     * returns null for formats it cannot read, which leaves the preview empty.
     */
    private void loadImage(InputStream in) throws IOException {
        DrawPanel draw = ((DrawPanel) comp.getComponent(1));
        draw.image = ImageIO.read(in);
        draw.repaint();
    }

    public static void printComp(Graphics g, JComponent comp) {
        paintTree(g, comp, true);
    }

    public static void paintComp(Graphics g, JComponent comp) {
        paintTree(g, comp, false);
    }

    /**
     * Lays out and prints the component, then recurses into each visible JComponent child with a
     * Graphics translated and clipped to that child's bounds. In print mode the background is set
     * to white only while the component prints, then restored.
     */
    private static void paintTree(Graphics g, JComponent comp, boolean printOrPaint) {
        comp.doLayout();
        Color color = comp.getBackground();
        if (printOrPaint) {
            comp.setBackground(Color.WHITE);
        }
        comp.print(g);
        if (printOrPaint) {
            comp.setBackground(color);
        }
        for (int i = 0; i < comp.getComponentCount(); i++) {
            java.awt.Component c = comp.getComponent(i);
            c.doLayout();
            if (c instanceof JComponent && c.isVisible()) {

                Graphics2D g1 = (Graphics2D) g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
                paintTree(g1, (JComponent) c, printOrPaint);
                g1.dispose();
            }
        }
    }

    /**
     * Tries date and time first, then date alone. Text matching neither becomes the current
     * moment, so a date format never fails on bad input.
     */
    private static Date parseDate(String text) {
        Date d;
        try {
            d = new SimpleDateFormat(Item.DATETIME_FORMAT).parse(text);
        } catch (Exception ex) {
            try {
                d = new SimpleDateFormat(Item.DATE_FORMAT).parse(text);
            } catch (Exception ex1) {
                d = new Date();
            }
        }
        return d;
    }

    /**
     * Returns 0 for text that does not parse, so the number formats show 0 instead of failing.
     */
    private static double parseNumer(String text) {
        double n = 0;
        try {
            n = Double.parseDouble(text);
        } catch (Exception ex) {
        }
        return n;
    }

    /**
     * Formats are "d:pattern", n, c, p, u, l, t, cn, cd, cbn, rmb and "n:pattern"; any other
     * format returns the text unchanged. For example "n:#,##0.00" turns 1234.5 into 1,234.50, and
     * p turns 0.25 into 25%. Any exception returns the text as it stood, and n, c and p follow the
     * default locale.
     */
    private static String formatValue(String text, String format) {
        if (text.length() == 0) {
            return text;
        }
        try {
            if (format.startsWith("d:")) {
                SimpleDateFormat dt = new SimpleDateFormat(format.substring(2));
                text = dt.format(parseDate(text));
            } else if (format.equals("n")) {
                text = NumberFormat.getInstance().format(parseNumer(text));
            } else if (format.equals("c")) {
                text = NumberFormat.getCurrencyInstance().format(parseNumer(text));
            } else if (format.equals("p")) {
                text = NumberFormat.getPercentInstance().format(parseNumer(text));
            } else if (format.equals("u")) {
                text = text.toUpperCase();
            } else if (format.equals("l")) {
                text = text.toLowerCase();
            } else if (format.equals("t")) {
                text = text.trim();
            } else if (format.equals("cn")) {
                text = toChineseNumeral(text);
            } else if (format.equals("cd")) {
                Date date = parseDate(text);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Writes the year digit by digit and the month and day as numerals, trimming a
                // leading 一 from 一十 so that 10 reads 十 and 12 reads 十二.
                String[] au = new String[]{"○", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
                String s = String.valueOf(cal.get(Calendar.YEAR));
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < s.length(); i++) {
                    buf.append(au[s.charAt(i) - '0']);
                }
                buf.append("年");
                s = toChineseNumeral(String.valueOf(cal.get(Calendar.MONTH) + 1));
                if (s.startsWith("一十")) {
                    s = s.substring(1);
                }
                buf.append(s).append("月");
                s = toChineseNumeral(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                if (s.startsWith("一十")) {
                    s = s.substring(1);
                }
                buf.append(s).append("日");
                text = buf.toString();
            } else if (format.equals("cbn")) {
                text = toChineseCapital(text);
            } else if (format.equals("rmb")) {
                text = toRmbText(text);
            } else if (format.startsWith("n:")) {
                text = new DecimalFormat(format.substring(2)).format(parseNumer(text));
            }
        } catch (Exception ex) {
        }
        return text;
    }

    private static String toChineseNumeral(String n) {
        return toChineseNumber(n, false);
    }

    private static String toChineseCapital(String n) {
        return toChineseNumber(n, true);
    }

    /**
     * Produces currency text in formal digits. "1005" becomes 壹仟零零伍, the zero run collapses to
     * 壹仟零伍, and 元整 is appended. "12.5" gives 壹拾贰元伍角. Only the first three decimals are written,
     * and an integer part longer than 12 characters gives "".
     */
    private static String toRmbText(String n) {
        String[] units = new String[]{"", "万", "亿"};
        String[] nums = new String[]{"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
        String[] numUnit = new String[]{"", "拾", "佰", "仟", "", "拾", "佰", "仟", "", "拾", "佰", "仟"};
        String negativeStr = "负";
        String left = "", right = "";
        if (n.indexOf(".") >= 0) {
            left = n.substring(0, n.indexOf("."));
            right = n.substring(n.indexOf(".") + 1);
        } else {
            left = n;
            if (left.equals("0")) {
                return new StringBuffer(String.valueOf(nums[0])).append("元整").toString();
            }
        }
        String s = "";
        if (left.length() <= 12) {
            // Walks from the last digit to the first. Every fourth position prepends the group
            // unit for ones, ten-thousands or hundred-millions. A non-zero digit gets its place
            // unit, and a zero is kept only after something has been written.
            for (int i = left.length() - 1; i > -1; i--) {
                if ((left.length() - i - 1) % 4 == 0) {
                    s = new StringBuffer(String.valueOf(units[(left.length() - i - 1) / 4])).append(s).toString();
                }
                if (left.charAt(i) == '-') {
                    s = new StringBuffer(String.valueOf(negativeStr)).append(s).toString();
                } else {
                    int n1 = Integer.parseInt(String.valueOf(left.charAt(i)));
                    if (left.length() - i >= 0 && n1 > 0) {
                        s = new StringBuffer(String.valueOf(nums[n1])).append(numUnit[left.length() - i - 1]).append(s).toString();
                    } else if (n1 > 0 || s.length() > 0) {
                        s = new StringBuffer(String.valueOf(nums[n1])).append(s).toString();
                    }
                }
            }
            // Repeats until no double zero is left, so a run of any length collapses to one zero.
            while (s.indexOf(new StringBuffer(String.valueOf(nums[0])).append(nums[0]).toString()) >= 0) {
                s = s.replaceAll(new StringBuffer(String.valueOf(nums[0])).append(nums[0]).toString(), nums[0]);
            }
            if (s.startsWith(nums[0])) {
                s = s.substring(1);
            } else if (s.startsWith(new StringBuffer(String.valueOf(negativeStr)).append(nums[0]).toString())) {
                s = s.substring(2);
            }
            if (right.length() > 0) {
                if (s.equals(nums[0])) {
                    s = "";
                } else if (s.equals(new StringBuffer(String.valueOf(negativeStr)).append(nums[0]).toString())) {
                    s = negativeStr;
                } else if (s.length() > 0) {
                    s = new StringBuffer(String.valueOf(s)).append("元").toString();
                }
                for (int i = 0; i < right.length() && i < 3; i++) {
                    int n1 = Integer.parseInt(String.valueOf(right.charAt(i)));
                    s = new StringBuffer(String.valueOf(s)).append(nums[n1]).toString();
                    if (i == 0) {
                        s = new StringBuffer(String.valueOf(s)).append("角").toString();
                    } else if (i == 1) {
                        s = new StringBuffer(String.valueOf(s)).append("分").toString();
                    } else if (i == 2) {
                        s = new StringBuffer(String.valueOf(s)).append("厘").toString();
                    }
                }
            } else {
                if (s.length() == 0 || s.equals(nums[0]) || s.equals(new StringBuffer(String.valueOf(negativeStr)).append(nums[0]).toString())) {
                    s = "";
                } else {
                    s = new StringBuffer(String.valueOf(s)).append("元整").toString();
                }

            }
            // Drops a zero placed right before a ten-thousand or hundred-million unit.
            return s.replaceAll(new StringBuffer(String.valueOf(nums[0])).append(units[1]).toString(), units[1]).replaceAll(new StringBuffer(String.valueOf(nums[0])).append(units[2]).toString(), units[2]);
        } else {
            return "";
        }
    }

    /**
     * Same walk as toRmbText, with the informal or formal digit set. A fraction is read digit by
     * digit after 点, so "3.14" gives 三点一四. An empty integer part becomes the zero digit, so "0.5"
     * gives ○点五.
     */
    private static String toChineseNumber(String n, boolean formal) {
        String[] units = new String[]{"", "万", "亿"};
        String negativeStr = "负";
        String[] nums;
        String[] numUnit;
        if (formal) {
            nums = new String[]{"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
            numUnit = new String[]{"", "拾", "佰", "仟", "", "拾", "佰", "仟", "", "拾", "佰", "仟"};
        } else {
            nums = new String[]{"○", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
            numUnit = new String[]{"", "十", "百", "千", "", "十", "百", "千", "", "十", "百", "千"};
        }
        String left = "", right = "";
        if (n.indexOf(".") >= 0) {
            left = n.substring(0, n.indexOf("."));
            right = n.substring(n.indexOf(".") + 1);
        } else {
            left = n;
            if (left.equals("0")) {
                return nums[0];
            }
        }
        String s = "";
        if (left.length() <= 12) {
            for (int i = left.length() - 1; i > -1; i--) {
                if ((left.length() - i - 1) % 4 == 0) {
                    s = new StringBuffer(String.valueOf(units[(left.length() - i - 1) / 4])).append(s).toString();
                }
                if (left.charAt(i) == '-') {
                    s = new StringBuffer(String.valueOf(negativeStr)).append(s).toString();
                } else {
                    int n1 = Integer.parseInt(String.valueOf(left.charAt(i)));
                    if (left.length() - i >= 0 && n1 > 0) {
                        s = new StringBuffer(String.valueOf(nums[n1])).append(numUnit[left.length() - i - 1]).append(s).toString();
                    } else if (n1 > 0 || s.length() > 0) {
                        s = new StringBuffer(String.valueOf(nums[n1])).append(s).toString();
                    }
                }
            }
            while (s.indexOf(new StringBuffer(String.valueOf(nums[0])).append(nums[0]).toString()) >= 0) {
                s = s.replaceAll(new StringBuffer(String.valueOf(nums[0])).append(nums[0]).toString(), nums[0]);
            }
            if (s.startsWith(nums[0])) {
                s = s.substring(1);
            } else if (s.startsWith(new StringBuffer(String.valueOf(negativeStr)).append(nums[0]).toString())) {
                s = s.substring(2);
            }
            if (right.length() > 0) {
                if (s.length() == 0) {
                    s = nums[0];
                }
                if (s.equals(negativeStr)) {
                    s = new StringBuffer(String.valueOf(negativeStr)).append(nums[0]).toString();
                }
                s = new StringBuffer(String.valueOf(s)).append("点").toString();
                for (int i = 0; i < right.length(); i++) {
                    int n1 = Integer.parseInt(String.valueOf(right.charAt(i)));
                    s = new StringBuffer(String.valueOf(s)).append(nums[n1]).toString();
                }
            }
            return s.replaceAll(new StringBuffer(String.valueOf(nums[0])).append(units[1]).toString(), units[1]).replaceAll(new StringBuffer(String.valueOf(nums[0])).append(units[2]).toString(), units[2]);
        } else {
            return "";
        }
    }

    /**
     * Shows any stored error again. For formatted fields it puts rawValue back into the editor so
     * the user edits the unformatted text.
     */
    public void focusGained(FocusEvent e) {
        if (error != null) {
            setError(error);
        }
        if (format.length() > 0) {
            if (e.getSource() instanceof JTextComponent) {
                ((JTextComponent) e.getSource()).setText(rawValue);
            } else if (e.getSource() instanceof JComboBox) {
                ((JComboBox) e.getSource()).setSelectedItem(rawValue);
            }
        }
    }

    /**
     * Validates the text as typed, then for formatted fields stores it as rawValue and displays
     * the formatted form. The formatted text is shown even when validation fails.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            JTextComponent t = (JTextComponent) e.getSource();
            validateValue(t.getText());
            if (format.length() > 0) {
                rawValue = t.getText();
                t.setText(formatValue(rawValue, format));
            }
        } else if (e.getSource() instanceof JComboBox) {
            JComboBox t = (JComboBox) e.getSource();
            validateValue(t.getSelectedItem().toString());
            if (format.length() > 0) {
                rawValue = t.getSelectedItem().toString();
                t.setSelectedItem(formatValue(rawValue, format));
            }
        }
    }

    /**
     * Only a PageView2 parent displays the message; elsewhere the error is only stored.
     */
    private void setError(String error1) {
        this.error = error1;
        if (comp.getParent() instanceof PageView2) {
            ((PageView2) comp.getParent()).showError(error, comp);
        }
    }

    /**
     * Reapplies value. For most types this is the attribute default, but for file types setValue
     * and the open button overwrite value, so it restores the latest stored data instead.
     */
    public void clearValue() {
        setValue(value);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Renders each entry as a swatch: the text is painted in its own background colour, so only
     * the colour shows. Text that cannot be parsed shows white, and the selected entry gets an
     * etched border.
     */
    public java.awt.Component getListCellRendererComponent(JList list, Object value, int i, boolean selected, boolean cellFocus) {
        JLabel label = new JLabel(String.valueOf(value));
        label.setOpaque(true);
        label.setBackground(ColorParser.parseColor(label.getText(), Color.WHITE));
        label.setForeground(label.getBackground());
        if (selected) {
            label.setBorder(BorderFactory.createEtchedBorder());
        }
        return label;
    }

    /**
     * Keeps the slider tooltip equal to its value while it is dragged.
     */
    public void stateChanged(ChangeEvent e) {
        JSlider spinner = (JSlider) comp;
        spinner.setToolTipText(String.valueOf(spinner.getValue()));
    }

    /**
     * Shows or hides only the editing controls and leaves the value visible: the editor of an
     * editable combo, a whole button, the select button of xselect, child 1 of a date picker, the
     * path row of file types, the clear button of sign and the toolbar of html.
     */
    protected void setInnerVisible(boolean b) {
        comp = getComp();
        if (comp instanceof JComboBox) {
            if (((JComboBox) comp).isEditable()) {
                comp.getComponent(0).setVisible(b);
            }
        } else if (comp instanceof JButton) {
            comp.setVisible(b);
        } else if (type.equals("xselect")) {
            comp.getComponent(1).setVisible(b);
        } else if (type.equals("date")) {
            comp.getComponent(1).setVisible(b);
        } else if (type.startsWith("file")) {
            comp.getComponent(0).setVisible(b);
        } else if (type.equals("sign")) {
            comp.getComponent(0).setVisible(b);
        } else if (type.equals("html")) {
            comp.getComponent(1).setVisible(b);
        }
    }

    //columns
    private java.util.List columns;

    /**
     * One HashMap per table row, keyed by column name. getComp creates it, and setValue and the
     * Add and Remove buttons replace or change it.
     */
    private java.util.ArrayList rows;

    /**
     * Uses the same CSV scanner as the table value. The first line lists attribute names such as
     * name,width, and each later line becomes one column map: "name,width\nQty,60\nPrice,80" gives
     * two columns. An empty string leaves columns empty.
     */
    private java.util.List parseColumns(String s) {
        columns = new ArrayList();
        if (s.length() > 0) {
            List header = new ArrayList();
            int col = 0;
            Map row = null;
            boolean inString = false;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (inString) {
                    if (c == '\"') {
                        if (i + 1 < s.length()) {
                            if (s.charAt(i + 1) == '\"') {
                                buf.append(c);
                                i++;
                            } else {
                                inString = false;
                            }
                        } else {
                            inString = false;
                        }
                    } else {
                        buf.append(c);
                    }
                } else {
                    if (c == ',') {
                        if (columns.size() == 0) {
                            header.add(buf.toString());
                        } else if (col < header.size()) {
                            row.put(header.get(col), buf.toString());
                        }
                        col++;
                        buf.setLength(0);
                    } else if (c == '\n') {
                        if (columns.size() == 0) {
                            header.add(buf.toString());
                        } else if (col < header.size()) {
                            row.put(header.get(col), buf.toString());
                        }
                        col = 0;
                        row = new HashMap();
                        columns.add(row);
                        buf.setLength(0);
                    } else if (c == '\"') {
                        inString = true;
                    } else {
                        buf.append(c);
                    }
                }
            }
            if (buf.length() > 0) {
                if (columns.size() == 0) {
                    header.add(buf.toString());
                } else if (col < header.size()) {
                    row.put(header.get(col), buf.toString());
                }
            }
            return columns;
        }
        return new ArrayList();
    }

    // TableModel
    public int getRowCount() {
        // Reads rows without a null check, so rows must exist before a JTable uses this model;
        // getComp assigns it just before creating the table.
        return rows.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * The name attribute is also the key into each row map, so two columns with the same name
     * share one cell. A missing name gives "".
     */
    public String getColumnName(int columnIndex) {
        return getColumnAttr(columnIndex, "name");
    }

    /**
     * A missing or non-numeric width attribute gives 80 pixels.
     */
    public int getColumnWidth(int columnIndex) {
        int r = 80;
        try {
            r = Integer.parseInt(getColumnAttr(columnIndex, "width"));
        } catch (Exception ex) {
        }
        return r;
    }

    private String getColumnAttr(int columnIndex, String key) {
        String s = (String) ((HashMap) columns.get(columnIndex)).get(key);
        return s != null ? s : "";
    }

    public Class getColumnClass(int columnIndex) {
        return String.class;
    }

    /**
     * Every cell can be edited.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // A cell whose key is absent from the row map shows as "".
        String s = (String) ((HashMap) rows.get(rowIndex)).get(getColumnName(columnIndex));
        return s == null ? "" : s;
    }

    /**
     * Stores the edited value in the row map under the column's name, where getValueAt and
     * getValue2 read it back.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        ((HashMap) rows.get(rowIndex)).put(getColumnName(columnIndex), value);
    }

    /**
     * Listeners are not kept. Callers refresh the JTable with updateUI after changing rows.
     */
    public void addTableModelListener(TableModelListener l) {
    }

    public void removeTableModelListener(TableModelListener l) {
    }
}
