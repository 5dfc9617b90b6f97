/*
 * Shows a scaled preview of the file selected in a file chooser: propertyChange loads the image
 * when the selection changes and repaints, and paintComponent draws it centered.
 */
package com.report.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A file chooser accessory showing the image file selected, scaled to fit.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {
	private Image image;

	public ImagePreview(JFileChooser chooser) {
		setPreferredSize(new Dimension(120, 100));
	}

	public void propertyChange(PropertyChangeEvent e) {
		if(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
			File file = (File)e.getNewValue();
			image = file == null || !file.isFile() ? null : new ImageIcon(file.getPath()).getImage();
			repaint();
		}
	}

	protected void paintComponent(Graphics g) {
		if(image == null || image.getWidth(null) <= 0)
			return;
		int w = image.getWidth(null), h = image.getHeight(null);
		// The scale keeps a 5-pixel margin each side and never enlarges: in a 120x100 area a
		// 220x100 image gets min(1, 110/220, 100/100) = 0.5 and is drawn 110x50 at x 5, y 25.
		double sca = Math.min(1, Math.min((getWidth() - 10) / (double)w, getHeight() / (double)h));
		g.drawImage(image, 5 + (int)(getWidth() - 10 - w * sca) / 2, (int)(getHeight() - h * sca) / 2,
				(int)(w * sca), (int)(h * sca), null);
	}
}
