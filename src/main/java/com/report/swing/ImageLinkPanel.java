/*
 * A clickable tile that shows an image loaded from a URL, scaled to fit and centred, or the title
 * in large bold text when there is no image, and that opens the link target in a browser on click.
 * Each setImageUrl call starts a new thread running run(). Off the event thread, run loads the
 * image and then schedules itself with invokeLater; on the event thread it only repaints. Hovering
 * paints a translucent orange layer and the title over the image.
 */
package com.report.swing;

import com.beldarex.doc.XFont;
import com.alvotec.util.BrowserLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A panel to display a link with or without image.
 */
public class ImageLinkPanel extends JComponent implements Runnable, MouseListener {
	private String title; 
	/**
	 * Volatile so a loader thread reads the latest URL; the loader compares its URL to this
	 * reference to drop stale results.
	 */
	private volatile String imageUrl; 
	private String linkTarget;
	private BufferedImage image; 
	private boolean hovered = false;

	public ImageLinkPanel(String title, String image, String link) {
		super();
		setTitle(title);
		setImageUrl(image);
		setLinkTarget(link);
		addMouseListener(this);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public synchronized void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		image = null;
		new Thread(this).start();
	}
	
	public String getLinkTarget() {
		return linkTarget;
	}
	
	public void setLinkTarget(String linkTarget) {
		this.linkTarget = linkTarget;
	}
	
	protected void paintComponent(Graphics g){
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		int width = getWidth();
		int height = getHeight();
		
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, width, height);
		
		// Scale keeps the aspect ratio: a 400x100 image in a 200x100 panel gets 0.5 and is drawn
		// at 200x50, 25 pixels from the top.
		if(hasImage()) {
			double sca = Math.min(width/(double)image.getWidth(), 
					height/(double)image.getHeight());
			
			g2d.drawImage(image,
					(int)(width-image.getWidth()*sca)/2,
					(int)(height-image.getHeight()*sca)/2, 
					(int)(image.getWidth()*sca),
					(int)(image.getHeight()*sca),
					null);
		}
		if(hovered || !hasImage()) {
			g2d.setColor(hovered ? new Color(255, 200, 0, 200) : Color.white);
			g2d.fillRect(0, 0, width, height);
			
			String name = XFont.titleFontName;
			// The title is first measured at 100 points and the font is then resized to 75% of the
			// size that would just fit. For example, bounds of 500x80 in a 200x100 panel give
			// min(0.4, 1.25) = 0.4, so 30 points.
			g2d.setFont(XFont.createFont(name, Font.BOLD, 100.0F));
			Rectangle2D r = new TextLayout(title, g2d.getFont(), g2d.getFontRenderContext()).getBounds();
			g2d.setFont(XFont.createFont(
					name, Font.BOLD,
					(int)(75*Math.min(width/r.getWidth(), height/r.getHeight()))));
			r = new TextLayout(title, g2d.getFont(), g2d.getFontRenderContext()).getBounds();
			g2d.setColor(Color.black);
			// The y value is the bottom of the vertically centred text box and is used as the
			// baseline.
			g2d.drawString(title, 
					(int)(width-r.getWidth())/2, 
					(int)((height-r.getHeight())/2+r.getHeight()));
		}
		
		g2d.setColor(ComponentRegistry.getBorderColor());
		g2d.drawRect(0, 0, width - 1, height - 1);
	}

	private boolean hasImage() {
		// A failed load stores a 1x1 placeholder, so this test treats it as no image and the title
		// is drawn instead.
		return  image != null && image.getWidth() > 1;
	}

	public void run() {
		if(!SwingUtilities.isEventDispatchThread()) {
			String url = imageUrl;
			BufferedImage loaded;
			try {
				loaded = ImageIO.read(new URL(url));
			} catch (Exception ex) {
				// probably not an image
				loaded = null;
			}
			synchronized(this) {
				// only the most recently requested URL may set the image
				if(url == imageUrl) {
					// The placeholder also marks the load as finished, unlike the null set while a
					// load is pending.
					image = loaded != null ? loaded : new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
					SwingUtilities.invokeLater(this);
				}
			}
		} else {
			repaint();
		}
	}

	public void mouseClicked(MouseEvent e) {
		try {
			BrowserLauncher.open(linkTarget);
		} catch (Exception ex) {
			// swallow
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		hovered = true;
		repaint();
	}

	public void mouseExited(MouseEvent e) {
		hovered = false;
		repaint();
	}
}
