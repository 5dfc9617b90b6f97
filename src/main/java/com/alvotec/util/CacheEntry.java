package com.alvotec.util;

/**
 * One object held by ObjectCache, with the number of hits since it was last promoted.
 */
public class CacheEntry {
	public String key;
	public Object value;
	public int hits = 0;

	public CacheEntry(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
