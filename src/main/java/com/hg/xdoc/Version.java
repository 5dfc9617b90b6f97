/*
 * Holds the library version string as one public constant.
 */
package com.hg.xdoc;

public class Version {

	public static final String VERSION = "10.7.8";
}
