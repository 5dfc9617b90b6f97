/*
 * Draws SVG text from the text attribute and reports its preferred size. It uses a library-based
 * renderer when the serverUrl property is empty and a native renderer otherwise. Each renderer is
 * created once per element and reused, and the text is reloaded on every paint and every size
 * query.
 */
package com.beldarex.doc;

import com.alvotec.util.ClsUtil;
import com.alvotec.util.SysMgr;
import com.hg.xdoc.ExtEle;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class EleSvg extends ExtEle{
	private BatikSvgRenderer batikRenderer=null;
	private NativeSvgRenderer svgRenderer=null;
	public void paint(Graphics2D g) {
		String text=getAttribute("text", "");
		if(text.length()>0){
			String drawType=getAttribute("drawType", "");
			if(isLocalRender()){
				try{
					ClsUtil.checkLib("batik");
					if(batikRenderer==null){
						batikRenderer=new BatikSvgRenderer();
					}
					batikRenderer.load(text);
					batikRenderer.render(g,drawType, getWidth(), getHeight());
				}catch(Throwable e){
					GraphicsUtil.drawError(g, e);
				}
			}else{
				try{
					if(svgRenderer==null){
						svgRenderer=new NativeSvgRenderer();
					}
					svgRenderer.load(text);
					svgRenderer.render(g, drawType,getWidth(), getHeight());
				}catch(Throwable e){
					GraphicsUtil.drawError(g, e);
				}
			}
		}
	}
	private boolean isLocalRender(){
		String serverUrl = SysMgr.getProperty("serverUrl");
		if(serverUrl.length()==0){
			return true;
		}else{
			return false;
		}
	}
	public Dimension getPreferredSize() {
		String text=getAttribute("text", "");
		if(text.length()>0){
			if(!isLocalRender()){
				if(svgRenderer==null){
					svgRenderer=new NativeSvgRenderer();
				}
				svgRenderer.load(text);
				return svgRenderer.preferredSize();
	        }else{
				// When rendering locally without the library, the method falls through to the
				// default size.
				if(ClsUtil.hasLib("batik")){
					if(batikRenderer==null){
						batikRenderer=new BatikSvgRenderer();
					}
					batikRenderer.load(text);
		        	return batikRenderer.preferredSize();
				}
	        }
		}
        // Reached when the text is empty or the library is absent for local rendering.
        return super.getPreferredSize();
	}

}
