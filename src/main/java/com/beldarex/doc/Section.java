package com.beldarex.doc;

/**
 * A heading of the document: its level (0 for none) and the paragraph it starts.
 */
public class Section
{
	public int level;
	public BlockElement block;

	public Section(BlockElement block, int level)
	{
		this.block = block;
		this.level = level;
	}

	public String toString()
	{
		return block.toString();
	}
}
