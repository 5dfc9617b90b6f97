/*
 * Draws an analog clock face with numerals, tick marks and hour, minute and second hands, showing
 * the current time or a time given in the value attribute. All drawing uses a fixed 200x200 space
 * scaled to the element, and the element's shape is the inscribed ellipse.
 */
package com.beldarex.doc;

import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;

public class EleClock extends ExtEle{
	@Override
	public void paint(Graphics2D g) {
		Calendar ci=Calendar.getInstance();
		// Calendar.HOUR is the 12-hour field (0 to 11), which matches the 12-hour dial used for
		// the hand angles.
		double hour=ci.get(Calendar.HOUR);
		double minute=ci.get(Calendar.MINUTE);
		double second=ci.get(Calendar.SECOND);
		String time=getAttribute("value");
		// The value is read as "h:m:s", and any part that is missing or not an integer keeps the
		// current time's value. For example, "3:15" sets the hour and minute and keeps the current
		// second.
		if(time.length()>0){
			String[] fs=time.split(":");
			try{
				hour=Integer.parseInt(fs[0]);
			}catch(Exception e){
			}
			try{
				minute=Integer.parseInt(fs[1]);
			}catch(Exception e){
			}
			try{
				second=Integer.parseInt(fs[2]);
			}catch(Exception e){
			}
		}
		// The scale and all rotations below affect only this child graphics, which is disposed at
		// the end, so g is left unchanged.
		Graphics2D g2=(Graphics2D)g.create(0, 0, getWidth(), getHeight());
		double fixedSize=200f;
		g2.scale(getWidth()/fixedSize,getHeight()/fixedSize);
		Color fontColor=getColor();
    	if(fontColor==null){
    		fontColor=Color.black;
    	}
    	g2.setColor(fontColor);
    	String fontName=getAttribute("fontName");
		if(fontName.length()==0){
			fontName=XFont.defaultFontName;
		}
		g2.setFont(XFont.createFont(fontName, Font.PLAIN, 20f));
    	{
			Font f=g2.getFont();
			for(int i=0;i<12;i++){
				int label=i+1;
				Rectangle2D rt = f.getStringBounds(String.valueOf(label), g2.getFontRenderContext());
    			// Raises the measured height to font size plus one when the bounds are shorter, so
    			// numerals are centered on at least the font's height.
    			if(rt.getHeight()<f.getSize()){
    				rt.setFrame(rt.getX(), rt.getY(), rt.getWidth(), f.getSize()+1);
    			}
        		// Numerals sit on a circle whose radius is 3/8 of (200 minus twice the stroke
        		// width), stepping 30 degrees per label from twelve o'clock. Label 3 has angle 0
        		// and so sits at the right.
        		GraphicsUtil.drawString(g2, String.valueOf(label), 
        				(int)(Math.cos(Math.PI/6*label-Math.PI/2)*(fixedSize-getStrokeWidth()*2)*3/8+fixedSize/2-rt.getWidth()/2),
        				(int)(Math.sin(Math.PI/6*label-Math.PI/2)*(fixedSize-getStrokeWidth()*2)*3/8+fixedSize/2+rt.getHeight()/2-4));
    		}
		}
		
		g2.setStroke(new BasicStroke(2));
		for(int i=0;i<12;i++){
			// Twelve 30-degree rotations add up to a full turn, which leaves the transform back at
			// its start; every third tick (12, 3, 6 and 9) gets a 4-pixel stroke.
			g2.setStroke(new BasicStroke(i%3==0?4:1));
			g2.drawLine((int)(fixedSize/2),0,(int)(fixedSize/2),(int)(fixedSize/20+getStrokeWidth()));
			g2.rotate(Math.PI/6, fixedSize/2, fixedSize/2);
		}
		// Hour hand position as a fraction of a full turn; for example, 3:30:00 gives (3+0.5)/12,
		// about 0.29.
		double rotateH=(hour+minute/60+second/3600)/12;
		//时针
		g2.setStroke(new BasicStroke(4));
		
		g2.rotate(rotateH*Math.PI*2,fixedSize/2,fixedSize/2);
		g2.drawLine((int)fixedSize/2, (int)fixedSize/2, (int)fixedSize/2, (int)fixedSize*3/10);
		// Each hand's rotation is undone right after it is drawn, so the next hand also starts
		// from twelve o'clock.
		g2.rotate(-rotateH*Math.PI*2,fixedSize/2,fixedSize/2);
		double rotateM=minute/60+second/3600;
			//分针
		g2.setStroke(new BasicStroke(2));
		g2.rotate(rotateM*Math.PI*2,fixedSize/2,fixedSize/2);
		g2.drawLine((int)fixedSize/2, (int)fixedSize/2, (int)fixedSize/2, (int)(fixedSize*2/10));
		g2.rotate(-rotateM*Math.PI*2,fixedSize/2,fixedSize/2);
			
		double rotateS=second/60;
			//秒针
		g2.setStroke(new BasicStroke(1));
		double cireR=fixedSize/60;
		g2.fill(new Ellipse2D.Double(fixedSize/2-cireR, fixedSize/2-cireR, cireR*2, cireR*2));
		g2.rotate(rotateS*Math.PI*2,fixedSize/2,fixedSize/2);
		// The second hand starts at y=120, past the center at 100, so it extends 20 units beyond
		// the center as a tail.
		g2.drawLine((int)fixedSize/2, (int)fixedSize*3/5, (int)fixedSize/2, (int)(fixedSize/10));
		g2.rotate(-rotateS*Math.PI*2,fixedSize/2,fixedSize/2);
		g2.dispose();
		
	}
	public Shape getShape() {
		return new Ellipse2D.Double(0, 0,getWidth(),getHeight());
	}
}
