/*
 * Paints the element by running the script attribute with the element bound as "comp" and a
 * graphics object as "g". For a graphics whose class name starts with "Sun", the script draws into
 * an ARGB image that is cached while the size and script text stay the same. For any other
 * graphics, the script runs directly on each paint.
 */
package com.beldarex.doc;

import com.alvotec.util.ClsUtil;
import com.alvotec.util.ScriptRunner;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

public class EleScript extends ExtEle {
	private String lastScript="";
	private BufferedImage cachedImage=null;
	public void paint(Graphics2D g) {
		try{
			int w=getWidth();
			int h=getHeight();
			String script=getAttribute("script");
			if(ClsUtil.getSimpleName(g).startsWith("Sun")){
				if(cachedImage==null||w!=cachedImage.getWidth()||h!=cachedImage.getHeight()||!script.equals(lastScript)){
					// With zero width or height no image is made, and an image cached earlier is
					// still drawn below because it is not cleared.
					if(w>0&&h>0){
				        cachedImage=new BufferedImage(w,h,BufferedImage.TYPE_4BYTE_ABGR);
				        Graphics gp=cachedImage.getGraphics();
				        gp.setColor(Color.black);
						((Graphics2D)gp).setRenderingHint(RenderingHints.KEY_ANTIALIASING,        RenderingHints.VALUE_ANTIALIAS_ON);  //设置抗锯齿
				        HashMap<String, Object> cx=new HashMap<String, Object>();
						cx.put("comp", this);
						cx.put("g", gp);
						ScriptRunner.run(script,cx);
						gp.dispose();
						// lastScript is updated only after the script runs without throwing, so a
						// failing script is retried on the next paint.
						lastScript=script;
					}
				}
				if(cachedImage!=null){
					g.drawImage(cachedImage, 0, 0,null);
				}
			}else{
				HashMap<String, Object> cx=new HashMap<String, Object>();
				cx.put("comp", this);
				cx.put("g", g);
				ScriptRunner.run(script,cx);
			}
		}catch(Exception e){
			// Exceptions from the script or from drawing are painted onto the element.
			GraphicsUtil.drawError(g, e);
		}
	}

}
