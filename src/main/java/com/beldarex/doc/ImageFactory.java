/*
 * Declares one conversion from an arbitrary object to a BufferedImage.
 */
package com.beldarex.doc;

import java.awt.image.BufferedImage;

/**
 * 图像工厂,用于将对象转成图像
 */
public interface ImageFactory {
	public BufferedImage toImage(Object source);
	
}
