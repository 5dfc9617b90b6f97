package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The sides of a box that its border draws (Figure.borderSides: top, right, bottom, left, then
 * the two diagonals, "1" for drawn), shown as icons in a popup to choose from. The listener in
 * onSelect hears the choice.
 */
public class LineRectLibrary {
	/** the popup of the choices */
	public static JPopupMenu dialogIcon = new JPopupMenu();
	public static ActionListener onSelect;
	private static String selected = "";
	private static JPanel grid = new JPanel(new GridLayout(0, 6, 2, 2));

	static {
		for (int i = 15; i >= 0; i--) {
			String sides = "";
			for (int k = 3; k >= 0; k--)
				sides += (i >> k & 1) == 1 ? "1" : "0";
			addChoice(sides + "0000");
		}
		String[] diagonals = { "11111000", "11110100", "11111100", "00001000", "00000100", "00001100" };
		for (int i = 0; i < diagonals.length; i++)
			addChoice(diagonals[i]);
		dialogIcon.add(grid);
	}

	private static void addChoice(final String sides) {
		JButton button = new JButton(iconFor(sides));
		button.setToolTipText(sides);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selected = sides;
				dialogIcon.setVisible(false);
				if (onSelect != null)
					onSelect.actionPerformed(e);
			}
		});
		grid.add(button);
	}

	/**
	 * A 16 by 16 picture of the sides: those drawn in black, the others in light grey; "" is all
	 * four.
	 */
	public static Icon iconFor(String sides) {
		if (sides == null || sides.length() == 0)
			sides = "1111";
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setStroke(new BasicStroke(2));
		int[][] lines = { { 2, 2, 13, 2 }, { 13, 2, 13, 13 }, { 2, 13, 13, 13 }, { 2, 2, 2, 13 }, { 2, 2, 13, 13 },
				{ 2, 13, 13, 2 } };
		for (int i = 0; i < lines.length; i++) {
			boolean on = i < sides.length() && sides.charAt(i) == '1';
			if (!on && i >= 4)
				continue;
			g.setColor(on ? Color.BLACK : Color.LIGHT_GRAY);
			g.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3]);
		}
		g.dispose();
		return new ImageIcon(img);
	}

	/**
	 * Makes the popup show the sides as the current choice.
	 */
	public static void open(String sides) {
		selected = sides == null ? "" : sides;
		for (int i = 0; i < grid.getComponentCount(); i++) {
			JButton button = (JButton) grid.getComponent(i);
			button.setSelected(button.getToolTipText().startsWith(selected) && selected.length() > 0);
		}
	}

	/**
	 * The sides chosen last.
	 */
	public static String selectedName() {
		return selected;
	}
}
