package com.beldarex.doc;

/**
 * The state of a document's view that outlives its content: what is selected, and which entity
 * the document is when a second editor edits one ("$thumb$" for a thumbnail).
 */
public class ContentState {
	public Object selection;
	public String kind = "";
}
