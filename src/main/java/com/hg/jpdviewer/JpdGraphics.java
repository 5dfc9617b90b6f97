/*
 * Packs several Jpd documents and an optional viewer into one zip written to the given stream.
 * addJpd gives each document its own folder, all sharing the zip, while the setters record viewer
 * settings. close must be called once, after all drawing. It writes the viewer, then a viewer.cfg
 * entry with the settings, then closes every document in order so their buffered pages land in the
 * zip. Finally it closes the zip and the stream beneath it.
 */
package com.hg.jpdviewer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JpdGraphics {
	private ZipOutputStream zip;
	private ArrayList jpds=new ArrayList();
	private int viewerType=0;
	private boolean viewerBarVisible=true;
	private boolean viewerNavVisible=true;
	private boolean viewerAnimateEnable=true;
	private boolean withViewer=true;
	
	/**
	 * 设置控制栏是否显示
	 * @param visible
	 */
	public void setViewerBarVisible(boolean visible){
		viewerBarVisible=visible;
	}
	/**
	 * 设置导航控制是否显示
	 * @param en
	 */
	public void setViewerNavVisible(boolean en){
		viewerNavVisible=en;
	}
	/**
	 * 设置动画效果是否运行
	 * @param en
	 */
	public void setViewerAnimateEnable(boolean en){
		viewerAnimateEnable=en;
	}
	private boolean viewerMar=true;
	public void setViewerMAR(boolean mar){
		viewerMar=mar;
	}
	public void setWithViewer(boolean b){
		withViewer=b;
	}
	
	public static final int VIEWER_TYPE_DOC=0;
	public static final int VIEWER_TYPE_SLIDE=1;
	public static final int VIEWER_TYPE_IMG=-1;
	/**
	 * Overwrites the bar, navigation, animation and MAR flags, so call it before the individual
	 * setters. VIEWER_TYPE_IMG is stored as slide type 1 with everything off; SLIDE hides bar and
	 * navigation but keeps animation; any other value is stored as given and turns everything on.
	 */
	public void setViewerType(int type){
		viewerType=type;
		if(type==VIEWER_TYPE_IMG){
			viewerType=1;
			setViewerBarVisible(false);
			setViewerNavVisible(false);
			setViewerAnimateEnable(false);
			setViewerMAR(false);
		}else if(type==VIEWER_TYPE_SLIDE){
			setViewerBarVisible(false);
			setViewerNavVisible(false);
			setViewerAnimateEnable(true);
			setViewerMAR(true);
		}else{
			setViewerBarVisible(true);
			setViewerNavVisible(true);
			setViewerAnimateEnable(true);
			setViewerMAR(true);
		}
	}
	public JpdGraphics(OutputStream out){
		zip=new ZipOutputStream(out);
	}
	public Jpd addJpd(int width, int height) {
		// Folders are "0", "1", ... in order of creation, which keeps each document's entries
		// apart.
		Jpd jpd=new Jpd(zip,jpds.size()+"",width,height);
		jpds.add(jpd);
		return jpd;
	}
	public void close() throws IOException {
		if(withViewer){
			Document2.writeViewer(zip);
		}
		zip.putNextEntry(new ZipEntry("com/hg/jpd/viewer.cfg"));
		DataOutputStream dout=new DataOutputStream(zip);
		// Layout: the type as an int, then the bar, navigation, animation and MAR flags as one
		// byte each.
		dout.writeInt(viewerType);
		dout.writeBoolean(viewerBarVisible);
		dout.writeBoolean(viewerNavVisible);
		dout.writeBoolean(viewerAnimateEnable);
		dout.writeBoolean(viewerMar);
		
		
		for(int i=0;i<jpds.size();i++){
			Jpd jpd=(Jpd)jpds.get(i);
			jpd.close();
		}
		zip.close();
	}

}
