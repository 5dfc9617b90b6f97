package com.hg.jpdviewer;

/**
 * The user object of a bookmark tree node: it shows the title of its destination.
 */
public class BookmarkEntry {
	public Destination destination;

	public BookmarkEntry(Destination destination) {
		this.destination = destination;
	}

	public String toString() {
		return destination.title;
	}
}
