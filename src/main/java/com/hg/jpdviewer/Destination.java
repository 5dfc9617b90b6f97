package com.hg.jpdviewer;

import java.util.ArrayList;

/**
 * A heading of a document: a bookmark with its level, title and the page point it leads to. The
 * page is 0-based. Headings of a deeper level hang below the last heading above them.
 */
public class Destination {
	public int level;
	public String title;
	public int page;
	public int x;
	public int y;
	public ArrayList children = new ArrayList();

	public Destination(int level, String title, int page, int x, int y) {
		this.level = level;
		this.title = title;
		this.page = page;
		this.x = x;
		this.y = y;
	}
}
