/*
 * A label panel whose button opens one popup shared by all instances, holding a plain swatch,
 * twenty checkerboard swatches and an opacity slider. Each showPopup installs its own
 * selectionListener in the static field, so the shared listeners report a choice only to the
 * instance that opened the popup last. A choice is identified by the chosen component's name,
 * which setColor stores as the value and maps back to an icon.
 */
package com.beldarex.doc;

import com.report.swing.BaseLabelPanel;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 调色板面板
 */
public class ColorPickerMenu extends BaseLabelPanel {
	public static ImageIcon[] swatchIcons;

	public static JPopupMenu popupMenu;
	public static ActionListener selectionListener;
	public static JComponent targetComponent;

	public void setColor(String color) {
		setValue(color);
		button.setIcon(getSwatchIcon(color));
	}

	protected void showPopup() {
		selectionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setColor(getSwatchName(e.getSource()));
				fireValueChanged();
			}
		};
		popupMenu.show(this, 0, getHeight());
	}

	public static String getSwatchName(Object src) {
		// A source that is not a component falls back to "0", the index of the plain swatch.
		return src instanceof JComponent ? ((JComponent) src).getName() : "0"; 
	}

	public static Icon getSwatchIcon(String name) {
		// Indexes outside 0..20 fall back to the plain swatch at index 0.
		int index = RowConverter.toInt(name);
		if (index < 0 || index >= swatchIcons.length)
			index = 0;
		return swatchIcons[index];
	}

	private static JSlider opacitySlider;
	static {

		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectionListener != null)
					selectionListener.actionPerformed(e);
				popupMenu.setVisible(false);
			}
		};
		swatchIcons = new ImageIcon[21];
		for (int i = 0; i < swatchIcons.length; i++) {
			BufferedImage bufferedImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = (Graphics2D) bufferedImage.getGraphics();
			if (i > 0) {
				// Swatch i passes (i - 1) / 4 and (i - 1) % 4 to Checkerboard, so i = 6 gives 1
				// and 1, the same row and column its button takes in the 5 x 4 grid.
				Checkerboard.draw(g2, (i - 1) / 4, (i - 1) % 4, new Rectangle(0, 0, 16, 16), Color.GRAY, Color.WHITE);
			} else {
				g2.setColor(Color.GRAY);
				g2.fillRect(0, 0, 16, 16);
			}
			g2.dispose();
			swatchIcons[i] = new ImageIcon(bufferedImage);
		}

		popupMenu = new JPopupMenu();
		popupMenu.setLayout(new BorderLayout());
		JButton btn = new JButton();
		// The plain swatch's name is empty, so choosing it stores an empty value.
		btn.setName("");
		btn.setIcon(swatchIcons[0]);
		btn.addActionListener(listener);
		popupMenu.add(btn, BorderLayout.NORTH);
		JPanel panel = new JPanel(new GridLayout(5, 4));
		for (int i = 1; i < swatchIcons.length; i++) {
			JButton b = new JButton(swatchIcons[i]);
			b.setName(String.valueOf(i));
			b.addActionListener(listener);
			panel.add(b);
		}
		popupMenu.add(panel, BorderLayout.CENTER);
		opacitySlider = new JSlider();
		opacitySlider.setToolTipText(LocaleSettings.getString("doc.ColorGradual"));
		opacitySlider.setMinimum(0);
		opacitySlider.setMaximum(100);
		opacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The slider names itself with its value and a percent sign, such as "40%", and
				// fires with itself as the source, so getSwatchName returns that text as the
				// chosen value.
				opacitySlider.setName(new StringBuffer(String.valueOf(opacitySlider.getValue())).append("%").toString());
				if (selectionListener != null)
					selectionListener.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
			}
		});
		popupMenu.add(opacitySlider, BorderLayout.SOUTH);
	}
}
