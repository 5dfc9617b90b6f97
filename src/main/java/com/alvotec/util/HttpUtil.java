package com.alvotec.util;

import java.net.URLConnection;

public class HttpUtil {
	/** Whether HTTP connections opened from now on may use the URL cache (sys.httpCache). */
	public static void setCache(boolean cache) {
		URLConnection.setDefaultUseCaches("http", cache);
		URLConnection.setDefaultUseCaches("https", cache);
	}
}
