/*
 * Collects one paginated document drawn through Graphics2D objects and serialises it as named
 * binary entries. Each addPage variant hands out a PageGraphics that writes into an in-memory
 * buffer keyed by the page number. Headings, shapes, fonts and images are kept in lists until
 * close. close must come last: with a zip it first copies the buffered pages into it, then writes
 * the info, heading, shape, font and image entries in that order, and it does this once only. The
 * static helpers let drawing code attach links, tooltips and animation through a plain Graphics
 * reference.
 */
package com.hg.jpdviewer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes one document as named entries: pages "1", "2" and so on, then "info", "heading", "shape",
 * "font" and "img0", "img1" and so on. With a zip the entries go under com/hg/jpd/<folder>/, the
 * pages at close; without one they are buffered in memory in entries.
 */
public class Jpd{
	public static final int atype_none=-2;           //没有动画
	public static final int atype_random=-1;  	   //随机动画
	public static final int atype_left=0;			   //从左擦除
	public static final int atype_right=1;			   //从右擦除
	public static final int atype_top=2;			   //从上擦除
	public static final int atype_bottom=3;		   //从下擦除
	public static final int atype_box=4;	 		   //矩形扩张
	public static final int atype_shutterx=5;	   //横向百叶窗
	public static final int atype_shuttery=6;	   //纵向百叶窗
	public static final int atype_convolute1=7; //卷轴效果1
	public static final int atype_convolute2=8; //卷轴效果2
	public static final int atype_convolute3=9; //卷轴效果3
	public static final int atype_convolute4=10;//卷轴效果4
	public static final int atype_convolute8=11;//卷轴效果8
	public static final int atype_move_left=12;  		   //从左飞入
	public static final int atype_move_right=13;		   //从右飞入
	public static final int atype_move_top=14;			   //从上飞入
	public static final int atype_move_bottom=15;		   //从下飞入
	public static final int atype_move_lt=16;	 		   //从左上飞入
	public static final int atype_move_rt=17;	   //从右上飞入
	public static final int atype_move_lb=18;	   //从左下飞入
	public static final int atype_move_rb=19;			   //从右下飞入
	public static final int atype_rotate   =21;		   //旋转进入
	/**
	 * Null for a standalone document made with the public constructor; openEntry then keeps every
	 * entry in memory.
	 */
	private ZipOutputStream zip;
	/**
	 * Entry directory under com/hg/jpd/ that keeps several documents apart inside one shared zip.
	 */
	private String folder;
	protected int pageCount=0;
	private int width=0,height=0;
	/**
	 * Destination records, written back to back by close into the heading entry.
	 */
	private ArrayList headings=new ArrayList();
	/**
	 * Byte arrays written length-prefixed into the shape entry; fonts holds Shape objects encoded
	 * only at close, and each images element becomes its own entry.
	 */
	protected ArrayList shapes=new ArrayList();
	protected ArrayList images=new ArrayList();
	protected ArrayList fonts=new ArrayList();
	protected HashMap resources=new HashMap();
	
	private String title="";
	private String author="";
	private String description="";
	private String organization="";
   private String action="";
   private boolean embedFont=false;
   public boolean hasForm=false;
   private String id="";
   /**
    * 写入info条目开头的格式版本号
	*/
    private static final int VERSION=32; 
    
