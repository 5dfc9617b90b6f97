/*
 * Draws a small round close button: a dark X normally, and on hover a filled circle (red, or gray
 * while pressed) with a white X; clicks go to the given listener.
 */
package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

public class CloseButton extends JButton {
	public CloseButton(ActionListener listener) {
		int iconWidth = 18;
		int iconHeight = 18;
		setPreferredSize(new Dimension(iconWidth, iconHeight));
		setToolTipText(LocaleSettings.getString("swing.Remove"));

		// A BasicButtonUI with no content fill or border leaves the look to paintComponent;
		// updateUI is empty so a look-and-feel change does not replace this UI.
		setUI(new BasicButtonUI());

		setContentAreaFilled(false);
		setFocusable(false);
		setBorder(BorderFactory.createEmptyBorder());
		setRolloverEnabled(true);
		addActionListener(listener);

	}

	public void updateUI() {
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		// Inset for the circle and the X; for the 18-pixel size the circle spans 3 to 16 and the X
		// runs from 6 to 12.
		int size = 6;
		if (getModel().isPressed()) {
			// Shifts the drawing by one pixel while pressed so it looks pushed in.
			g2.translate(1, 1);
		}

		int iconWidth = getWidth();
		// Height is taken from the width, so the drawing assumes a square button.
		int iconHeight = iconWidth;

		if (getModel().isRollover()) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			if (getModel().isPressed()) {
				g2.setColor(Color.GRAY);
			} else {
				g2.setColor(new Color(200, 0, 0));
			}

			g2.fillOval(size / 2, size / 2, iconWidth - size + 1, iconHeight
					- size + 1);
			g2.setColor(Color.WHITE);
		} else {
			g2.setColor(Color.DARK_GRAY);
		}
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));
		// 画X
		g2.drawLine(size, size, iconWidth - size, iconHeight - size);
		g2.drawLine(size, iconHeight - size, iconWidth - size, size);
		g2.dispose();
	}
}
