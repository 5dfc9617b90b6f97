/*
 * Holds a zero-based row and column pair and converts between it and a spreadsheet-style address
 * such as "B3"; equality compares both fields.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;

/**
 * Cell reference (zero-based row and column)
 */
public class CellRef
{
	public int row;
	public int column;
	public CellRef(int row, int column)
	{
		this.row = row;
		this.column = column;
	}
	public CellRef()
	{
		this(0, 0);
	}
	public CellRef(String ref)
	{
		this(-1, -1);
		ref = ref.toUpperCase();
		StringBuffer name = new StringBuffer();
		int i, r;
		for (i = 0; i < ref.length(); i++)
		{
			char ch = ref.charAt(i);
			if (ch >= 'A' && ch <= 'Z')
			{
				name.append(ch);
			}
			else
			{
				break;
			}
		}
		// a reference without a row part stays unresolved
		if (i == ref.length())
			return;
		for (r = name.length() - 1; r >= 0; r--)
		{
			char ch = name.charAt(r);
			// Letters are read as base 26 with A=1 and added to the starting -1, so "AB12" gives
			// -1 + 2 + 1*26 = 27 for column and 12 - 1 = 11 for row.
			column += (ch - 64) * Math.pow(26d, name.length() - r - 1);
		}
		try
		{
			// A row part that is not an integer leaves row at -1, while column keeps its parsed
			// value.
			row = Integer.parseInt(ref.substring(i)) - 1;
		}
		catch (Exception e)
		{
		}
	}
	public boolean equals(Object obj)
	{
		if (obj instanceof CellRef && ((CellRef)obj).row == row && ((CellRef)obj).column == column)
			return true;
		return false;
	}
	public String toString()
	{
		return "SPoint[" + row + ", " + column + "]";
	}
	public String toAddress()
	{
		return Base64Codec.toColumnName(column) + (row + 1);
	}
	public int hashCode()
	{
		long x = row ^ (column * 31);
		return ((int)x) ^ (int)(x >> 32);
	}
}