    /**
     * Guards close so a second call writes nothing.
     */
    private boolean closed=false;
	/**
	 * Maps entry names to buffers. Page numbers as strings ("1", "2", ...) are always here; with
	 * no zip, every other entry is here too.
	 */
	protected HashMap entries=new HashMap();
   /**
    * With a zip, starts a new entry and returns the zip stream itself. Callers must finish writing
    * before the next openEntry, which implicitly ends the previous entry, and must not close the
    * returned stream or the whole zip closes. Without a zip, returns a fresh buffer registered
    * under the name, replacing any earlier buffer of the same name.
    */
   private OutputStream openEntry(String s) throws IOException{
   	if(zip!=null){
   		zip.putNextEntry(new ZipEntry("com/hg/jpd/"+folder+"/"+s));
   		return zip;
   	}else{
   		ByteArrayOutputStream bs=new ByteArrayOutputStream();
   		entries.put(s+"",bs);
   		return bs;
   	}
   }
    /**
     * Used for documents sharing one zip; folder names this document's entry directory.
     */
    protected Jpd(ZipOutputStream zip,String folder,int width,int height){
    	this.zip=zip;
    	this.folder=folder;
    	this.width=width;
    	this.height=height;
    }
    /**
     * Standalone document: with no zip, every entry stays in the entries map.
     */
    public Jpd(int width,int height){
    	this.width=width;
    	this.height=height;
    }
    public void setEmbedFont(boolean b){
    	this.embedFont=b;
    }
    public boolean isEmbedFont(){
	  return embedFont;
    }
    public String getId(){
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getOrganization() {
		return organization;
	}
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/** 
	 * @return Returns the title.
	 */
	public String getTitle() {
		return title;
	}
	/** 
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	private BufferedImage thumb;
	public void setThumb(BufferedImage im) {
		 this.thumb=im;
	}
	public BufferedImage getThumb() {
		return thumb;
	}
	/** 
	 * @return Returns the action.
	 */
	public String getAction() {
		return action;
	}
	/** 
	 * @param action The action to set.
	 */
	public void setAction(String action) {
		this.action = action;
	}
	public void addHeading(int level,String title,int page, int x,int y){
		headings.add(new Destination(level,title,page,x,y));
	}
	public Graphics2D addPage() throws IOException {
		pageCount++;
		// pages wait in entries, with or without a zip, so a page taken back off the count is replaced
		OutputStream out=new ByteArrayOutputStream();
		entries.put(pageCount+"",out);
		// The page index given to PageGraphics is zero-based while the entry key is one-based: the
		// third page is keyed "3" and gets index 2.
		PageGraphics g=new PageGraphics(out,pageCount-1,new ArrayList(),this,new ArrayList());
		// A tiny off-screen image supplies a real Graphics2D, with the shared rendering hints
		// applied, for PageGraphics to hold.
		BufferedImage im=new BufferedImage(10,10,BufferedImage.TYPE_INT_RGB);
		g.graphics=(Graphics2D)im.getGraphics();
		Document2.applyRenderingHints(g.graphics);
		g.embedFont=embedFont;
		return g;
	}
	/**
	 * Calls print with page indexes 0, 1, 2 ... until it answers NO_SUCH_PAGE or throws
	 * PrinterException. Each call first adds a page, so the final probe leaves one page too many,
	 * taken back by the decrement after the loop. For a two-page Printable, indexes 0, 1 and 2 are
	 * tried, pageCount rises by 3 and ends 2 higher.
	 */
	public void addPage (Printable target, PageFormat format) throws IOException{
		int i=0;
		int res=Printable.PAGE_EXISTS;
		do{
			Graphics g=addPage();
			try {
				res=target.print(g,format,i++);				
			} catch (PrinterException e) {
				res=Printable.NO_SUCH_PAGE;
			}
			// Disposed after every call, including the discarded final probe.
			g.dispose();
		}while(res!=Printable.NO_SUCH_PAGE);
		pageCount--;
	}

	/**
	 * With a known count, each index is printed once and the return value is ignored; any
	 * exception drops the page being printed and stops. With UNKNOWN_NUMBER_OF_PAGES it probes
	 * indexes like the Printable variant, taking back the page whose print reported NO_SUCH_PAGE
	 * or threw.
	 */
	public void addPage (Pageable pageable) throws IOException {
		int count=pageable.getNumberOfPages();
		if(count==Pageable.UNKNOWN_NUMBER_OF_PAGES){
			int res;
			int i=0;
			do{
				Graphics g=addPage();
				try {
					res=pageable.getPrintable(i).print(g,pageable.getPageFormat(i),i);					
				} catch (Exception e) {
					res=Printable.NO_SUCH_PAGE;
				}
				if(res==Printable.NO_SUCH_PAGE){
					pageCount--;
					break;
				}
				i++;
			}while(true);
		}else{		
			for(int i=0;i<count;i++){
				Graphics g=addPage();
				try {
					pageable.getPrintable(i).print(g,pageable.getPageFormat(i),i);					
				} catch (Exception e) {
					pageCount--;
					return;
				}
			}
		}
	}
	/**
	 * Entries share the zip stream, so each one is written fully and flushed, never closed, before
	 * the next openEntry. writeUTF rejects null strings, so title, author, organization,
	 * description, id and action must be non-null by now.
	 */
	public void close() throws IOException {
		if(!closed){
		   // Only with a zip: pages buffered by addPage are copied here as entries "1" to
		   // pageCount, so a buffer above pageCount left by a probe is not copied.
		   for(int i=1;zip!=null&&i<=pageCount;i++)
			   ((ByteArrayOutputStream)entries.get(i+"")).writeTo(openEntry(i+""));
		   DataOutputStream dout=new DataOutputStream(openEntry("info"));
		   dout.writeInt(VERSION);
		   dout.writeInt(pageCount);
		   dout.writeInt(width);
		   dout.writeInt(height);
		   dout.writeUTF(title);
		   dout.writeUTF(author);
		   dout.writeUTF(organization);
		   dout.writeUTF(description);
		   dout.writeLong(System.currentTimeMillis());
		   dout.writeInt(images.size());
		   dout.writeUTF(id);
		   dout.writeBoolean(hasForm);		   		   
		   // An absent thumbnail is written as length 0 with no bytes, so a reader can always read
		   // the length and then that many bytes.
		   byte[] bs=new byte[0];
		   if(thumb!=null) {
			   ByteArrayOutputStream out=new ByteArrayOutputStream();
			   ImageIO.write(thumb,"png",out);
			   out.flush();;
			   bs=out.toByteArray();
		   }
		   dout.writeInt(bs.length);
		   dout.write(bs);
		   dout.writeUTF(action);
		   dout.writeBoolean(printBack);
		   dout.flush();

		   // No record count precedes the headings; a reader reads records until the entry ends.
		   dout =new DataOutputStream(openEntry("heading"));
		   for(int i=0;i<headings.size();i++){
			   Destination des=(Destination)headings.get(i);
			   dout.writeInt(des.level);
			   dout.writeUTF(des.title);
			   dout.writeInt(des.page);
			   dout.writeInt(des.x);
			   dout.writeInt(des.y);
		   }
		   dout.flush();

		   // Each shape is length-prefixed; as with headings, no record count comes first.
		   dout =new DataOutputStream(openEntry("shape"));
		   for(int i=0;i<shapes.size();i++){
			   byte[] s=(byte[])shapes.get(i);
			   dout.writeInt(s.length);
			   dout.write(s);
		   }
		   dout.flush();
		   
		   dout=new DataOutputStream(openEntry("font"));
		   for(int i=0;i<fonts.size();i++){
			   // Font outlines are held as Shape objects and only encoded here.
			   byte[] s=PageGraphics.encodeShape((Shape)fonts.get(i));
			   dout.writeInt(s.length);
			   dout.write(s);
		   }
		   dout.flush();
		   
		   // One entry per image, img0 upward, holding raw bytes with no length prefix; their
		   // count was already written to info.
		   for(int i=0;i<images.size();i++){
			   byte[] s=(byte[])images.get(i);
			   dout=new DataOutputStream(openEntry("img"+i));
			   dout.write(s);
			   dout.flush();
		   }		   
			closed=true;
		}
	}
	public void setViewer(JpdViewer jpd) {
		jpd.setDocument(new Document2(this));
	}
	/**
	 * These static helpers do nothing unless g is a PageGraphics, so drawing code can call them
	 * with any Graphics.
	 */
	public static void addHref(Graphics g,String url,Shape s){
	     if(g instanceof PageGraphics){
	     	((PageGraphics)g).addHref(url,s);
	     }
	}
    public static void addToolTip(Graphics g,String contents,Shape s){
		 if(g instanceof PageGraphics){
			 ((PageGraphics)g).addToolTip(contents,s);
		 }
   }
	
	public static void setAnimate(Graphics g,int duration,int pause,int type,int style){
	    if(g instanceof PageGraphics){
	    	((PageGraphics)g).setAnimate(duration,pause,type,style);
	    }	
	}
	/**
	 * Opens a "src" entry. With a zip, the stream is the zip itself: write it fully before the
	 * next entry is opened, and do not close it.
	 */
	public OutputStream addSource() throws IOException{
		OutputStream out=openEntry("src");
		return out;
	}
	public void setPage(int page,Page p){
		entries.put(page+"",p);
	}
	private boolean printBack;
	public void setPrintBack(boolean flag){
		this.printBack=flag;
	}
	public boolean isPrintBack(boolean flag) {
		return printBack;
	}
}
