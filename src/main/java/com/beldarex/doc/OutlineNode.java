package com.beldarex.doc;

import java.util.ArrayList;

/**
 * An entry of the laid-out document's outline: a heading with its page (zero-based) and position.
 */
public class OutlineNode
{
	private String label;
	public int page;
	public int x;
	public int y;
	public ArrayList children = new ArrayList();

	public OutlineNode(String label, int page, int x, int y)
	{
		this.label = label;
		this.page = page;
		this.x = x;
		this.y = y;
	}

	public String getLabel()
	{
		return label;
	}
}
