package com.hg.jpdviewer;

/**
 * One line of page text for the text search list, with the 0-based page and the point where it
 * starts.
 */
public class SearchEntry {
	public String text;
	public int page;
	public int x;
	public int y;

	public SearchEntry(String text, int page, int x, int y) {
		this.text = text;
		this.page = page;
		this.x = x;
		this.y = y;
	}

	public String toString() {
		return text;
	}
}
