/*
 * A button for picking a colour, whose 16x16 icon is the named resource icon with a 4-pixel colour
 * bar along its bottom. Clicking it makes this button the owner of the shared ColorPopup, sets the
 * popup's alpha slider from the current colour and shows the popup. The popup writes the chosen
 * colour back through setColor and then fireChange, which passes a ChangeEvent to the listener
 * held in owner.
 */
package com.report.swing;

import com.alvotec.util.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A button for selecting color.
 */
public class ColorButton extends JButton implements ActionListener{
	private BufferedImage image;
	private Color color;
	/**
	 * Placement mode passed to ComponentRegistry.showPopup; ColorPopup.showPopup passes 3 as well.
	 */
	private int mode = 3;
	
	public ChangeListener owner;
	public JButton linkedButton = null;
	
	public ColorButton(String name,String toolTipText,String icon,Color c){
		setName(name); //set name for test
		setToolTipText(toolTipText);
		// The icon is drawn into a private ARGB image once, so setColor only needs to repaint rows
		// 12 to 15 for the bar.
		image = new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.drawImage(Resource.getIcon(icon).getImage(),null,null);
		g.dispose();
		
		setColor(c);
		addActionListener(this);
	}
	
	public void setMode(int value){
		mode = value;
	}
	
	public void setColor(Color color){
		this.color = color;
		// A null colour means no colour, and the bar is then filled with the button's background.
		Color c = color==null?getBackground():color;
		Graphics2D g = (Graphics2D)image.getGraphics();
		// Src replaces the old bar, so a translucent colour is not blended over the previous one.
		g.setComposite(AlphaComposite.Src);
		g.setColor(c);
		g.fillRect(0,12,16,4);
		g.dispose();
		
		setIcon(new ImageIcon(image));
	}
	
	public void setText(String value){
		setColor(ColorUtil.parseColor(value,null));
	}
	
	public void actionPerformed(ActionEvent evt){
		try{
			ColorPopup.owner = this;
			Color c = color;
            if(c!=null)
            	ColorPopup.alphaSlider.setValue(c.getAlpha());
            else {
            	// Owner is cleared while the slider is reset, so the slider's change listener does
            	// not apply alpha 255 to a white default and fire a change for a button that has
            	// no colour.
            	ColorPopup.owner = null;
            	ColorPopup.alphaSlider.setValue(255);
            	ColorPopup.owner = this;
            }

            ColorPopup.setExtraButton(linkedButton);
			ComponentRegistry.showPopup(this,ColorPopup.popup,mode);
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	public void fireChange(){
		if(owner!=null){
			owner.stateChanged(new ChangeEvent(this));
		}
	}
	
	public Color getColor(){
		return color;
	}
}
