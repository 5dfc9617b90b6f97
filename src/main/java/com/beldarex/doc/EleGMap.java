/*
 * Renders a map by fetching 256-pixel tiles around a center point and stitching them into a cached
 * image, then draws point labels on top. paint compares center, zoom and size with the values used
 * for the last build and rebuilds the tiles only when they differ. setCenter must run before tiles
 * are fetched, because it sets the zoomLevel and origin that toPixel and the tile grid depend on.
 * Labels and their links are drawn fresh on every paint, over the cached image.
 */
package com.beldarex.doc;

import com.alvotec.util.ColorUtil;
import com.alvotec.util.RowConverter;
import com.alvotec.util.ResourceLocator;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class EleGMap extends ExtEle {
	private BufferedImage tileImage=null;
	/**
	 * Center x, center y, zoom, width and height used for the current tileImage; the first paint
	 * rebuilds anyway because tileImage starts null.
	 */
	private double[] lastParams=new double[]{0,0,0,0,0};
	/**
	 * World-pixel position of the element's top-left corner at zoomLevel, set by setCenter.
	 */
	private Point origin=new Point(0,0);
	private int zoomLevel=10;
	/**
	 * Splits the text at commas; a missing first or second part is read as "0".
	 */
	private Point2D parsePoint(String xy){
		String[] fs=xy.split(",");
		return new Point2D.Double(RowConverter.toDouble(fs.length>0?fs[0]:"0"),
				RowConverter.toDouble(fs.length>1?fs[1]:"0"));
	}
	@Override
	public void paint(Graphics2D g) {
		// toPixel treats the first number as latitude and the second as longitude.
		Point2D center = parsePoint(getAttribute("value"));
		double[] params=new double[]{center.getX(),center.getY(),RowConverter.toDouble(getAttribute("zoom")),getWidth(),getHeight()};
		boolean paramEqual=true;
		for(int i=0;i<params.length;i++){
			if(lastParams[i]!=params[i]){
				paramEqual=false;
				break;
			}
		}
		if(tileImage==null||!paramEqual){
			setCenter(new Point2D.Double(params[0],params[1]),(int)params[2]);
			tileImage=new BufferedImage(getWidth(), getHeight(),BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics=(Graphics2D)tileImage.getGraphics();
			graphics.setRenderingHints(g.getRenderingHints());
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			// origin is split into a tile index and a pixel offset within that tile; for example,
			// origin x 1000 gives tile 3 and offset 232.
			Point offset=new Point(origin.x%256,origin.y%256);
			int tileX=origin.x/256;
			int tileY=origin.y/256;
			// For a width of 600, xCount is 3, and the <= loop fetches 4 columns covering 1024
			// pixels. That still covers 600 even after an offset of up to 255.
			int xCount=(int)Math.ceil(getWidth())/256+1;
			int yCount=(int)Math.ceil(getHeight())/256+1;
			String server=getAttribute("server");
			if(server.length()==0){
				server="http://mt1.google.cn";
			}
			String language=getAttribute("language");
			if(language.length()==0){
				language="zh-CN";
			}
			for(int y=0;y<=yCount;y++){
				for(int x=0;x<=xCount;x++){
					BufferedImage image = fetchTile(server,language,x+tileX, y+tileY,zoomLevel);
					// A tile that fails to load leaves its area white.
					if(image!=null){
						graphics.drawImage(image, x*256-offset.x, y*256-offset.y, null);
					}
				}
			}
			String[] labels=getAttribute("points").split("\n");
			for(int i=0;i<labels.length;i++){
				String[] fs=labels[i].split(",");
				if(fs.length>1){
					Point2D xy = parsePoint(new StringBuffer().append(fs[0]).append(",").append(fs[1]).toString());
					Point pt=toPixel(xy);
					pt.x-=origin.x;
					pt.y-=origin.y;
					if(pt.x>0&&pt.x<getWidth()&&pt.y>0&&pt.y<getHeight()){
					}
				}
			}
			graphics.dispose();
			// Stored only after a build, so the next paint is compared against the values this
			// image was built for.
			lastParams=params;
		}
		g.drawImage(tileImage, 0,0, getWidth(), getHeight(), null);
		// Each line is "lat,lng[,text[,color[,link]]]". Lines with fewer than two fields are
		// skipped, and text is drawn only for points strictly inside the element.
		String[] labels=getAttribute("points").split("\n");
		g.setFont(XFont.createFont(XFont.defaultFontName, Font.BOLD, XFont.defaultFontSize));
		for(int i=0;i<labels.length;i++){
			String[] fs=labels[i].split(",");
			if(fs.length>1){
				Point2D xy = parsePoint(new StringBuffer().append(fs[0]).append(",").append(fs[1]).toString());
				Point pt=toPixel(xy);
				pt.x-=origin.x;
				pt.y-=origin.y;
				if(pt.x>0&&pt.x<getWidth()&&pt.y>0&&pt.y<getHeight()){
					if(fs.length>2){
						Color color=Color.black;
						if(fs.length>3){
							color=ColorUtil.parseColor(fs[3], Color.black);
						}
						g.setColor(color);
						// The text baseline is placed 6 pixels below the point.
						Point p=new Point(pt.x,pt.y+6);
						GraphicsUtil.drawString(g, fs[2], p.x, p.y);
						if(fs.length>4){
							Rectangle2D rt = g.getFont().getStringBounds(fs[2], g.getFontRenderContext());
			    			// getY of string bounds is the negative ascent, so the link box spans
			    			// from the top of the glyphs down through the baseline at p.y.
			    			rt.setFrame(p.x, p.y+rt.getY(), rt.getWidth(), rt.getHeight());
							addHref(g,rt,fs[4]);
						}
					}
				}
			}
		}
	}
	/**
	 * Any failure, or data ImageIO cannot decode, returns null, and the caller then leaves that
	 * tile blank.
	 */
	private BufferedImage fetchTile(String server,String language,int x,int y,int z){
		BufferedImage bi=null;
		try{
			InputStream in =new ResourceLocator(new StringBuffer().append(server).append("/vt/lyrs=m@146000000&hl=").append(language).append("&x=").append(x).append("&y=").append(y).append("&z=").append(z).toString()).getInputStream();
			try{
				bi=ImageIO.read(in);
			}finally{
				in.close();
			}
		}catch(Exception e){
		}
		return bi;
	}
	private void setCenter(Point2D xy,int zl ){
		zoomLevel=zl;
		Point pt=toPixel(xy);
		// Subtracting half the element size puts the center point in the middle of the element.
		Point offset=new Point(-getWidth()/2,-getHeight()/2);
		pt.translate(offset.x, offset.y);
		origin=pt;
	}
	/**
	 * Converts a point given as (latitude, longitude) to world pixel coordinates at the current zoom level.
	 */
	private Point toPixel(Point2D latLng)
	{
	    int x = lngToPixelX(latLng.getY(),zoomLevel);
	    int y = latToPixelY(latLng.getX(),zoomLevel);
	    return new Point(x,y);
	}
	private static int lngToPixelX(double lng, int zoom) {
	    // Mercator x over a world 256<<zoom pixels wide; at zoom 1 the world is 512 wide and
	    // longitude 0 maps to 256.
	    return  (int)((lng + 180) * (256 << zoom) / 360);
	  }

	  private static int latToPixelY(double lat, int zoom) {
	    double siny = Math.sin(lat * Math.PI / 180);
	    // Mercator y, where latitude 0 gives 128<<zoom, the vertical middle of the world; more
	    // northern latitudes give smaller y.
	    return  (int)((128 << zoom) * (1 - (Math.log((1 + siny) / (1 - siny)) / (2 * Math.PI))));
	  }

}
