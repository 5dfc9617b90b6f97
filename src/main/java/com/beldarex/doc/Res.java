package com.beldarex.doc;

import java.io.InputStream;

/**
 * Loads resources relative to this class's package.
 */
public class Res {
	private static Res instance = new Res();
	
	public static InputStream getResStream(String id) {
		// Names without a leading slash resolve inside com/beldarex/doc; returns null when absent.
		return instance.getClass().getResourceAsStream(id);
	}
	
	public static Class getResClass() {
		return instance.getClass();
	}
}
