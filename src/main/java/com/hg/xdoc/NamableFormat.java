/*
 * Common base for document formats, giving each format a name.
 */
package com.hg.xdoc;

public interface NamableFormat {

	public String getName();
}
