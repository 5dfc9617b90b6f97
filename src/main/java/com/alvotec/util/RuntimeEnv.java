package com.alvotec.util;

public class RuntimeEnv {
	/** True when running as the document server; the applets clear it at start. */
	public static boolean server = true;

	public static void setServer(boolean isServer) {
		server = isServer;
	}
}
