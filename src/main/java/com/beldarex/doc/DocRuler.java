/*
 * Paints a page at a given origin on a Graphics2D: a drop-shadowed white sheet, a dashed
 * centimetre grid with labels, and L-shaped marks at the margin corners. Page sizes and margins
 * come from the PageSetup in millimetres and pass through toPixels, which uses the Document2 scale
 * when there is one. Callers choose which of paintPage, paintGrid and paintFrame to call, and each
 * takes the same x, y origin so the layers line up.
 */
package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class DocRuler {
	private Document2 scale;
	/**
	 * Without a scale, millimetres are truncated to whole pixels one for one, e.g. 12.7 becomes
	 * 12.
	 */
	private int toPixels(double mm){
		if(scale!=null){
			return scale.toPixels(mm);
		}else{
			return (int)(mm);
		}
	}
	public PageSetup page;
	public int getPageWidth(){
		return toPixels(page.width);
	}
	public int getPageHeight(){
		return toPixels(page.height);
	}
	public int getContentWidth(){
		return toPixels(page.getTopMargin());
	}
	public int getLeftMargin(){
		return toPixels(page.getLeftMargin());
	}
	public int getRightMargin(){
		return toPixels(page.getRightMargin());
	}
	public int getBottomMargin(){
		return toPixels(page.getBottomMargin());
	}
	public int getContentWidthPx(){
		// Margins are subtracted in millimetres before a single conversion, so rounding happens
		// once.
		return toPixels(page.width-page.getLeftMargin()-page.getRightMargin());
	}
	public int getContentHeightPx(){
		return toPixels(page.height-page.getTopMargin()-page.getBottomMargin());
	}
	public int getRulerSize(){
		return toPixels(24);
	}
	public DocRuler(Document2 scale,PageSetup page){
		this.page=page;
		this.scale=scale;
	}
	public static ArrayList emptyList(){
		return null;
	}
	public void paintGrid(Graphics2D g,int x,int y){
		if(!scale.isGridVisible())return;
		// pixels per centimetre at 96 dpi, scaled by the zoom
    	double grid=37.79527559*scale.getZoom();
		Stroke saved=g.getStroke();
    	// A one-pixel line, dashed 2 on and 2 off.
    	g.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,new float[]{2.0f},0));
    	g.setColor(Color.LIGHT_GRAY);
    	int fs=toPixels(10);
    	g.setFont(XFont.createFont("Dialog",Font.PLAIN,fs));
		for(int i=1;i<=getPageWidth()/grid;i++){
			g.drawLine(x+(int)Math.round(i*grid),y,x+(int)Math.round(i*grid),y+getPageHeight());
		}
		for(int i=1;i<=getPageHeight()/grid;i++){
			g.drawLine(x,y+(int)Math.round(i*grid),x+getPageWidth(),y+(int)Math.round(i*grid));
		}
		g.setColor(Color.DARK_GRAY);
		g.drawString("0cm",x+fs/5,y+fs);
		for(int i=1;i<=getPageWidth()/grid;i++){
			// Each label is shifted left by fs/5 per digit so it sits roughly centred on its line.
			g.drawString(String.valueOf(i),x+(int)Math.round(i*grid)-String.valueOf(i).length()*fs/5,y+fs);
		}
		for(int i=1;i<=getPageHeight()/grid;i++){
			g.drawString(String.valueOf(i),x+fs/5,y+(int)Math.round(i*grid)+fs/2);
		}
		// Only the stroke is restored; the colour and font stay set for the caller.
		g.setStroke(saved);
	}
	public void paintPage(Graphics2D g,int x,int y){
		g.setStroke(new BasicStroke(1.0f));
		// The gray rectangle offset 4 pixels down and right is drawn first, so the white page
		// covers all of it but a shadow strip on its right and bottom.
		Rectangle2D.Double r=new Rectangle2D.Double(x+4,y+4,getPageWidth(),getPageHeight());    	
    	g.setColor(Color.GRAY);	
		g.fill(r);
		r=new Rectangle2D.Double(x,y,getPageWidth(),getPageHeight());
    	g.setColor(Color.WHITE);    	
		g.fill(r);
    	g.setColor(Color.BLACK);
		g.draw(r);
	}	
	public void paintFrame(Graphics2D g,int x,int y){
		g.setStroke(new BasicStroke(1.0f));
		g.setColor(Color.GRAY);
		// Each corner gets two segments of getRulerSize() length that meet at the margin corner
		// and point outward, away from the content area.
		g.draw(new Line2D.Double(x+(getLeftMargin()-getRulerSize()),y+getContentWidth(),x+getLeftMargin(),y+getContentWidth()));
		g.draw(new Line2D.Double(x+getLeftMargin(),y+(getContentWidth()-getRulerSize()),x+getLeftMargin(),y+getContentWidth()));
		g.draw(new Line2D.Double(x+(getPageWidth()-getRightMargin()),y+getContentWidth(),x+(getPageWidth()-getRightMargin()+getRulerSize()),y+getContentWidth()));
		g.draw(new Line2D.Double(x+(getPageWidth()-getRightMargin()),y+(getContentWidth()-getRulerSize()),x+(getPageWidth()-getRightMargin()),y+getContentWidth()));
		g.draw(new Line2D.Double(x+(getLeftMargin()-getRulerSize()),y+(getPageHeight()-getBottomMargin()),x+getLeftMargin(),y+(getPageHeight()-getBottomMargin())));
		g.draw(new Line2D.Double(x+getLeftMargin(),y+(getPageHeight()-getBottomMargin()),x+getLeftMargin(),y+(getPageHeight()-getBottomMargin()+getRulerSize())));
		g.draw(new Line2D.Double(x+(getPageWidth()-getRightMargin()),y+(getPageHeight()-getBottomMargin()),x+(getPageWidth()-getRightMargin()+getRulerSize()),y+(getPageHeight()-getBottomMargin())));
		g.draw(new Line2D.Double(x+(getPageWidth()-getRightMargin()),y+(getPageHeight()-getBottomMargin()),x+(getPageWidth()-getRightMargin()),y+(getPageHeight()-getBottomMargin()+getRulerSize())));
		Rectangle2D.Double r=new Rectangle2D.Double(x,y,getPageWidth(),getPageHeight());
    	g.setColor(Color.DARK_GRAY);
		g.draw(r);
	}
}
