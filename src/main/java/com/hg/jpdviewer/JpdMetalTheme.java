/*
 * Customises Swing's Metal look with a blue-grey palette, one shared font for every text role, and
 * replacement option-pane icons loaded from the classpath.
 */
package com.hg.jpdviewer;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * 视窗样式
 */
public class JpdMetalTheme extends DefaultMetalTheme {
    /**
     * Both colour sets go from darkest (1) to lightest (3).
     */
    private static final ColorUIResource primary1Color = new ColorUIResource( 0x6382BF );
    private static final ColorUIResource primary2Color = new ColorUIResource( 0xA3B8CC );
    private static final ColorUIResource primary3Color = new ColorUIResource( 0xB8CFE5 );

    private static final ColorUIResource secondary1Color = new ColorUIResource( 0x7A8A99 );
    private static final ColorUIResource secondary2Color = new ColorUIResource( 0xB8CFE5 );
    private static final ColorUIResource secondary3Color = new ColorUIResource( 0xEEEEEE );

    protected ColorUIResource getPrimary1(){return primary1Color;}
    protected ColorUIResource getPrimary2(){return primary2Color;}
    protected ColorUIResource getPrimary3(){return primary3Color;}
    protected ColorUIResource getSecondary1(){return secondary1Color;}
    protected ColorUIResource getSecondary2(){return secondary2Color;}
    protected ColorUIResource getSecondary3(){return secondary3Color;}
	public String getName() { return "XDOC"; }
	/**
	 * Static and shared by every instance. Each font getter reads it on every call, so setFont
	 * affects only fonts requested after the change.
	 */
	public static FontUIResource font=new FontUIResource("Dialog",Font.PLAIN,12);

	public FontUIResource getControlTextFont() { return font; }
	public FontUIResource getSystemTextFont() { return font; }
	public FontUIResource getUserTextFont() { return font; }
	public FontUIResource getMenuTextFont() { return font; }
	public FontUIResource getWindowTitleFont() { return font; }
	public FontUIResource getSubTextFont() { return font; }
	/**
	 * Wrapped as a FontUIResource, so a later look-and-feel change may still replace it in
	 * components.
	 */
	public static void setFont(Font newFont){
		font=new FontUIResource(newFont);
	}
	/**
	 * Icons are loaded relative to this class. A missing icon is a blank 32x32 placeholder.
	 */
	public void addCustomEntriesToTable(UIDefaults table) {
	   // putDefaults replaces the four standard JOptionPane message icons.
	   table.putDefaults(new Object[] {
		  "OptionPane.errorIcon",loadIcon("error.png"),
		  "OptionPane.informationIcon",loadIcon("info.png"),
		  "OptionPane.questionIcon",loadIcon("question.png"),
		  "OptionPane.warningIcon",loadIcon("warning.png")});
	}
	/**
	 * Filled on the first loadIcon call and reused afterwards.
	 */
	static Class themeClass;
	/**
	 * getResource resolves the name relative to this class's package, so error.png is looked up as
	 * com/hg/jpdviewer/error.png. If the class itself cannot be found, the ClassNotFoundException
	 * becomes a NoClassDefFoundError.
	 */
	private Object loadIcon(String name){
		  Class c=themeClass;
		  if(c==null){
			 try{c=Class.forName("com.hg.jpdviewer.JpdMetalTheme");
			 }catch(ClassNotFoundException e){
				throw new NoClassDefFoundError(e.getMessage());
			 }
			 themeClass=c;
		  }
		  java.net.URL u=c.getResource(name);
		  return u!=null?new ImageIcon(u):new ImageIcon(new java.awt.image.BufferedImage(32,32,java.awt.image.BufferedImage.TYPE_INT_ARGB));
	}
}
