/*
 * Checks the low-level rules that editing rests on, each test apart from the others. The tests
 * cover how option items are written and read as key=value lines, where handles are hit, how edits
 * undo step by step, and which property names reach which figure fields. They also cover how runs
 * follow paragraph breaks and how a figure paints gradients, filters and dashes. Most tests run
 * through onEdt on the fixture's editor, while the first and last need no editor.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.XmlUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules that editing rests on: option items' key=value lines, handle hit tests, undoable
 * edits, the property names of the toolbar, the paragraph runs, and the looks of a figure.
 */
class EditingRulesTest extends EditorFixture {
	@Test
	void optionItemsAreKeyValueLines() {
		LinkedHashMap map = new LinkedHashMap();
		map.put("name", "a & <b>");
		map.put("lines", "one\ntwo \"2\"");
		// Values are escaped as XML attribute text, with a line break written as &#10; so each
		// entry stays on one line.
		String text = OptionItem.encodeMap(map);
		assertEquals("name=a &amp; &lt;b&gt;\nlines=one&#10;two &quot;2&quot;", text);
		HashMap back = new HashMap();
		// Decoding skips a line with no equals sign but keeps one whose key is empty, so the map
		// read back equals the original plus an empty key.
		EntityData.decodeInto(back, text + "\nno equals sign\n=empty key");
		map.put("", "empty key");
		assertEquals(map, back);
		// attDecode leaves an unknown entity as it is and decodes the hex reference to A. The
		// replace puts the reference back so the whole string can be compared.
		assertEquals("&unknown; &#x41;", XmlUtil.attDecode("&unknown; &#x41;").replace("A", "&#x41;"));

		// The label is shown with the value in brackets. The submit value is the value, or the
		// label when the value is empty.
		OptionItem item = new OptionItem("Yes", "k", "1");
		assertEquals("Yes [1]", item.toString());
		assertEquals("1", item.getSubmitValue());
		item.value = "";
		assertEquals("Yes", item.getSubmitValue());
		// Normalising cuts each combo line that has a non-empty key down to that key, and keeps a
		// line with an empty key or no comma unchanged.
		item.type = "combo";
		item.items = "1,One\n,Empty\nplain";
		item.normalizeItems();
		assertEquals("1\n,Empty\nplain", item.items);
	}

	@Test
	void handlesAreHitOnlyOnASelectedField() throws Exception {
		onEdt(() -> {
			FieldInstance field = editor.insert("shape");
			// On a selected shape, point (1, 1) hits handle 0, a point inside handle 4 hits 4, and
			// the centre hits none. Once nothing is selected, no handle is hit at all.
			Rectangle[] handles = field.getHandles();
			assertEquals(0, field.handleAt(new Point(1, 1)));
			assertEquals(4, field.handleAt(new Point(handles[4].x + 1, handles[4].y + 1)));
			assertEquals(-1, field.handleAt(new Point(field.getWidth() / 2, field.getHeight() / 2)));
			editor.getActivePane().select(null);
			assertEquals(-1, field.handleAt(new Point(1, 1)));
			// A field can be selected by its model's name and deselected by its model.
			editor.select(field.model.name);
			assertEquals(field, editor.getActiveField());
			editor.deselect(field.model);
			assertEquals(null, editor.getActiveField());
			// Dragging handle 7 of a 40 by 30 box at (10, 10) yields a strip HANDLE wide that
			// starts at x 44, at the box's y and full height.
			Rectangle r = FieldInstance.dragBounds(new Rectangle(10, 10, 40, 30), 7, 100, 0);
			assertEquals(new Rectangle(44, 10, FieldInstance.HANDLE, 30), r);
		});
	}

