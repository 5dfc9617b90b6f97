package com.beldarex.doc;

import com.report.swing.LabeledShape;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The place of an input field on a painted page, with its type and the attributes its form
 * component is built from; the root of a page's boxes holds them as children.
 */
public class InputArea extends LabeledShape
{
	public String type = "";
	public Map attributes;
	public List children = new ArrayList();
	public Element2 owner;

	public InputArea(String name, Rectangle bounds, int page)
	{
		super(name, bounds);
		this.page = page;
	}
}
