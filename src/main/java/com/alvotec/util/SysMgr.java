/*
 * Keeps the process-wide configuration in one static Properties object and applies it to other
 * subsystems on the first init: locale, logging, java.* system properties, HTTP caching, charset,
 * temporary directory, Swing look and feel and time zone. Configuration can come from a Properties
 * object, a resource path or HgConfig, and each later init writes its keys over earlier ones.
 * Values may contain ${NAME} placeholders, which replaceEnvVar fills from envVarMap.
 */
package com.alvotec.util;

import com.beldarex.doc.DocUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * 系统设置
 */
public class SysMgr {
	/**
	 * Placeholder values; HOME and DBHOME are rewritten on every getRealPath call, and init sets
	 * DOCHOME from doc.path.
	 */
	public static HashMap envVarMap = new HashMap();
	public static String homePath = "";
	private static Properties properties;
	private static boolean initialized = false;
	private static String tmpPath = "";
	/**
	 * With homePath "/app", "${HOME}/logs" becomes "/app/logs"; a placeholder with an unknown name
	 * is replaced with nothing.
	 */
	public static String getRealPath(String path,String defaultPath){
		envVarMap.put("DBHOME",defaultPath);
		envVarMap.put("HOME",homePath);
		return replaceEnvVar(path);
	}
	public static String getRealPath(String path){
		return getRealPath(path,"data");
	}
	public static String replaceEnvVar(String value){
		int index;
		// Each pass replaces the first remaining placeholder. A "${" with no closing "}" makes
		// indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		while((index = value.indexOf("${"))>=0){
			String appname = value.substring(index+2,value.indexOf("}",index));
			StringBuffer buf = new StringBuffer(value.substring(0,index));
			if(envVarMap.containsKey(appname))
				buf.append(envVarMap.get(appname));
			buf.append(value.substring(value.indexOf("}",index)+1));
			value = buf.toString();
		}
		return value;
	}
	public static String getProperty(String key){
		return getProperty(key,"");
	}
	/**
	 * Until init or setProperty creates the store, every lookup returns the default.
	 */
	public static String getProperty(String key, String defaultValue) {
		if(properties!=null){
			return properties.getProperty(key,defaultValue);
		}else{
			return defaultValue;
		}
	}
	public static void setProperty(String key, String value) {
		if(properties==null){
			properties = new Properties();
		}
		// A null value removes the key, because Properties cannot hold null.
		if(value!=null)
			properties.setProperty(key, value);
		else
			properties.remove(key);
	}
	public static boolean isInit(){
		return initialized;
	}
	public static void init(){
		init(false);
	}
	public static void init(boolean force){
		init(HgConfig.getHgConf(),force);
	}
	/**
	 * Runs once unless force is set. Incoming keys overwrite existing ones, while keys absent from
	 * inProperties are kept. Subsystems are configured only when the merged set is non-empty, but
	 * initialized becomes true either way.
	 */
	public static void init(Properties inProperties, boolean force){
		if(!initialized||force){
			if(properties==null)
				properties = new Properties();
			if(inProperties!=null){
				Enumeration enum2 = inProperties.keys();
				while(enum2.hasMoreElements()){
					String key = (String)enum2.nextElement();
					properties.put(key,inProperties.get(key));
				}
			}
			if(!properties.isEmpty()){
				// The locale key wins over sys.locale, and zh_CN is the last fallback.
				LocaleSettings.setLocale(getProperty("locale",getProperty("sys.locale","zh_CN")));
				HgLogger.init(properties);
				copyJavaProperties();
				HttpUtil.setCache(Boolean.parseBoolean(getProperty("sys.httpCache","false")));
				CharsetUtil.charset = getProperty("sys.charset",CharsetUtil.charset);
				DocUtils.applyCharset();
				// doc.tmpPath may contain placeholders; without it the JVM temp directory is used,
				// and either way the path ends with a separator.
				tmpPath = getProperty("doc.tmpPath", null);
				if(tmpPath==null){
					tmpPath = ResourceLocator.withSeparator(System.getProperty("java.io.tmpdir"));
				}else{
					tmpPath = ResourceLocator.withSeparator(getRealPath(tmpPath));
				}
				initLookAndFeel();
				if(properties.containsKey("doc.path")){
					envVarMap.put("DOCHOME",properties.get("doc.path"));
				}
				if(properties.containsKey("sys.timeZone")){
					TimeZone.setDefault(TimeZone.getTimeZone(properties.getProperty("sys.timeZone", "")));
				}
			}
			initialized = true;
		}
	}
	/**
	 * userLookAndFeel takes precedence over sys.lookAndFeel. "nimrod", and "xp" without the
	 * tinylaf library, become the cross-platform look with a custom Metal theme; any other name is
	 * used as a class name. Errors are swallowed, so a bad setting leaves the current look in
	 * place.
	 */
	public static void initLookAndFeel(){
		// set look and feel
		boolean tinyLaf = false;
		try{
			String laf = getProperty("userLookAndFeel","");
			if(laf.length()==0)
				laf = getProperty("sys.lookAndFeel","");
			if(laf.length()>0){
				if(laf.equalsIgnoreCase("nimrod")){
					laf = "cross";
				}
				if(laf.equals("xp") && !ClsUtil.hasLib("tinylaf")){
					laf = "cross";
				}
				if(laf.equalsIgnoreCase("system")){
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}else if(laf.equalsIgnoreCase("cross")){
					MetalLookAndFeel.setCurrentTheme(new com.hg.jpdviewer.JpdMetalTheme());
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				}else{
					if(laf.equals("xp")){
						UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
						tinyLaf = true;
					}else{
						UIManager.setLookAndFeel(laf);
					}
				}
				com.report.swing.ComponentRegistry.refreshAll();
			}
		}catch(Throwable ex){
		}
		try{
			// Window decorations follow sys.lookAndFeelDecorated, and they are always turned on
			// when the xp look was installed.
			if(Boolean.parseBoolean(getProperty("sys.lookAndFeelDecorated","false"))||tinyLaf){
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);
			}
		}catch(Throwable ex){
		}
	}
	public static void init(String path){
		init(path,true);
	}
	/**
	 * Loads a properties file through ResourceLocator and merges it; any error is logged instead
	 * of thrown. The one-argument form always forces a reload.
	 */
	public static void init(String path,boolean force){
		if(!initialized||force){
			try{
				Properties configProperties = new Properties();
				InputStream in = new ResourceLocator(path).getInputStream();
				try{
					configProperties.load(in);
				}finally{
					in.close();
				}
				init(configProperties,force);
				HgLogger.info(LocaleSettings.getString("doc.ConfigInit",path));
			}catch(Exception ex){
				HgLogger.error(ex);
			}
		}
	}
	public static String getTmpPath(){
		return tmpPath;
	}
	private static void copyJavaProperties(){
		Properties sysProps = System.getProperties();
		for(Iterator iter = properties.keySet().iterator();iter.hasNext();){
			String key = (String)iter.next();
			if(key.startsWith("java.")){
				// The "java." prefix is removed, so "java.http.proxyHost" sets the system property
				// "http.proxyHost".
				sysProps.put(key.substring(5),properties.getProperty(key));
			}
		}
	}
	/**
	 * get real path
	 */
	public static String getConfPath(String key){
		return getRealPath(getProperty(key,""));
	}
	/**
	 * get real path
	 */
	public static String getConfPath(String key,String defaultValue){
		return getRealPath(getProperty(key,defaultValue));
	}
}
