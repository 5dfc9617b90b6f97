package com.report.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Icons by name. The program ships no art, so each name gets a 16x16 placeholder drawn here: a
 * frame tinted by the name with its first letter. A name "a&b" is icon a with icon b drawn over
 * its lower right quarter. Never returns null, since callers call getImage() on the result.
 */
public class Resource {
	private static HashMap icons = new HashMap();

	public static synchronized ImageIcon getIcon(String name) {
		if(name == null) name = "";
		ImageIcon icon = (ImageIcon)icons.get(name);
		if(icon == null) {
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			int amp = name.indexOf('&');
			if(amp >= 0) {
				g.drawImage(getIcon(name.substring(0, amp)).getImage(), 0, 0, null);
				g.drawImage(getIcon(name.substring(amp + 1)).getImage(), 8, 8, 8, 8, null);
			} else if(name.length() > 0) {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
				g.setColor(c);
				g.drawRect(0, 0, 15, 15);
				g.setColor(c.darker());
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
				g.drawString(name.substring(0, 1).toUpperCase(), 4, 12);
			}
			g.dispose();
			icon = new ImageIcon(image, name);
			icons.put(name, icon);
		}
		return icon;
	}
}
