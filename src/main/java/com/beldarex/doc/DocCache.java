package com.beldarex.doc;

import com.alvotec.util.ObjectCache;

/**
 * The cache of read documents that a server keeps between requests; an applet, which reads its
 * documents once, runs without one (null).
 */
public class DocCache {
	public static ObjectCache current;
}
