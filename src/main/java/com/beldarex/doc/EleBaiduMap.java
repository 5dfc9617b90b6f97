/*
 * Renders a static map image for an element by building a request URL from its center, zoom,
 * points, paths and colors, downloading the image and caching it. paint first builds a state key
 * from those inputs and rebuilds the cached image only when the key differs from the last one. It
 * then draws the cached image scaled to the element. Any failure while building the URL or loading
 * the image writes the exception message onto the cached image instead of the map.
 */
package com.beldarex.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.RowSetUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

public class EleBaiduMap extends ExtEle{
	/**
	 * Cached rendering, reused by every paint while the state key still equals lastState.
	 */
	private BufferedImage image=null;
	private String lastState="";
	@Override
	public void paint(Graphics2D g) {
		String center=getAttribute("center");
		String zoom=getAttribute("zoom");
		String points=getAttribute("points");
		String paths=getAttribute("paths");
		// the image is fetched again only when one of these values changes
		String state=new StringBuffer().append(center)
				.append("@@").append(zoom).append("@@").append(getWidth()).append("@@").append(getHeight())
				.append("@@").append(points).append("@@").append(paths)
				.append("@@").append(ColorUtil.toHex(getColor(), false)).append("@@").append(ColorUtil.toHex(getFillColor(), false))
				.toString();
		// The first paint always loads because image is null. lastState is updated before the
		// download, so a failed load keeps showing its error message until some input changes.
		if(image==null||!state.equals(lastState)){
			lastState=state;
			image=new BufferedImage(getWidth(), getHeight(),BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics=(Graphics2D)image.getGraphics();
			try{
			// a taller image is requested and drawn shifted up by this margin
			int topSpace=32;
			graphics.setRenderingHints(g.getRenderingHints());
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			StringBuffer sb=new StringBuffer("http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_AK");
			sb.append("&center=").append(center);
			sb.append("&width=").append(getWidth());
			// The height is padded by topSpace at both ends. For an element 200 high, 264 pixels
			// are requested; drawing at -32 drops the top 32 rows, and the bottom 32 fall outside
			// the 200-row buffer.
			sb.append("&height=").append(getHeight()+topSpace*2);
			sb.append("&zoom=").append(zoom);
			if(points.length()>0){
				StringBuffer sbPoint=new StringBuffer();
				StringBuffer sbLabel=new StringBuffer();
				// Each parsed row gives a marker location in its first field and, optionally,
				// label text in its second field.
				RowSet rs=RowSetUtil.parseRowSet(points);
				for(int i=0;i<rs.size();i++){
					Row r=rs.get(i);
					if(i>0){
						sbPoint.append("|");
						// A label separator is written only for rows that carry a label.
						if(r.fieldSize()>1){
							sbLabel.append("|");
						}
					}
					sbPoint.append(r.get(0).toString());
					if(r.fieldSize()>1){
						// Every label gets the same fixed style suffix after its text.
						sbLabel.append(r.get(1).toString()).append(",1,16,0xff0000,0xffffff,1");
					}
				}
				if(sbPoint.length()>0){
					sb.append("&markers=").append(sbPoint.toString());
					if(sbLabel.length()>0){
						// The marker locations are sent again as label positions, so each label is
						// placed at its marker.
						sb.append("&labels=").append(sbPoint.toString());
						sb.append("&labelStyles=").append(sbLabel.toString());
					}
				}
			}
			if(paths.length()>0){
				// Newlines become pipes, so each line of the paths attribute is sent as a separate
				// path.
				String pound=paths.replace('\n', '|');
				sb.append("&paths=").append(pound);
				Color stroke=getColor();
				if(stroke==null){
					stroke=Color.black;
				}
				sb.append("&pathStyles=").append(colorToHex(stroke));
				// The stroke width is rounded and then clamped to the range 3 to 32. For example,
				// 1.4 rounds to 1 and is raised to 3, and 40 is lowered to 32.
				int strokeWidth=(int)Math.round(getStrokeWidth());
				strokeWidth=Math.max(strokeWidth, 3);
				strokeWidth=Math.min(strokeWidth, 32);
				sb.append(",").append(strokeWidth);
				if(getFillColor()!=null){
					// Opacity is alpha divided by 255, so alpha 128 gives about 0.502. With no
					// fill color, an opacity of 1 is sent instead.
					sb.append(",").append(getFillColor().getAlpha()/(double)255);
					sb.append(",").append(colorToHex(getFillColor()));
				}else{
					sb.append(",").append(1);
				}
			}
				URL myURL=new URL(sb.toString());
				BufferedImage bi = ImageIO.read(myURL);
				graphics.drawImage(bi,0,-topSpace,null);
			}catch(Exception e){
				GraphicsUtil.drawMessage(graphics, e.getMessage());
			}
			graphics.dispose();
		}
        // Passing explicit width and height scales the cached image to the element's current size.
        g.drawImage(image, 0,0, getWidth(), getHeight(), null);
	}
	private String colorToHex(Color c){
		// Rebuilding the color from getRGB with the single-int Color constructor makes it opaque.
		// The first character of the hex text is dropped and replaced by a lowercase "0x" prefix.
		return new StringBuffer().append("0x").append(ColorUtil.toHex(new Color(c.getRGB()), false).substring(1).toLowerCase()).toString();
	}
}