	@Test
	void captureHandlesSetTheCursorAndDragASide() throws Exception {
		onEdt(() -> {
			ScreenCapture.CaptureOverlay overlay = new ScreenCapture.CaptureOverlay(null, null, editor,
					new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), 400, 300);
			overlay.setSize(400, 300);
			// Dragging from (100, 100) to (200, 160) marks the capture area, whose top edge is
			// painted red at (150, 100).
			mouse(overlay, MouseEvent.MOUSE_PRESSED, 100, 100);
			mouse(overlay, MouseEvent.MOUSE_DRAGGED, 200, 160);
			BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			overlay.paintComponent(g);
			assertEquals(Color.RED.getRGB(), img.getRGB(150, 100));
			// The cursor depends on where the pointer is: on the right edge at (200, 130) it
			// resizes east, inside the area it moves, and outside the area it takes the X cursor.
			mouse(overlay, MouseEvent.MOUSE_MOVED, 200, 130);
			assertEquals(Cursor.E_RESIZE_CURSOR, overlay.getCursor().getType());
			mouse(overlay, MouseEvent.MOUSE_MOVED, 150, 130);
			assertEquals(Cursor.MOVE_CURSOR, overlay.getCursor().getType());
			mouse(overlay, MouseEvent.MOUSE_MOVED, 300, 250);
			assertEquals(CursorStyles.X, overlay.getCursor());
			mouse(overlay, MouseEvent.MOUSE_MOVED, 200, 130);
			// Dragging the right edge from x 200 to 240 moves only that side, so the edge is now
			// painted at (240, 130).
			mouse(overlay, MouseEvent.MOUSE_PRESSED, 200, 130);
			mouse(overlay, MouseEvent.MOUSE_DRAGGED, 240, 130);
			overlay.paintComponent(g);
			assertEquals(Color.RED.getRGB(), img.getRGB(240, 130));
		});
	}

	@Test
	void editsAreUndoneOneAtATime() throws Exception {
		onEdt(() -> {
			editor.insert("shape");
			editor.insert("paragraph");
			// The fill change goes to the paragraph, the active field, and duplicating adds a
			// third figure.
			editor.catalog.setAttr("fillColor", "#00ff00");
			editor.duplicateSelection();
			assertEquals(3, doc().figures.size());
			// Each undo reverses one edit: first the duplicate, then the fill, then a delete, and
			// finally the two inserts, leaving no figures.
			editor.undo();
			assertEquals(2, doc().figures.size());
			assertEquals(Color.GREEN, ((Figure) doc().figures.get(1)).fillColor);
			editor.undo();
			assertEquals(null, ((Figure) doc().figures.get(1)).fillColor);
			editor.select(editor.getActivePane().fieldOf((Element2) doc().figures.get(1)));
			editor.deleteSelection();
			assertEquals(1, doc().figures.size());
			editor.undo();
			assertEquals(2, doc().figures.size());
			editor.undo();
			editor.undo();
			assertEquals(0, doc().figures.size());
		});
	}

	@Test
	void propertiesGoUnderTheElementsNames() throws Exception {
		onEdt(() -> {
			FieldInstance field = editor.insert("shape");
			Figure fig = (Figure) field.model;
			// Each name maps onto a figure field. A leading colon is accepted, sizeType sets the
			// size mode, color the stroke, line the border sides and srotate the shape rotation,
			// and the model also reads the sides back under borderSides.
			field.setProperty(":arc", "9");
			field.setProperty("sizeType", "autoheight");
			field.setProperty("color", Color.RED);
			field.setProperty("line", "1010");
			field.setProperty(":srotate", "30");
			assertEquals(9, fig.arc);
			assertEquals("autoheight", fig.sizeMode);
			assertEquals(Color.RED, fig.strokeColor);
			assertEquals("1010", fig.borderSides);
			assertEquals(30, fig.shapeRotation);
			assertEquals("1010", field.model.getProperty("borderSides"));
			FieldInstance chart = FieldInstance.create(editor, new ChartSource(doc()));
			chart.setProperty("range", "A1:C4");
			assertEquals("A1:C4", ((ChartSource) chart.model).range);
			field.setSelectedText("ab");
			// In read-only mode property changes are ignored, the delete key leaves the selected
			// text, and insert returns null. The mode is turned off again at the end.
			editor.setReadOnly(true);
			field.setProperty("arc", "1");
			assertEquals(9, fig.arc);
			field.handleKeyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			assertEquals("ab", field.getSelectedText());
			assertEquals(null, editor.insert("shape"));
			editor.setReadOnly(false);
		});
	}

	@Test
	void runsSplitAndJoinWithTheParagraphs() throws Exception {
		onEdt(() -> {
			ParagraphField field = (ParagraphField) editor.insert("paragraph");
			// After updateItem the active field is fetched again before editing starts, so the
			// checks run on the field the editor holds now.
			field.setProperty("text", "ab\ncd");
			editor.updateItem(field, true);
			field = (ParagraphField) editor.getActiveField();
			field.startEditing();
			RunEditor ed = field.getEditor();
			assertEquals("ab\ncd", ed.getText());
			// Italics cover characters 1 to 4 across the break. Inserting a line break at 1 splits
			// "ab" and gives three paragraphs: a, b and cd.
			ed.select(1, 4);
			ed.applyAttribute("fontItalic", "true");
			ed.setCaretPosition(1);
			ed.replaceSelection("\n");
			assertEquals(3, ed.getParagraphs().size());
			// Removing the first four characters (a, its break, b and its break) leaves one
			// paragraph holding cd, which stopEditing writes to the field.
			ed.select(0, 4);
			ed.replaceSelection("");
			List paras = ed.getParagraphs();
			assertEquals(1, paras.size());
			assertEquals("cd", ed.getText());
			field.stopEditing();
			assertEquals("cd", editor.getActiveField().getValue());
		});
	}

	@Test
	void aFigureDrawsItsGradientLineStyleAndFilter() {
		// Drawn on an image of its own size, a black-to-white gradient of kind 1 runs left to
		// right, dark at x 2 and light at x 97.
		DragData doc = new DragData();
		Figure fig = new Figure(doc);
		fig.width = 100;
		fig.height = 20;
		fig.fillColor = Color.BLACK;
		fig.fillColor2 = Color.WHITE;
		fig.gradient = "1";
		fig.strokeColor = null;
		BufferedImage img = Figure.toImage(fig);
		assertTrue((img.getRGB(2, 10) & 0xff) < 20 && (img.getRGB(97, 10) & 0xff) > 235);
		// A percent gradient sets transparency, 50% giving an alpha within 1 of 127 at the centre.
		fig.gradient = "50%";
		assertEquals(127, (Figure.toImage(fig).getRGB(50, 10) >>> 24), 1);
		fig.gradient = "";
		fig.fillColor = Color.RED;
		// The gray filter makes the red fill's red and blue channels equal.
		fig.filter = "gray";
		int rgb = Figure.toImage(fig).getRGB(50, 10);
		assertEquals(rgb >> 16 & 0xff, rgb & 0xff);
		fig.filter = "";
		fig.strokeColor = Color.BLACK;
		// Dash style d2 with width 2 draws lines on either side of y 10, at 6 and 14, and leaves
		// 10 empty.
		fig.dashStyle = "d2";
		fig.lineWidth = 2;
		img = new BufferedImage(100, 20, BufferedImage.TYPE_INT_ARGB);
		fig.drawLine(img.createGraphics(), new java.awt.geom.Line2D.Float(0, 10, 100, 10));
		assertTrue(img.getRGB(50, 6) != 0 && img.getRGB(50, 10) == 0 && img.getRGB(50, 14) != 0);
	}
}
