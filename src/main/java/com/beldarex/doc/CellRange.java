/*
 * A rectangle of table cells given by a zero-based start and a size, with containment tests, value
 * equality and an A1-style text form.
 */
package com.beldarex.doc;

/**
 * A block of cells: rowCount rows and colCount columns from (row, column), zero-based.
 */
public class CellRange implements Cloneable
{
	public int row;
	public int column;
	public int rowCount;
	public int colCount;

	public CellRange(int row, int column, int rowCount, int colCount)
	{
		this.row = row;
		this.column = column;
		this.rowCount = rowCount;
		this.colCount = colCount;
	}

	public boolean contains(int r, int c)
	{
		// The end bounds are exclusive: a range at row 2 with rowCount 3 contains rows 2, 3 and 4.
		return r >= row && r < row + rowCount && c >= column && c < column + colCount;
	}

	public boolean contains(CellRef ref)
	{
		return contains(ref.row, ref.column);
	}

	public Object clone()
	{
		return new CellRange(row, column, rowCount, colCount);
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof CellRange))
			return false;
		CellRange r = (CellRange)obj;
		return r.row == row && r.column == column && r.rowCount == rowCount && r.colCount == colCount;
	}

	public int hashCode()
	{
		// Uses the same four fields that equals compares, so equal ranges hash alike.
		return ((row * 31 + column) * 31 + rowCount) * 31 + colCount;
	}

	/** For example "A1:B2"; a single cell gives "A1". */
	public String toString()
	{
		String start = new CellRef(row, column).toAddress();
		if (rowCount == 1 && colCount == 1)
			return start;
		// The last cell is the start plus the count minus one: start 0,0 with 2 by 2 ends at row
		// 1, column 1.
		return start + ":" + new CellRef(row + rowCount - 1, column + colCount - 1).toAddress();
	}
}
