/*
 * Builds an outline made of the element rectangle plus diagonal lines that fan out from a corner;
 * the integer value attribute (default 1) sets how many lines there are and which corner they
 * start from.
 */
package com.beldarex.doc;

import com.alvotec.util.RowConverter;
import com.hg.xdoc.ExtEle;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class EleBias extends ExtEle{

	@Override
	public Shape getShape() {
		GeneralPath gp=new GeneralPath();  
        Rectangle rect=new Rectangle(0, 0,getWidth(),getHeight());  
        gp.append(rect, true);  
        int value=RowConverter.toInt(getAttribute("value", "1"));
        // A positive value fans lines out from the top-left corner. For example, value 5 on a
        // 300x200 element gives 5/2=2 pairs of lines, ending at x=100 and 200 on the bottom edge
        // and at y=66 and 132 on the right edge, using integer division. Because 5 is odd, the
        // main diagonal is added too.
        if(value>0){
            for(int i=1;i<=value/2;i++){  
                gp.moveTo(0, 0);  
                gp.lineTo(getWidth()/(value/2+1)*i, getHeight());  
                gp.moveTo(0, 0);  
                gp.lineTo(getWidth(), getHeight()/(value/2+1)*i);  
            }
            if(value%2==1){
            	gp.moveTo(0, 0);  
                gp.lineTo(getWidth(), getHeight());            	
            }
        }else if(value<0){
        	//容器的斜拉线  
        	int value2=Math.abs(value);
            // A negative value fans the same pairs out from the bottom-right corner toward the top
            // and left edges. The extra odd-count diagonal still runs from the top-left corner,
            // and a value of 0 leaves only the rectangle.
            for(int i=1;i<=value2/2;i++){
                gp.moveTo(getWidth(), getHeight());  
                gp.lineTo(getWidth()/(value2/2+1)*i, 0);
                
                gp.moveTo(getWidth(), getHeight());
                gp.lineTo(0,getHeight()/(value2/2+1)*i);  
            }
            if(value2%2==1){
            	gp.moveTo(0, 0);  
                gp.lineTo(getWidth(), getHeight());  
            }
        }
        return gp;
	}


}
