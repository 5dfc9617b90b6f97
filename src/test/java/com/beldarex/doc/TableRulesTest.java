/*
 * Tests how a table grid behaves while it is edited. It checks that a merged cell keeps covering
 * the right block as rows and columns are added or removed around it, that column widths are saved
 * unzoomed, and that cell addresses parse and print. It also checks that a covered cell is not
 * painted and that a cell's content kind survives a save and a reload. The editor-based tests work
 * on the `table` and `editor` of `TableFixture` inside `onEdt`. The other tests build a table
 * straight from xdoc text through `TransferUtil.parse`.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.doc.TableField;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The grid rules that table editing rests on: merged cells as rows and columns come and go, cell
 * references, and how a table is painted and saved.
 */
class TableRulesTest extends TableFixture {
	/**
	 * Looks up the range that `grid.spans` holds under the owner's `CellRef`, so the test can read
	 * its row and column counts.
	 */
	CellRange span(TableGrid grid, int r, int c) {
		return (CellRange) grid.spans.get(new CellRef(r, c));
	}

	/** every cell that the merge spans, but its own, has it as its owner */
	void assertCovers(RowElement owner, int rows, int cols) {
		assertEquals(rows, owner.rowSpan);
		assertEquals(cols, owner.colSpan);
		// The `i > 0 || j > 0` test leaves out the owner's own slot, so only the covered cells are
		// checked for a link back to it.
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				if (i > 0 || j > 0)
					assertSame(owner, table.cells[owner.row + i][owner.col + j].mergedInto);
	}

	@Test
	void aMergeStretchesAndShrinksWithItsRowsAndColumns() throws Exception {
		onEdt(() -> {
			insertTable();
			table.mergeRange(0, 0, 1, 1);
			RowElement merged = table.cells[0][0];
			select(1, 3, 1, 3);
			table.addRow();
			// The merge starts as 2 by 2 from `mergeRange(0, 0, 1, 1)`, and this insertion makes
			// it 3 rows by 2 columns.
			assertCovers(merged, 3, 2);
			select(0, 3, 0, 3);
			table.addRow();
			// The second insertion lands above the merge, so its owner moves from row 0 to row 1
			// while the span stays 3 by 2.
			assertSame(merged, table.cells[1][0]);
			assertCovers(merged, 3, 2);
			select(0, 1, 0, 1);
			table.addColumn();
			// Adding a column widens the merge from 2 columns to 3.
			assertCovers(merged, 3, 3);
			select(2, 4, 2, 4);
			table.deleteRows();
			// Deleting rows takes the merge from 3 rows back to 2.
			assertCovers(merged, 2, 3);
			select(0, 2, 0, 2);
			table.deleteColumns();
			assertCovers(merged, 2, 2);
			// After one added and one deleted column, `columnWidths` ends with 4 entries, one per
			// remaining column.
			assertEquals(4, table.columnWidths.length);
		});
	}

	@Test
	void theTableKeepsItsSizeAtAnotherZoom() throws Exception {
		onEdt(() -> {
			insertTable();
			editor.getActivePane().setZoom(1.5);
			table = (TableField) editor.getActiveField();
			// At zoom 1.5 the live field holds zoomed widths: 96 × 1.5 = 144.
			assertEquals(144, table.columnWidths[0]);
			table.setCellContent(0, 0, "x");
			editor.refresh();
			ElementBuilder b = (ElementBuilder) doc().figures.get(0);
			// The saved builder keeps unzoomed widths of 96 each, and its width is 4 × 96 = 384,
			// with the document scale still at 1.0.
			assertEquals("96,96,96,96", b.colWidths);
			assertEquals(384, b.width);
			assertEquals(1.0, doc().scale);
		});
	}

	@Test
	void gridSpansAfterInsertAndDelete() throws Exception {
		onEdt(() -> {
			ElementBuilder b = (ElementBuilder) TransferUtil.parse("<xdoc><body><table rowHeights='24,24,24' colWidths='96,96,96'>"
					+ "<cell rowSpan='2' colSpan='2'>A</cell><cell row='2' col='2'>C</cell></table></body></xdoc>").figures.get(0);
			TableGrid grid = new TableGrid(editor, b);
			// The point (120, 30) falls in the second column (96–192) and the second row (24–48),
			// which is inside the 2-by-2 merge, so the owner's ref (0, 0) is returned.
			assertEquals(new CellRef(0, 0), grid.cellAt(new Point(120, 30)));
			// The last two `CellRange` arguments are counts, as `cellReferences` shows with
			// `A1:B2`, so this selects one cell.
			grid.setSelection(TableGrid.RANGE_MODE, new CellRange(1, 2, 1, 1));
			grid.insertColumns();
			assertEquals(3, span(grid, 0, 0).rowCount);
			assertEquals("C", grid.getCell(3, 2).toString());
			grid.setSelection(TableGrid.RANGE_MODE, new CellRange(0, 2, 1, 1));
			grid.insertRows();
			assertEquals(2, span(grid, 0, 0).colCount, "a column after the merge leaves it");
			assertEquals("C", grid.getCell(3, 3).toString());
			grid.setSelection(TableGrid.ROW_MODE, new Point(0, 0));
			// In row mode, deleting the selection at (0, 0) removes the merge with it, so `spans`
			// ends up empty.
			grid.deleteSelection();
			assertTrue(grid.spans.isEmpty());
			assertEquals("C", grid.getCell(2, 3).toString());
			grid.commitToData();
			// The table started with 3 rows, gained one and lost one, so 3 heights are written
			// back. Only cell C is left as a child.
			assertEquals("24,24,24", b.rowHeights);
			assertEquals(1, b.children.size());
		});
	}

	@Test
	void cellReferences() {
		CellRef ref = new CellRef("AB12");
		// Addresses are zero-based. Row 12 gives 11, and AB gives 27, because A–Z take 0–25 and AA
		// is 26.
		assertEquals(11, ref.row);
		assertEquals(27, ref.column);
		assertEquals("AB12", ref.toAddress());
		// An address with letters only has no row, which is reported as -1.
		assertEquals(-1, new CellRef("AB").row);
		assertEquals("A1:B2", new CellRange(0, 0, 2, 2).toString());
		assertTrue(new CellRange(1, 1, 2, 2).contains(new CellRef("C3")));
		assertFalse(new CellRange(1, 1, 2, 2).contains(new CellRef("A1")));
	}

	@Test
	void coveredCellsAreNotPaintedAndOtherKindsAreSavedAsTheirKind() throws Exception {
		ElementBuilder b = (ElementBuilder) TransferUtil.parse("<xdoc><body><table rowHeights='24' colWidths='96,96'>"
				+ "<cell colSpan='2'/><cell col='1' fillColor='#ff0000'/></table></body></xdoc>").figures.get(0);
		BufferedImage img = new BufferedImage(192, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		b.paint(g);
		g.dispose();
		// x = 150 lies in the second column, which the span covers. The red fill of the covered
		// cell must not show there.
		assertFalse(new Color(img.getRGB(150, 12)).equals(Color.RED));
		RowElement cell = (RowElement) b.children.get(0);
		cell.setContent(new InputElement(b.context));
		String xml = TransferUtil.toXml(b.context, false);
		// With an `InputElement` as its content, the cell is written as an `input` element that
		// keeps its `colSpan`.
		assertTrue(xml.contains("<input colSpan=\"2\""));
		ElementBuilder back = (ElementBuilder) TransferUtil.parse(xml).figures.get(0);
		back.init();
		assertTrue(((RowElement) back.children.get(0)).getContent() instanceof InputElement);
	}
}
