package com.beldarex.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;

public class TextElement extends ExtEle {

	private String text;

	/**
	 * Constructor
	 */
	public TextElement(String text) {
		this.text = text;
	}

	/**
	 * Paint Extended Element
	 * 
	 * @param g
	 *            Graphics instance
	 */
	public void paint(Graphics2D g) {
		// Passes all drawing to GraphicsUtil, using the text fixed at construction.
		GraphicsUtil.drawText(g, text);
		
	}
}
