/*
 * Label panel that edits the catalog's fontStyle value through a popup of toggle buttons.
 * showPopup builds the popup once, syncs each button's selection from the text field, and shows it
 * under the fontStyle row. The OK button's listener calls applyStyles, which writes the selected
 * style names back as a comma list and commits. applyStyles relies on showPopup having run first,
 * because it reads the buttons and the popup created there.
 */
package com.beldarex.doc;

import com.report.swing.BaseLabelPanel;
import com.report.swing.Resource;
import com.alvotec.util.LocaleSettings;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * Font Style Panel.
 */
class FontStylePanel extends BaseLabelPanel {
  final FormatCatalog catalog;
  FontStylePanel (FormatCatalog catalog) {
    this.catalog = catalog;
  }
  private JPopupMenu popupMenu;
	private JToggleButton styleButtons[];

  protected void showPopup() {
    if (popupMenu == null) {
      String buttons[][] = new String[][] {{"bold", "Bold", "bold"},
                              {"italic", "Italic", "italic"},
                              {"underline", "Underline", "underline"},
                              {"through", "Throughline", "throughline"},
                              {"aboveline", "Aboveline", "aboveline"},
                              {"shadow", "Shadow", "shadow"},
                              {"outline", "Outline", "outline"},
                              {"stext", "Blank", "blank"},
                              {"stress", "Stress", "stress"},
                              {"circle", "Circle", "circle"},
                              {"rectc", "Rect", "rect"}};
			// The eleven style buttons plus the OK button fill the twelve cells of the 4x3 grid.
			JPanel btnPanel = new JPanel(new GridLayout(4, 3));
      styleButtons = new JToggleButton[buttons.length];
      for (int i = 0; i < buttons.length; i++) {
        styleButtons[i] = new JToggleButton(Resource.getIcon(buttons[i][0]));
        styleButtons[i].setToolTipText(LocaleSettings.getString("doc.Font"+buttons[i][1]));
        styleButtons[i].setName(buttons[i][2]);
        btnPanel.add(styleButtons[i]);
      }
      JButton okBtn = new JButton(Resource.getIcon("ok"));
      okBtn.setToolTipText(LocaleSettings.getString("swing.OK"));
      okBtn.addActionListener(new FontStyleOkListener(this));
      btnPanel.add(okBtn);

      popupMenu = new JPopupMenu();
      popupMenu.add(btnPanel);
		}
    String value = valueField.getText();
    // A button is selected when its name appears anywhere in the current text, e.g. "bold,shadow"
    // selects Bold and Shadow.
    for (int i = 0; i < styleButtons.length; i++)
      styleButtons[i].setSelected(value.indexOf(styleButtons[i].getName()) >= 0);
    JComponent jc = catalog.row("fontStyle").component;
    popupMenu.show(jc, 0, jc.getHeight());
  }

  /**
   * Joins the selected button names in button order, e.g. Bold and Stress give "bold,stress"; if
   * none are selected the value becomes empty.
   */
  protected void applyStyles() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < styleButtons.length; i++)
      if (styleButtons[i].isSelected()) {
        if (sb.length() > 0)
          sb.append(",");
        sb.append(styleButtons[i].getName());
      }
    valueField.setText(sb.toString());
    popupMenu.setVisible(false);
    commit();
	}
}
