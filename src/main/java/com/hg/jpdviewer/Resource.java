/*
 * Supplies localized strings and small icons from the classpath through static methods. Strings
 * come from a map given to setRes or, on the first lookup, are parsed from a key=value resource
 * named after the language. Icons are cached per name. All state is static and shared.
 */
package com.hg.jpdviewer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class Resource {
	private static HashMap iconCache=new HashMap();
	/**
	 * Null until setRes or the first getString; once loaded it is never reloaded.
	 */
	private static Map strings;
	
	/**
	 * Icons are loaded once per name as name+".gif", relative to this class, and then cached. The
	 * cache is a plain HashMap. The code ships no art, so a missing icon is a blank 16x16 placeholder.
	 */
	public static ImageIcon getIcon(String name){
		  ImageIcon icon=(ImageIcon)iconCache.get(name);
		  if(icon==null){
			  Class c=resourceClass;
			  if(c==null){
				 try{c=Class.forName("com.hg.jpdviewer.Resource");
				 }catch(ClassNotFoundException e){
					throw new NoClassDefFoundError(e.getMessage());
				 }
				 resourceClass=c;
			  }
			  java.net.URL u=c.getResource(name+".gif");
			  icon=u!=null?new ImageIcon(u):new ImageIcon(new java.awt.image.BufferedImage(16,16,java.awt.image.BufferedImage.TYPE_INT_ARGB));
			  iconCache.put(name,icon);
		  }
		  return icon;
	}
	
	/**
	 * A null map is ignored and the current table kept; if this runs before the first lookup, the
	 * built-in zh_CN file is never read.
	 */
	public static void setRes(Map res){
		if(res!=null) strings=res;
	}
	/**
	 * Falls back to the key itself when it is missing, then formats with MessageFormat only if
	 * arguments are given: "Page {0}" with "3" gives "Page 3". MessageFormat treats single quotes
	 * as quoting, so a literal apostrophe in a formatted string must be doubled; with no
	 * arguments, braces and quotes stay raw.
	 */
	public static String getString(String key,String[] a){
		if(strings==null) loadStrings("zh_CN");
		String res=key;
		if(strings.containsKey(key)) res=(String)strings.get(key);
		if(a!=null) res=MessageFormat.format(res,a);
		return res;
	}	
	public static String getString(String key){
		return getString(key,(String[])null);
	}
	public static String getString(String key,String a0){
		return getString(key,new String[]{a0});
	}
	static Class resourceClass;
	/**
	 * Installs an empty map first, so any failure, such as a missing resource, leaves lookups
	 * returning keys instead of retrying. Lines starting with # are skipped; the key is everything
	 * before the first '=', which must not be the first character. Keys are not trimmed, and a
	 * repeated key keeps its last value.
	 */
	private static void loadStrings(String lang){
		strings=new HashMap();
	    try{
	        Class c=resourceClass;
			if(c==null){
				try{
					c=Class.forName("com.hg.jpdviewer.Resource");
				}catch(ClassNotFoundException e){
					throw new NoClassDefFoundError(e.getMessage());
				}
				resourceClass=c;
			}
	    	// getResourceAsStream resolves lang relative to this class's package, so "zh_CN" is
	    	// read as com/hg/jpdviewer/zh_CN, decoded as UTF-8.
	    	BufferedReader in=new BufferedReader(new InputStreamReader(c.getResourceAsStream(lang),"UTF-8"));
	    	String s;
	    	while((s=in.readLine())!=null){
	    		if(s.startsWith("#")) continue;
	    		if(s.indexOf("=")>0){
	    			strings.put(s.substring(0,s.indexOf("=")),unescape(s.substring(s.indexOf("=")+1)));
	    		}
	    	}
	    	in.close();
	    }catch(Exception e){}
	}
	private static String unescape(String s){
		if(s.indexOf('\\')>=0){
			StringBuffer b=new StringBuffer();
			for(int i=0;i<s.length();i++){
				char c=s.charAt(i);
				if(c=='\\'&&i+1<s.length()){
					char c2=s.charAt(i+1);
					if(c2=='n') b.append('\n');
					else if(c2=='r') b.append('\r');
					else if(c2=='t') b.append('\t');
					else if(c2=='u'){
						if(i+5<s.length()){
							try{
								b.append((char)Integer.decode("0x"+s.substring(i+2,i+6)).intValue());
							}catch(Exception e){
							    b.append(s.substring(i+2,i+6));	
							}
							i+=4;
						}
					}else{
						b.append(c2);
					}
					i++;
				}else{
				    b.append(c);
				}
			}
			return b.toString();
		}else{
			return s;
		}
	}
}
