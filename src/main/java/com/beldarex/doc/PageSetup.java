package com.beldarex.doc;

import java.awt.Dimension;
import java.util.HashMap;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.alvotec.util.RowConverter;

/**
 * 打印设置
 */
public class PageSetup {
	public String paperName; //指定一个原型纸张名称
	public int

	width,

	height;
	private int topMargin;
	private int leftMargin;
	private int rightMargin;
	private int bottomMargin;

	private DragData owner;


	public static int DEFAULT_MARGIN =  96;

	/** 默认A4 */
	public static int A4_WIDTH = (int) (MediaSize.ISO.A4.getX(25400) * 96f);
	public static int A4_HEIGHT = (int) (MediaSize.ISO.A4.getY(25400) * 96f);

	/** 纸品尺寸信息 */
	private  static HashMap PAPER_SIZES = new HashMap();
	static{
		MediaSizeName ISO_N[]= {
		MediaSizeName.ISO_A0,
		MediaSizeName.ISO_A1,
		MediaSizeName.ISO_A2,
		MediaSizeName.ISO_A3,
		MediaSizeName.ISO_A4,
		MediaSizeName.ISO_A5,
		MediaSizeName.ISO_A6,
		MediaSizeName.ISO_A7,
		MediaSizeName.ISO_A8,
		MediaSizeName.ISO_A9,
		MediaSizeName.ISO_A10,

		MediaSizeName.ISO_B0,
		MediaSizeName.ISO_B1,
		MediaSizeName.ISO_B2,
		MediaSizeName.ISO_B3,
		MediaSizeName.ISO_B4,
		MediaSizeName.ISO_B5,
		MediaSizeName.ISO_B6,
		MediaSizeName.ISO_B7,
		MediaSizeName.ISO_B8,
		MediaSizeName.ISO_B9,
		MediaSizeName.ISO_B10,

		MediaSizeName.ISO_C0,
		MediaSizeName.ISO_C1,
		MediaSizeName.ISO_C2,
		MediaSizeName.ISO_C3,
		MediaSizeName.ISO_C4,
		MediaSizeName.ISO_C5,
		MediaSizeName.ISO_C6

		};

		for(int i=0; i<ISO_N.length; i++){
			MediaSize cur_size = MediaSize.getMediaSizeForName(ISO_N[i]);
			if(cur_size != null){ //有可能不支持
				PAPER_SIZES.put(cur_size.getMediaSizeName().toString().toUpperCase(),
					                   new Dimension((int) (cur_size.getX(25400) * 96f), (int) (cur_size.getY(25400) * 96f)));
			}
		}

	}

	public int getWidth(){
		 	return owner.toPixels(width);
	}
	
	public int getHeight(){
		 	return owner.toPixels(height);
	}
	
	public Dimension getSize(){
		return new Dimension(getWidth(), getHeight());
	}
	
	public int getPrintableWidth(){
		return Math.max(width-getLeftMargin()-getRightMargin(), XFont.defaultFontSize);
	}
	
	public int getPrintableHeight(){
		return Math.max(height-getTopMargin()-getBottomMargin(), XFont.defaultFontSize);
	}
	
	public Dimension getPrintableSize(){
		return new Dimension(getPrintableWidth(), getPrintableHeight() );
	}
	
	
	public PageSetup(DragData owner){
		this.owner = owner;
		/** 默认A4 */
		this.width = A4_WIDTH;
		this.height = A4_HEIGHT;
		setAllMargins(DEFAULT_MARGIN);

	}


	/**
	 * 格式: 纸张名[,H|L][,边距] 或 宽*高[,边距]
	 */
	public PageSetup(DragData owner, String p_value){
		this.owner = owner;
		String p_vs[] = p_value.split(",");
		p_vs[0] = p_vs[0].toUpperCase();

		//自定义
		if(p_vs[0].indexOf("*")>=0){
			int x_pos = p_vs[0].indexOf("*");
			this.width = RowConverter.toInt(p_vs[0].substring(0,x_pos));
			this.height = RowConverter.toInt(p_vs[0].substring(x_pos+1));
			if(this.width == 0 && this.height == 0){
				this.width = A4_WIDTH;
				this.height = A4_HEIGHT;
				owner.sizeInfo.sizeMode = "autosize";
			}
			else if(this.width == 0){
				this.width = A4_WIDTH;
				owner.sizeInfo.sizeMode = "autowidth";
			}
			else if(this.height == 0){
				this.height = A4_HEIGHT;
				owner.sizeInfo.sizeMode = "autoheight";
			}
			else{
				owner.sizeInfo.sizeMode = "normal";
			}
			if(p_vs.length>1)
				setAllMargins(RowConverter.toInt(p_vs[1]));

		}
		else{
			//纸张大小
			if(PAPER_SIZES.get(p_vs[0]) != null){
				Dimension cur_d = (Dimension)PAPER_SIZES.get(p_vs[0]);
				this.width = cur_d.width;
				this.height = cur_d.height;

			}
			else if(PAPER_SIZES.get("ISO-"+p_vs[0]) != null){
				Dimension cur_d = (Dimension)PAPER_SIZES.get("ISO-"+p_vs[0]);
				this.width = cur_d.width;
				this.height = cur_d.height;

			}

			if(p_vs.length>1){
				if(this.width <this.height){
					if(p_vs[1].toUpperCase().equals("H") || p_vs[1].toUpperCase().equals("L")){
						int tmp = this.width;
						this.width = this.height;
						this.height = tmp;
					}
				}
			}

			if(p_vs.length>2){
				setAllMargins(RowConverter.toInt(p_vs[2]));
			}
		}


	}

	public void copyFrom(PageSetup source){
		paperName = source.paperName;
		width = source.width;
		height = source.height;
		topMargin = source.topMargin;
		bottomMargin = source.bottomMargin;
		leftMargin = source.leftMargin;
		rightMargin = source.rightMargin;
	}


	public int getBottomMargin(){
		return this.bottomMargin;
	}

	public int getLeftMargin(){
		return this.leftMargin;
	}

	public int getRightMargin(){
		return this.rightMargin;
	}

	public int getTopMargin(){
		return this.topMargin;
	}



	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}



	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}



	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}



	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public Element toXml(){
		//页面
		Element paperE = DocumentHelper.createElement("paper");
		if(this.width != (int) (MediaSize.ISO.A4.getX(25400) * 96f))
			paperE.addAttribute("width", String.valueOf(this.width));
		if(this.height != (int) (MediaSize.ISO.A4.getY(25400) * 96f))
			paperE.addAttribute("height", String.valueOf(this.height));

		if(this.topMargin != 96)
			paperE.addAttribute("topMargin", String.valueOf(this.topMargin));
		if(this.leftMargin != 96)
			paperE.addAttribute("leftMargin", String.valueOf(this.leftMargin));
		if(this.rightMargin != 96)
			paperE.addAttribute("rightMargin", String.valueOf(this.rightMargin));
		if(this.bottomMargin != 96)
			paperE.addAttribute("bottomMargin", String.valueOf(this.bottomMargin));

        if(paperE.attributeCount()>0)
        	return paperE;
        else
        	return null;

	}

	public void setAllMargins(int margins){
		topMargin = margins;
		bottomMargin = margins;
		leftMargin = margins;
		rightMargin = margins;
	}
}
