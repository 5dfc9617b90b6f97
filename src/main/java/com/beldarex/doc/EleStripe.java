/*
 * Produces a stripe pattern shape from a point grid, shifting the grid points that fall on set
 * cells of a mask loaded from src.
 */
package com.beldarex.doc;

import com.alvotec.util.RowConverter;
import com.hg.xdoc.ExtEle;

import java.awt.Point;
import java.awt.Shape;

public class EleStripe extends ExtEle{
	@Override
	public Shape getShape() {
		int offset=RowConverter.toInt(getAttribute("offset", "1"));
		// An offset of zero would leave masked points unmoved, so it is forced to 1.
		if(offset==0){
			offset=1;
		}
		Point[][] points=PatternGrid.makeGrid(getWidth(), getHeight(), RowConverter.toInt(getAttribute("spacing","2")));
		boolean[][] mask=PatternGrid.loadMask(getAttribute("src"),getAttribute("drawType"),getWidth(),getHeight());
		int stripeType = RowConverter.toInt(getAttribute("stripeType", "1"));
		if(mask!=null&&mask.length>0){
			for(int i=0;i<points.length;i++){
				for(int j=0;j<points[i].length;j++){
					// Coordinates wrap modulo the mask size, so a mask smaller than the grid
					// repeats like a tile.
					int y = points[i][j].y%mask[0].length;
					if(mask[points[i][j].x%mask.length][y]){
						// stripeType 3 shifts masked points down and to the left; every other type
						// shifts them down and to the right.
						if(stripeType==3){
							points[i][j].x-=offset;
							points[i][j].y+=offset;
						}else{
							points[i][j].x+=offset;
							points[i][j].y+=offset;							
						}
					}
				}
			}
		}
		return PatternGrid.toShape(points,stripeType);
	}

}
