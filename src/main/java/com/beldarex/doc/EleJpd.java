/*
 * Shows one page of a document opened from the url attribute, using a viewer that is created on
 * first use and reopened only when the url changes.
 */
package com.beldarex.doc;

import com.hg.jpdviewer.Item;
import com.hg.jpdviewer.JpdViewer;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;

public class EleJpd extends ExtEle{
	private String lastUrl="";
	private JpdViewer viewer;
	@Override
	public void paint(Graphics2D g) {
		String jpdUrl = getAttribute("url", "");
		int page=0;
		try{
			// The page attribute is 1-based; values below 1 become page 0, and non-numeric text
			// also leaves page 0.
			page=Integer.parseInt(getAttribute("page","1"))-1;
			if(page<0){
				page=0;
			}
		}catch(Exception e){
		}
		if(jpdUrl.length()>0){
			if(viewer==null){
	            viewer=new JpdViewer();
	            // Sets a static renderer on Item when the first viewer is created, which affects
	            // all items and not only this element.
	            Item.xdocRender=new XdocRenderer();
			}
            if(!jpdUrl.equals(lastUrl)){
            	lastUrl=jpdUrl;
            	viewer.open(jpdUrl);
            }
            viewer.print(g,page, 0, 0, getWidth(), getHeight());
		}
	}
}
