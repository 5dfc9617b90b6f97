/*
 * Exercises table editing in the editor. It covers selecting by mouse drag, merge and split with
 * undo, inserting, deleting and resizing rows and columns, typing into cells, paste, copy and
 * drop, a Ctrl-drag of a paragraph, Excel import, the table toolbar and a table bound to a query.
 * Each test inserts its table through TableFixture, runs its body on the event thread with onEdt,
 * and checks the cells of table and often the XML from TransferUtil.toXml.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.LocaleSettings;
import com.hg.doc.TableField;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;

/**
 * The jobs of table editing, on a table inserted in the editor.
 */
class TableJobsTest extends TableFixture {
	@Test
	void selectMergeAndSplit() throws Exception {
		onEdt(() -> {
			insertTable();
			// Dragging from (0,0) to (1,1) selects the 2x2 block. One merge gives (0,0) a span of
			// 2 each way and points (1,1) at it.
			select(0, 0, 1, 1);
			assertTrue(table.cells[1][1].selected);
			tool("doc.MergeSplitCell");
			assertEquals(2, table.cells[0][0].rowSpan);
			assertEquals(2, table.cells[0][0].colSpan);
			assertSame(table.cells[0][0], table.cells[1][1].mergedInto);
			assertTrue(TransferUtil.toXml(doc(), false).contains("colSpan=\"2\""));
			// The same tool splits a merged cell. Undo then brings back the merge.
			tool("doc.MergeSplitCell");
			assertEquals(1, table.cells[0][0].rowSpan);
			assertEquals(null, table.cells[1][1].mergedInto);
			editor.getActivePane().undo();
			assertTrue(TransferUtil.toXml(doc(), false).contains("colSpan=\"2\""), "the split is undone");
		});
	}

	@Test
	void insertAppendDeleteAndEqualize() throws Exception {
		onEdt(() -> {
			insertTable();
			select(1, 1, 1, 1);
			// Inserting and appending one row and one column each takes the table to 6x6, so it
			// started at 4x4. Deleting one of each leaves 5x5.
			for (String key : new String[] { "doc.InsertRow", "doc.AppendRow", "doc.InsertCol", "doc.AppendCol" })
				tool(key);
			assertEquals(6, table.cells.length);
			assertEquals(6, table.cells[0].length);
			tool("doc.DeleteRow");
			tool("doc.DeleteCol");
			assertEquals(5, table.rowHeights.length);
			assertEquals(5, table.columnWidths.length);
			// Five rows of 24 are stored on the document's model as a comma-separated string.
			assertEquals("24,24,24,24,24", ((ElementBuilder) doc().figures.get(0)).rowHeights);
			// the border between the first two columns dragged 30 pixels to the right
			Rectangle b = table.cellBounds(0, 0);
			// x is the right edge of cell (0,0) in the table's mouse coordinates, and y is 5
			// pixels into the first row.
			int x = b.x + b.width + editor.margin(), y = b.y + editor.margin() + 5;
			mouse(table, MouseEvent.MOUSE_MOVED, x, y);
			mouse(table, MouseEvent.MOUSE_PRESSED, x, y);
			mouse(table, MouseEvent.MOUSE_DRAGGED, x + 30, y);
			mouse(table, MouseEvent.MOUSE_RELEASED, x + 30, y);
			// After a 30-pixel drag the first column is 126 wide, so it was 96 before.
			assertEquals(126, table.columnWidths[0]);
			select(0, 0, 0, 1);
			new TableMenuFactory(editor).run(table, "doc.EqualWidth");
			assertEquals(table.columnWidths[0], table.columnWidths[1]);
		});
	}

