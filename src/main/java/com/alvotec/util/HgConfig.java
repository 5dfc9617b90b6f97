/*
 * Finds the xdoc.conf settings file and opens configuration resources, preferring the copy under
 * WEB-INF/conf and falling back to one addressed through HgConfig's own class.
 */
package com.alvotec.util;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public class HgConfig {
	public static String getHgConf() { 
		String xdocConf = "xdoc.conf";
		String c = SysMgr.getRealPath("${HOME}WEB-INF/conf/" + xdocConf); 
		try { 
			// A missing file, or any Throwable while checking, selects the class-based location
			// instead.
			if (!(new File(c)).exists())
				c = getInnerConf(xdocConf);
		} catch (Throwable e) { 
			c = getInnerConf(xdocConf);
		} 
		return c;
	} 

	/**
	 * The settings of xdoc.conf as the file holds them now.
	 */
	public Properties getProperties() throws Exception {
		Properties props = new Properties();
		InputStream in = new ResourceLocator(getHgConf()).getInputStream();
		try {
			props.load(in);
		} finally {
			// Closing in finally releases the stream even when load throws.
			in.close();
		}
		return props;
	}

	public static String getInnerConf(String file) {
		return "class://com.alvotec.util.HgConfig/" + file;
	}

	public static String getConf(String fPath, String defaultCount) { 
		return SysMgr.getRealPath(SysMgr.getProperty(fPath, defaultCount));
	}

	public static InputStream getConfIn(String fPath, String defaultCount) throws Exception { 
		return (new ResourceLocator(getConf(fPath, defaultCount))).getInputStream(); 
	}
}
