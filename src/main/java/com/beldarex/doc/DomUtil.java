package com.beldarex.doc;

/**
 * The DOM parser settings of the document code: the DocumentBuilderFactory class that the applets
 * pick, or null for the JAXP default.
 */
public class DomUtil {
	public static Class factoryClass;
}
