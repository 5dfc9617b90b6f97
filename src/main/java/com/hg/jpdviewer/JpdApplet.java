/*
 * Applet entry point that configures a JpdViewer from applet parameters, then opens the requested
 * document and optional data on the event thread.
 */
package com.hg.jpdviewer;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.html.parser.ParserDelegator;

public class JpdApplet extends JApplet implements Runnable{
	public JpdViewer viewer;
	private String documentUrl;
	private String dataUrl;
	public void init(){
		String lookAndFeel=getParameter("lookAndFeel");
		// A missing or empty lookAndFeel parameter means "cross". "system" and "cross" map to the
		// platform and Metal class names; any other value is tried as a look-and-feel class name,
		// and a failure leaves the current one.
		if(lookAndFeel==null||lookAndFeel.length()==0) lookAndFeel="cross";
		if( lookAndFeel.length() > 0){
			if(lookAndFeel.equalsIgnoreCase("system")){
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			}else if(lookAndFeel.equalsIgnoreCase("cross")){
				try{
					// The custom theme is set before the Metal look and feel is installed below,
					// so that installation picks it up.
					MetalLookAndFeel.setCurrentTheme(new JpdMetalTheme());
				}catch(Throwable ex){}
				lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
			}
			try{ UIManager.setLookAndFeel( lookAndFeel);}catch(Exception e){}
		}
		viewer=new JpdViewer(this);
		viewer.setXDocServer(getParam("xdocServer"),getParam("key"));
		viewer.setReadFormat(getParamOrDefault("readFormat","xdoc,json,doc,docx,epub,rtf,html,htm,txt,ppt,pptx,xls,xlsx,zip,pdf,jar,jpd,csv,gif,png,jpg,wps,dot,fpd"));
		viewer.setWriteFormat(getParamOrDefault("writeFormat","xdoc,json,pdf,docx,fpd,zip,epub,jar,jpd,rtf,xls,ppt,csv,txt,html,swf,emf,svg,gif,jpg,png,wps,dot"));		
		// viewType doc, slide and img map to types 0, 1 and 2; any other value leaves the viewer's
		// own type.
		String s=getParameter("viewType");
		if(s!=null&&s.length()>0) {
			if(s.equalsIgnoreCase("doc")) viewer.setType(0);
			else if(s.equalsIgnoreCase("slide")) viewer.setType(1);
			else if(s.equalsIgnoreCase("img")) viewer.setType(2);
		}
		getContentPane().add(viewer);
		this.documentUrl=getParameter("url");		
		dataUrl=getParameter("dataUrl");
		// run is queued on the event thread, so the document opens after init returns and the
		// viewer is in the content pane.
		SwingUtilities.invokeLater(this);
	}
	public void destroy(){
		viewer.writeState();
	}
	public void start(){
		ParserDelegator pa=new ParserDelegator();
	}
	private String getParam(String name){
		return getParamOrDefault(name,"");
	}
	/**
	 * Only a missing parameter falls back; an empty value is returned as is.
	 */
	private String getParamOrDefault(String name,String defaultValue){
		String s=getParameter(name);
		if(s!=null) return s;
		else return defaultValue;
	}
	public void run() {		
		if(documentUrl!=null&&documentUrl.length()>0) {
		    viewer.open(documentUrl);
		    // Data is read only after a document was opened from url.
		    if(dataUrl!=null&&dataUrl.length()>0){
		    	viewer.readXmlData(dataUrl);
		    }
		}
	}
}
