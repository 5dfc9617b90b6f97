package com.alvotec.util;

import java.io.File;
import java.io.InputStream;

public class HgConfig {
	public static String getHgConf() { 
		String xdocConf = "xdoc.conf";
		String c = SysMgr.getRealPath("${HOME}WEB-INF/conf/" + xdocConf); 
		try { 
			if (!(new File(c)).exists())
				c = getInnerConf(xdocConf);
		} catch (Throwable e) { 
			c = getInnerConf(xdocConf);
		} 
		return c;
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
