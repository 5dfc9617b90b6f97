/*
 * Builds a Swing toolbar that edits style properties of the document editor's current selection.
 * Each control's listener turns a user pick into a call to setStyle, which writes one named
 * property on editor.getSelection() and then updates and refreshes the editor. updateFromShape
 * works in the other direction: it loads a shape's values into the controls while the
 * updatingFromShape flag suppresses the writes those control changes would otherwise cause. Slider
 * changes arrive through this class's stateChanged. Nested combo, preview and renderer classes
 * paint line-style and line-weight samples for the combos' lists and icons.
 */
package com.beldarex.doc;

import com.report.swing.ColorButton;
import com.report.swing.ComponentRegistry;
import com.report.swing.EditableCombo;
import com.report.swing.ErrorLogger;
import com.report.swing.BaseMenuItem;
import com.report.swing.RangeSlider;
import com.report.swing.Resource;
import com.report.swing.SelectableMenuButton;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ShapeStyleToolbar extends DocToolBar implements ChangeListener {

  /**
   * Labels of the two special entries appended to the line-style combo. The combo's listener and
   * StrokePreview compare item text against them to open a dialog or show an icon instead of
   * treating the text as a stroke code.
   */
  private static String textStyleItem = LocaleSettings.getString("swing.Text");
  private static String pathStyleItem = LocaleSettings.getString("doc.CompPath");

  private SelectableMenuButton sizeTypeCombo;
  private ColorButton lineColorButton;
  private ColorButton fillColorButton;
  private ColorButton fillColor2Button;
  private EditableCombo lineStyleCombo;
  private EditableCombo lineWeightCombo;
  public JButton gradualButton;
  private RangeSlider rotateSlider;
  private RangeSlider shapeRotateSlider;
  private RangeSlider marginSlider;
  private RectArcSlider rectArcSlider;
  /**
   * Three toggles in one ButtonGroup; each button's component name ("top", "center" or "bottom")
   * is the value written as "align".
   */
  private JToggleButton[] alignButtons;
  private Document2 editor;
  /**
   * Created on the first showFilterParam call and reused on later calls.
   */
  protected FilterDialog filterDialog;
  private JButton lineRectButton;
  /**
   * Its component name holds the last filter chosen from its popup, starting empty;
   * showFilterParam reads it when the selection is not a FieldInstance.
   */
  private BaseMenuItem filterMenu;

  /**
   * Values for the "sizeType" property, indexed by the size-type menu position, so menu index 2
   * writes "autowidth"; updateFromShape searches this array to map a stored value back to an
   * index.
   */
  private static final String[] sizeTypeNames = { "normal", "autosize", "autowidth", "autoheight", "autofont", "autotip", "autoout" };
  /**
   * True only inside updateFromShape, so control events fired while loading a shape do not write
   * back to it.
   */
  private boolean updatingFromShape = false;

  /**
   * Adds the controls left to right in separated groups: size type, alignment, fill, line,
   * rotation and margin sliders, filter, and a clear-style button.
   */
  public ShapeStyleToolbar(final Document2 editor) {
    super(LocaleSettings.getString("doc.CompPath"));

    this.editor = editor;
    setRollover(true);
    int defaultHeight = ComponentRegistry.defaultHeight();

    // sizeTypes supplies locale key suffixes and iconNames the matching icons; both arrays are
    // walked by the same index, so they must stay the same length.
    String[] sizeTypes = { "Normal", "Auto", "AutoWidth", "AutoHeight", "AutoFont", "AutoTip" };
    sizeTypeCombo = new SelectableMenuButton(LocaleSettings.getString("doc.SizeType"));
    sizeTypeCombo.setMode(1);
    String[] iconNames = new String[] { "fsize", "samewh", "samew", "sameh", "autofont", "autotip" };
    for (int i = 0; i < sizeTypes.length; i++) {
      sizeTypeCombo.addItem(LocaleSettings.getString("doc.Size" + sizeTypes[i]), Resource.getIcon(iconNames[i]));
    }
    sizeTypeCombo.setItemListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        setStyle("sizeType", sizeTypeNames[sizeTypeCombo.getSelectedIndex()]);
      }
    });
    sizeTypeCombo.setSelectedIndex(0);
    add(sizeTypeCombo);

    addSeparator();

    ButtonGroup alignGroup = new ButtonGroup();
    alignButtons = new JToggleButton[3];
    String[] alignNames = new String[] { "top", "center", "bottom" };
    String[] alignLabels = new String[] { "Top", "Center", "Bottom" };
    // One handler serves all three buttons, writing the clicked button's component name, so names
    // set below must be valid align values.
    ActionListener alignHandler = new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        setStyle("align", ((JToggleButton) ev.getSource()).getName());
      }
    };
    for (int i = 0; i < alignNames.length; i++) {
      // Icon keys are built by prefixing "align", giving for example "aligntop" for the first
      // button.
      alignButtons[i] = new JToggleButton(Resource.getIcon("align" + alignNames[i]));
      alignButtons[i].setToolTipText(LocaleSettings.getString("doc.Align" + alignLabels[i]));
      alignButtons[i].setName(alignNames[i]);
      alignButtons[i].addActionListener(alignHandler);
      alignGroup.add(alignButtons[i]);
      add(alignButtons[i]);
    }

    addSeparator();

    // Both fill buttons start with a null color while the line color button starts black.
    fillColorButton = new ColorButton("fillColor", LocaleSettings.getString("doc.FillColor"), "cfill", null);
    fillColorButton.owner = this;
    fillColorButton.setMode(1);
    add(fillColorButton);
    // Starts on the first swatch icon; chooseGradual and updateFromShape replace it to show the
    // current gradient.
    gradualButton = new JButton(ColorPickerMenu.swatchIcons[0]);
    gradualButton.setToolTipText(LocaleSettings.getString("doc.Gradual"));
    add(gradualButton);
    gradualButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        chooseGradual();
      }
    });
    fillColor2Button = new ColorButton("fillColor2", LocaleSettings.getString("doc.FillColor2"), "cfill2", null);
    fillColor2Button.setMode(1);
    fillColor2Button.owner = this;
    add(fillColor2Button);
    JButton fillImgButton = new JButton(Resource.getIcon("cfill&img"));
    fillImgButton.setToolTipText(LocaleSettings.getString("doc.FillImg"));
    fillImgButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // A null result from the image chooser means nothing was picked, so no property is
        // written.
        String imgName = editor.getResources().chooseImage();
        if (imgName != null) {
          setStyle("fillImg", imgName);
        }
      }
    });
    add(fillImgButton);

    addSeparator();

    lineColorButton = new ColorButton("color", LocaleSettings.getString("doc.LineColor"), "cline", Color.BLACK);
    lineColorButton.setMode(1);
    lineColorButton.owner = this;
    add(lineColorButton);
    JButton lineImgButton = new JButton(Resource.getIcon("cline&img"));
    lineImgButton.setToolTipText(LocaleSettings.getString("doc.LineImg"));
    lineImgButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        String imgName = editor.getResources().chooseImageByType(4);
        if (imgName != null) {
          setStyle("strokeImg", imgName);
        }
      }
    });
    add(lineImgButton);

    // Filled with scale values and set to the second entry; every selection writes the selected
    // item as "strokeWidth".
    lineWeightCombo = new LineWeightCombo(this);
    ComponentRegistry.installIcon(lineWeightCombo, Resource.getIcon("lineweight"));
    lineWeightCombo.setToolTipText(LocaleSettings.getString("doc.LineWeight"));
    DocHelper.populateScales(lineWeightCombo);
    lineWeightCombo.setSelectedIndex(1);
    lineWeightCombo.setRenderer(new LineWeightRenderer());
    // Maximum size equals the preferred size so the toolbar layout keeps the combo at width 68
    // instead of stretching it.
    lineWeightCombo.setPreferredSize(new Dimension(68, defaultHeight));
    lineWeightCombo.setMaximumSize(lineWeightCombo.getPreferredSize());
    lineWeightCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        setStyle("strokeWidth", lineWeightCombo.getSelectedItem());
      }
    });
    add(lineWeightCombo);

    // Dash-pattern entries come first and the two special entries are appended last.
    lineStyleCombo = new LineStyleCombo(this);
    ComponentRegistry.installIcon(lineStyleCombo, Resource.getIcon("linestyle"));
    lineStyleCombo.setToolTipText(LocaleSettings.getString("doc.LineStyle"));
    DocHelper.populateDashPatterns(lineStyleCombo);
    lineStyleCombo.addItem(textStyleItem);
    lineStyleCombo.addItem(pathStyleItem);
    lineStyleCombo.setRenderer(new LineStyleRenderer());
    lineStyleCombo.setPreferredSize(new Dimension(68, defaultHeight));
    lineStyleCombo.setMaximumSize(lineStyleCombo.getPreferredSize());
    add(lineStyleCombo);
    lineStyleCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // Closes the list before a modal dialog or prompt may open.
        lineStyleCombo.hidePopup();
        // The text entry opens LineStyleDialog and writes its text only when accepted; the path
        // entry prompts for text and stores it with a "~" prefix, so typing "abc" stores "~abc",
        // which StrokePreview later draws as a path stroke.
        if (lineStyleCombo.getSelectedItem().equals(textStyleItem)) {
          LineStyleDialog lsDlg = new LineStyleDialog(editor);
          lsDlg.display();
          if (lsDlg.accepted) {
            setStyle("strokeStyle", lsDlg.styleText);
          }
        } else if (lineStyleCombo.getSelectedItem().equals(pathStyleItem)) {
          String txt = editor.promptText("");
          if (txt != null) {
            setStyle("strokeStyle", "~" + txt);
          }
        } else {
          // Any other entry is written as-is; StrokePreview reads such text either as a prefixed
          // code or as comma-separated dash lengths.
          setStyle("strokeStyle", lineStyleCombo.getSelectedItem());
        }
      }
    });

    // The button's component name holds the current border-sides value, starting empty;
    // chooseLineRect and updateFromShape always set name and icon together.
    lineRectButton = new JButton(LineRectLibrary.iconFor(""));
    lineRectButton.setName("");
    lineRectButton.setToolTipText(LocaleSettings.getString("doc.LineRect"));
    add(lineRectButton);
    lineRectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        chooseLineRect();
      }
    });

    rectArcSlider = new RectArcSlider(LocaleSettings.getString("doc.RectArc"), "rrect", 0, 40, 1, 5);
    // Slider names start with ":" and double as the property key that stateChanged passes to
    // setStyle.
    rectArcSlider.slider.setName(":arc");
    rectArcSlider.slider.addChangeListener(this);
    rectArcSlider.setMode(1);
    add(rectArcSlider);

    addSeparator();

    // updateFromShape loads rotation, arc and padding into rotateSlider, rectArcSlider and
    // marginSlider; this shape-rotation slider is not loaded there.
    shapeRotateSlider = new RangeSlider(LocaleSettings.getString("doc.ShapeRotate"), "srotate", 0, 360, 15, 90);
    shapeRotateSlider.slider.setName(":srotate");
    shapeRotateSlider.slider.addChangeListener(this);
    shapeRotateSlider.setMode(1);
    add(shapeRotateSlider);

    rotateSlider = new RangeSlider(LocaleSettings.getString("doc.FullRotate"), "rotate", 0, 360, 15, 90);
    rotateSlider.slider.setName(":rotate");
    rotateSlider.slider.addChangeListener(this);
    rotateSlider.setMode(1);
    add(rotateSlider);

    marginSlider = new RangeSlider(LocaleSettings.getString("doc.RectMargin"), "margin", 0, 40, 4, 8);
    marginSlider.slider.setName(":margin");
    marginSlider.slider.addChangeListener(this);
    marginSlider.setMode(1);
    add(marginSlider);

    addSeparator();

    filterMenu = new BaseMenuItem(LocaleSettings.getString("doc.Filter") + ":", "filter");
    filterMenu.setMode(1);
    filterMenu.setName("");
    filterMenu.popupMenu = new FilterPopup(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        JMenuItem src = (JMenuItem) ev.getSource();
        // Writes the chosen item's name as "filter", shows its text in the tooltip and keeps the
        // name on the menu for showFilterParam.
        setStyle("filter", src.getName());
        filterMenu.setToolTipText(LocaleSettings.getString("doc.Filter") + ":" + src.getText());
        filterMenu.setName(src.getName());
      }
    });
    add(filterMenu);
    BaseMenuItem filterTargetMenu = new BaseMenuItem(LocaleSettings.getString("doc.FilterTarget"), "");
    filterTargetMenu.setMode(1);
    // Each pair is the value written and the locale key suffix, so the second item writes
    // ":filterTarget" = "shape" with label key "doc.FilterTargetShape".
    String[][] targetNames = new String[][] { { "all", "All" }, { "shape", "Shape" }, { "content", "Content" } };
    ActionListener targetHandler = new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        setStyle(":filterTarget", ((JMenuItem) ev.getSource()).getName());
      }
    };
    for (int i = 0; i < targetNames.length; i++) {
      JMenuItem targetItem = new JMenuItem(LocaleSettings.getString("doc.FilterTarget" + targetNames[i][1]));
      targetItem.setName(targetNames[i][0]);
      targetItem.addActionListener(targetHandler);
      filterTargetMenu.popupMenu.add(targetItem);
    }
    add(filterTargetMenu);
    JButton paramButton = new JButton(Resource.getIcon("param"));
    paramButton.setToolTipText(LocaleSettings.getString("doc.FilterParam"));
    paramButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        showFilterParam();
      }
    });
    add(paramButton);

    ComponentRegistry.register(this);

    JButton clearButton = new JButton(Resource.getIcon("clear&gshape"));
    clearButton.setToolTipText(LocaleSettings.getString("doc.ClearShapeStyle"));
    clearButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        clearShapeStyle();
      }
    });
    add(clearButton);
  }

  /**
   * Resets the selection's style to the defaults of a fresh Figure(null). Name, position, size and
   * grid keys are removed first so that placement survives the reset.
   */
  protected void clearShapeStyle() {
    DocItem item = editor.getSelection();
    HashMap map = new Figure(null).defaultProperties();
    map.remove("name");
    map.remove("left");
    map.remove("top");
    map.remove("width");
    map.remove("height");
    map.remove("row");
    map.remove("col");
    map.remove("rowSpan");
    map.remove("colSpan");
    Iterator iter = map.keySet().iterator();
    // Type-specific overrides: text, entity, image, chart, row and group items get an empty
    // "color", while line, path, arc and box shapes get "0000" for "line".
    if (item instanceof ParagraphField || item instanceof EntityInstance || item instanceof ImageShape ||
        item instanceof ChartItem || item instanceof RowElementView || item instanceof GroupShape) {
      map.put("color", "");
    } else if (item instanceof LineShape || item instanceof PathField ||
               item instanceof ArcShape || item instanceof BoxShape) {
      map.put("line", "0000");
    }
    // Row views also reset "padding" to "0".
    if (item instanceof RowElementView) {
      map.put("padding", "0");
    }
    while (iter.hasNext()) {
      String name = (String) iter.next();
      // Each key is written with the ":" prefix, the same form the slider names use.
      item.setProperty(":" + name, map.get(name));
    }
    // Refreshes before updateItem, the reverse of setStyle's order.
    editor.refresh();
    editor.updateItem(item, true);
  }

  /**
   * Reuses one dialog. For a FieldInstance it loads "filter" and "filterParam" from the model,
   * which is cast to Figure; otherwise it uses the filter name held by filterMenu with empty
   * parameters.
   */
  protected void showFilterParam() {
    if (filterDialog == null) {
      filterDialog = new FilterDialog(editor);
    }
    if (editor.getSelection() instanceof FieldInstance) {
      Figure item = (Figure) ((FieldInstance) editor.getSelection()).model;
      filterDialog.setFilter(item.getProperty("filter"), item.getProperty("filterParam"));
    } else {
      filterDialog.setFilter(filterMenu.getName(), "");
    }
    filterDialog.setVisible(true);
  }

  /**
   * Installs a callback in a static field of LineRectLibrary before opening it, so the toolbar
   * that opened the library last receives the choice. The callback stores the chosen name on the
   * button, redraws its icon and writes it as "line"; any exception is logged rather than thrown.
   */
  protected void chooseLineRect() {
    try {
      LineRectLibrary.onSelect = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          lineRectButton.setName(LineRectLibrary.selectedName());
          lineRectButton.setIcon(LineRectLibrary.iconFor(lineRectButton.getName()));
          setStyle("line", lineRectButton.getName());
        }
      };
      LineRectLibrary.open(lineRectButton.getName());
      ComponentRegistry.showPopup(lineRectButton, LineRectLibrary.dialogIcon, 1);
    } catch (Exception err) {
      ErrorLogger.log(err);
    }
  }

  /**
   * Works like chooseLineRect through the static ColorPickerMenu.selectionListener. The icon comes
   * from the picked component's name and the written "gradual" value comes from getSwatchName.
   */
  protected void chooseGradual() {
    try {
      ColorPickerMenu.selectionListener = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          gradualButton.setIcon(ColorPickerMenu.getSwatchIcon(((JComponent) ev.getSource()).getName()));
          setStyle("gradual", ColorPickerMenu.getSwatchName(ev.getSource()));
        }
      };
      ComponentRegistry.showPopup(gradualButton, ColorPickerMenu.popupMenu, 1);
    } catch (Exception err) {
      ErrorLogger.log(err);
    }
  }

  /**
   * Writes one property on the current selection, then updates and repaints the editor; every
   * control routes through here.
   */
  protected void setStyle(final String name, Object value) {
    // ignored while the controls are being synced from the selected shape
    if (!updatingFromShape) {
      editor.getSelection().setProperty(name, value);
      editor.updateItem(editor.getSelection(), true);
      editor.refresh();
    }
  }

  /**
   * Copies a shape's style into the controls under the updatingFromShape guard. Colors are shown
   * as hex text, and the size type and alignment controls are left unchanged when the stored value
   * matches no entry.
   */
  public void updateFromShape(FieldInstance item) {
    updatingFromShape = true;
    lineColorButton.setText(ColorUtil.toHex(item.getLineColor(), true));
    fillColorButton.setText(ColorUtil.toHex(item.getFillColor(), true));
    fillColor2Button.setText(ColorUtil.toHex(item.getFillColor2(), true));
    lineStyleCombo.setSelectedItem(item.getLineStyle());
    // The weight is converted to text so it can match the combo's string items.
    lineWeightCombo.setSelectedItem(String.valueOf(item.getLineWeight()));

    for (int i = 0; i < sizeTypeNames.length; i++) {
      if (sizeTypeNames[i].equals(item.getSizeType())) {
        sizeTypeCombo.setSelectedIndex(i);
        break;
      }
    }
    for (int i = 0; i < alignButtons.length; i++) {
      if (alignButtons[i].getName().equals(item.getAlign())) {
        alignButtons[i].setSelected(true);
        break;
      }
    }
    // Line shapes skip the border-sides button, so it keeps its previous value for them.
    if (!(item instanceof LineShape)) {
      String lineName = item.model.getProperty("borderSides");
      lineRectButton.setIcon(LineRectLibrary.iconFor(lineName));
      lineRectButton.setName(lineName);
    }
    // The stored gradual index is converted to an int and used to select the swatch icon directly.
    gradualButton.setIcon(ColorPickerMenu.swatchIcons[RowConverter.toInt(item.getGradualIndex())]);
    rotateSlider.setValue(((Figure) item.model).rotation);
    rectArcSlider.setValue(((Figure) item.model).arc);
    marginSlider.setValue(((Figure) item.model).padding);
    updatingFromShape = false;
  }

  /**
   * A ColorButton source writes its color under the button's name. A slider source writes under
   * the slider's ":"-prefixed name, so rotate at 90 writes ":rotate" = "90". The arc slider is the
   * exception and passes rectArcSlider.getValue() unconverted.
   */
  public void stateChanged(ChangeEvent ev) {
    if (ev.getSource() instanceof ColorButton) {
      ColorButton btn = (ColorButton) ev.getSource();
      setStyle(btn.getName(), btn.getColor());
    } else if (ev.getSource() instanceof JSlider) {
      JSlider slider = (JSlider) ev.getSource();
      if (slider.getName().equals(":arc")) {
        setStyle(slider.getName(), rectArcSlider.getValue());
      }
      else setStyle(slider.getName(), String.valueOf(slider.getValue()));
    }
  }

  /**
   * Renders an item as an icon by painting an 80x20 StrokePreview into an ARGB image.
   */
  static class LineStyleCombo extends EditableCombo implements IconRenderer {
    final ShapeStyleToolbar toolbar;

    LineStyleCombo(ShapeStyleToolbar toolbar) {
      this.toolbar = toolbar;
    }

    public Icon renderIcon(Object item) {
      StrokePreview label = new StrokePreview(item.toString(), false);
      label.setSize(80, 20);
      BufferedImage img = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_ARGB);
      label.paintComponent(img.getGraphics());
      ImageIcon icon = new ImageIcon(img);
      return icon;
    }
  }

  /**
   * Same as LineStyleCombo but paints a WeightPreview sample.
   */
  static class LineWeightCombo extends EditableCombo implements IconRenderer {
    final ShapeStyleToolbar toolbar;

    LineWeightCombo(ShapeStyleToolbar toolbar) {
      this.toolbar = toolbar;
    }

    public Icon renderIcon(Object item) {
      WeightPreview label = new WeightPreview(item.toString(), false);
      label.setSize(80, 20);
      BufferedImage img = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_ARGB);
      label.paintComponent(img.getGraphics());
      ImageIcon icon = new ImageIcon(img);
      return icon;
    }
  }

  /**
   * Label whose text is a stroke code; paintComponent chooses the drawing by the code's prefix and
   * fills the selection background when selected is set.
   */
  public static class StrokePreview extends JLabel {
    public boolean selected;

    public StrokePreview(String label, boolean selected) {
      setText(label);
      this.selected = selected;
    }

    public void paintComponent(Graphics g) {
      Stroke stroke = null;
      String style = getText();
      // The two special entries draw as an ordinary label with an icon, made opaque so the
      // selection color shows.
      if (style.equals(textStyleItem) || style.equals(pathStyleItem)) {
        if (selected) {
          setOpaque(true);
          setBackground(ComponentRegistry.selectionColor());
        }
        if (style.equals(textStyleItem)) setIcon(Resource.getIcon("stext"));
        else if (style.equals(pathStyleItem)) setIcon(Resource.getIcon("path"));
        super.paintComponent(g);
        return;
      }
      Graphics2D g2 = (Graphics2D) g;
      // "g" codes draw a black-to-white gradient whose number minus one goes to GradientFactory,
      // so "g3" passes 2. At 80x20 the rectangle is 80x10, shifted down 5 to sit in rows 5 to 15.
      if (style.startsWith("g")) {
        Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight() / 2);
        if (selected) {
          g2.setColor(ComponentRegistry.selectionColor());
          g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.setColor(Color.BLACK);
        g.translate(0, getHeight() / 4);
        g2.setPaint(GradientFactory.createGradient(rect, 1, Integer.parseInt(style.substring(1)) - 1, Color.black, Color.white));
        g2.fill(rect);
        return;
      } else if (style.startsWith("s")) {
        if (selected) {
          g2.setColor(ComponentRegistry.selectionColor());
          g2.fillRect(0, 0, getWidth(), getHeight());
        }
        Rectangle rect = null;
        g2.setColor(Color.GRAY);
        if (style.equals("s1")) rect = new Rectangle(0, 0, getWidth() - getHeight() / 2, getHeight() / 2);
        else if (style.equals("s2")) rect = new Rectangle(getHeight() / 2, 0, getWidth() - getHeight() / 2, getHeight() / 2);
        else if (style.equals("s3")) rect = new Rectangle(0, getHeight() / 2, getWidth() - getHeight() / 2, getHeight() / 2);
        else if (style.equals("s4")) rect = new Rectangle(getHeight() / 2, getHeight() / 2, getWidth() - getHeight() / 2, getHeight() / 2);
        g2.fill(rect);
        rect = new Rectangle(getHeight() / 4, getHeight() / 4, getWidth() - getHeight() / 2, getHeight() / 2);
        g2.setColor(Color.BLACK);
        g2.fill(rect);
        return;
      } else if (style.startsWith("d")) {
        if (selected) {
          g2.setColor(ComponentRegistry.selectionColor());
          g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.setColor(Color.BLACK);
        if (style.equals("d1")) {
          g2.fill(new Rectangle(0, getHeight() / 3, getWidth(), getHeight() / 16));
          g2.fill(new Rectangle(0, getHeight() * 2 / 3, getWidth(), getHeight() / 16));
        } else if (style.equals("d2")) {
          g2.fill(new Rectangle(0, getHeight() / 3, getWidth(), getHeight() / 6));
          g2.fill(new Rectangle(0, getHeight() * 2 / 3, getWidth(), getHeight() / 6));
        } else if (style.equals("d3")) {
          g2.fill(new Rectangle(0, getHeight() / 3, getWidth(), getHeight() / 6));
          g2.fill(new Rectangle(0, getHeight() * 2 / 3, getWidth(), getHeight() / 16));
        } else if (style.equals("d4")) {
          g2.fill(new Rectangle(0, getHeight() / 3, getWidth(), getHeight() / 16));
          g2.fill(new Rectangle(0, getHeight() * 3 / 5, getWidth(), getHeight() / 6));
        }
        return;
      } else if (style.length() == 0 || style.equals("0")) {
        stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20);
      }
      else if (style.startsWith("@")) {
        // "@" codes build a text stroke from the rest of the code, using the default font at size
        // 12.
        stroke = StrokeFactory.createStroke(style.substring(1), XFont.createFont(XFont.defaultFontName, Font.PLAIN, 12.0f), false, true);
      }
      else if (style.startsWith("~")) {
        // "~" codes turn the remaining text into a shape and stroke along it with size 6.
        stroke = StrokeFactory.createPathStroke(CharLayout.toShape(style.substring(1)), 6.0f);
      } else {
        // Other text is read as comma-separated dash lengths, and unparsable segments become 0, so
        // "4,x" gives {4, 0}. If BasicStroke rejects the array, for example when every length is
        // zero, a solid stroke is used.
        String[] segments = style.split(",");
        float[] dash = new float[segments.length];
        for (int i = 0; i < dash.length; i++) {
          try {
            dash[i] = Float.parseFloat(segments[i]);
          } catch (Exception err) {
            dash[i] = 0;
          }
        }
        try {
          stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20, dash, 1);
        } catch (Exception err) {
          stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20);
        }
      }
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if (selected) {
        g2.setColor(ComponentRegistry.selectionColor());
        g2.fillRect(0, 0, getWidth(), getHeight());
      }
      g2.setColor(Color.BLACK);
      g2.setStroke(stroke);
      // The sample is a horizontal line across the full width at mid height.
      g2.draw(new Line2D.Double((double) 0, getHeight() / 2, getWidth(), getHeight() / 2));
    }
  }

  /**
   * Returns a new StrokePreview for each cell; list values must be Strings.
   */
  public static class LineStyleRenderer extends JComponent implements ListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
      return new StrokePreview((String) value, isSelected);
    }
  }

  /**
   * Label whose text is a line width. "0" paints only the background, and "2" draws a 2-pixel line
   * at mid height.
   */
  public static class WeightPreview extends JLabel {
    public boolean selected;

    public WeightPreview(String label, boolean selected) {
      setText(label);
      this.selected = selected;
    }

    public void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      if (selected) {
        g2.setColor(ComponentRegistry.selectionColor());
        g2.fillRect(0, 0, getWidth(), getHeight());
      }
      g2.setColor(Color.BLACK);
      if (!getText().equals("0")) {
        g2.setStroke(new BasicStroke(Float.parseFloat(getText()), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 20));
        g2.draw(new Line2D.Double((double) 0, getHeight() / 2, getWidth(), getHeight() / 2));
      }
    }
  }

  /**
   * Returns a new WeightPreview for each cell; list values must be Strings.
   */
  public static class LineWeightRenderer extends JComponent implements ListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
      return new WeightPreview((String) value, isSelected);
    }
  }
}
