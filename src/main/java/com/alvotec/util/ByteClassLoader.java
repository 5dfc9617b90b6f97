package com.alvotec.util;

/**
 * Defines classes from their bytes.
 */
public class ByteClassLoader extends ClassLoader {
	public Class loadBytes(String name, byte[] data) {
		return defineClass(name, data, 0, data.length);
	}
}