	@Test
	void typeIntoACellAndChangeItsKind() throws Exception {
		onEdt(() -> {
			insertTable();
			select(1, 1, 1, 1);
			table.requestFocusInWindow();
			// A typed key on a selected cell starts editing, with that character as the cell's
			// text.
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'H'));
			assertEquals("H", text(1, 1));
			JTextField input = null;
			// The in-cell editor is a JTextField child of the table, and the last one found is
			// used.
			for (Component c : table.getComponents())
				if (c instanceof JTextField)
					input = (JTextField) c;
			input.setText("Hello");
			// postActionEvent commits the text the way Enter would.
			input.postActionEvent();
			assertEquals("Hello", text(1, 1));
			select(2, 2, 2, 2);
			// The ellipse menu key turns cell (2,2) into a shape. After refresh the XML writes it
			// as a shape element with col 2.
			new TableMenuFactory(editor).run(table, "ellipse");
			assertEquals("ellipse", ((BaseShape) table.cells[2][2].getContent()).typeName);
			editor.refresh();
			String xml = TransferUtil.toXml(doc(), false);
			assertTrue(xml.contains("Hello"));
			assertTrue(xml.contains("<shape col=\"2\""));
		});
	}

	@Test
	void typeAfterDeletingTheLastRow() throws Exception {
		onEdt(() -> {
			insertTable();
			// Row 3 is the last row. After it is deleted, the typed key lands in row 2, column 0.
			select(3, 0, 3, 0);
			tool("doc.DeleteRow");
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'H'));
			assertEquals("H", text(2, 0));
		});
	}

	@Test
	void pasteCopyAndDropIntoCells() throws Exception {
		onEdt(() -> {
			insertTable();
			table.setCellContent(0, 0, "a");
			table.setCellContent(0, 1, "b");
			select(0, 0, 0, 1);
			TableMenuFactory menu = new TableMenuFactory(editor);
			// Copying two cells puts the figure flavor on the clipboard, and pasting at (2,2)
			// fills (2,2) and (2,3).
			menu.run(table, "swing.Copy");
			assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)
					.isDataFlavorSupported(TransferFlavors.figureFlavor));
			select(2, 2, 2, 2);
			menu.run(table, "swing.Paste");
			assertEquals("a", text(2, 2));
			assertEquals("b", text(2, 3));
			// Two tab-separated lines pasted at row 3 need rows 3 and 4, so the table grows to 5
			// rows and "w" lands at (4,1).
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("x\ty\nz\tw"), null);
			select(3, 0, 3, 0);
			menu.run(table, "swing.Paste");
			assertEquals(5, table.cells.length);
			assertEquals("w", text(4, 1));
			// a text box dropped on a cell goes into it, with the cell's place and borders
			Figure box = new Figure(doc()), dropped = new Figure(doc());
			Figure.setText(box, "dropped");
			BlockElement para = new BlockElement(doc());
			para.children.add(box);
			dropped.children.add(para);
			select(1, 3, 1, 3);
			table.dropComponent(new FieldInstance(editor, dropped), at(1, 3));
			assertEquals("dropped", text(1, 3));
			assertEquals("11110000", table.cells[1][3].getContent().borderSides);
		});
	}

	@Test
	void aParagraphCtrlDraggedOntoACellGoesIntoIt() throws Exception {
		String path = tmp.resolve("drop.xdoc").toString();
		// A one-element array lets the lambdas set and replace the paragraph field.
		FieldInstance[] para = new FieldInstance[1];
		onEdt(() -> {
			para[0] = editor.insert("paragraph");
			insertTable();
		});
		onEdt(() -> {
			// Both fields are fetched again through their models in a second onEdt call before the
			// drag.
			para[0] = editor.getActivePane().fieldOf(para[0].model);
			table = (TableField) editor.getActivePane().fieldOf(table.model);
		});
		Robot robot = new Robot();
		// Robot holds Ctrl for the whole drag so that the paragraph is dropped into the cell.
		robot.keyPress(KeyEvent.VK_CONTROL);
		EditorDataJobsTest.drag(para[0], new Point(0, 0), table, at(2, 1));
		robot.keyRelease(KeyEvent.VK_CONTROL);
		onEdt(() -> {
			// The cell holds the paragraph's default localized text. It must survive saving and
			// reopening, after which figure 1 is the table.
			assertEquals(LocaleSettings.getString("doc.Insert.paragraph"), text(2, 1));
			doc().fileName = path;
			editor.saveDocument(false);
			editor.openUrl(path, "");
			table = (TableField) editor.getActivePane().fieldOf((Figure) doc().figures.get(1));
			assertEquals(LocaleSettings.getString("doc.Insert.paragraph"), text(2, 1));
		});
	}

	@Test
	void importAnExcelSheet() throws Exception {
		String path = tmp.resolve("book.xls").toString();
		// The sheet has a numeric cell and a merged range over row 1, columns 0 to 1.
		HSSFWorkbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet("S");
		sheet.createRow(0).createCell(0).setCellValue("Name");
		sheet.getRow(0).createCell(1).setCellValue(3);
		sheet.createRow(1).createCell(0).setCellValue("Total");
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 1));
		try (FileOutputStream out = new FileOutputStream(path)) {
			book.write(out);
		}
		onEdt(() -> {
			table = (TableField) FieldInstance.create(editor, ExcelImporter.load(doc(), path));
			assertEquals("Name", text(0, 0));
			// The numeric 3 shows as "3", and the merged range becomes a colSpan of 2 with (1,1)
			// pointing at (1,0).
			assertEquals("3", text(0, 1));
			assertEquals(2, table.cells[1][0].colSpan);
			assertSame(table.cells[1][0], table.cells[1][1].mergedInto);
		});
	}

	@Test
	void tableMenuAndToolbarWhileATableIsActive() throws Exception {
		onEdt(() -> {
			// The table toolbar shows only while a table is active, and the context menu is the
			// same object on each call.
			AbstractButton toInput = (AbstractButton) find(editor, LocaleSettings.getString("doc.ToInput"));
			assertFalse(toInput.isShowing());
			insertTable();
			assertTrue(toInput.isShowing());
			assertSame(editor.contextMenu(), editor.contextMenu());
			select(0, 0, 0, 0);
			toInput.doClick();
			assertTrue(table.cells[0][0].getContent() instanceof InputElement);
			select(1, 0, 1, 0);
			tool("doc.ToRect");
			assertTrue(table.cells[1][0].getContent() instanceof BaseShape);
			// Clearing the selection hides the toolbar again.
			editor.getActivePane().select(null);
			assertFalse(toInput.isShowing());
		});
	}

	@Test
	void aTableBoundToAQueryShowsItsRows() throws Exception {
		onEdt(() -> {
			insertTable();
			((ElementBuilder) table.model).source = "select 'apple' as fruit, 3 as qty union all select 'pear', 5";
			new TableMenuFactory(editor).fill(table);
			assertEquals("FRUIT", text(0, 0));
			assertEquals("pear", text(2, 0));
			assertEquals("5", text(2, 1));
		});
	}
}
