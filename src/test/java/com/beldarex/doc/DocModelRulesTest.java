/*
 * Checks the rules under the model: attribute defaults and raw templated values, the bounds of
 * merged table cells, cell references and ranges, which page setup values reach the xml, and how
 * font names map.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.HashMap;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** The rules the model rests on. */
class DocModelRulesTest {
	@Test
	void attributesKeepDefaultsAndTemplatedRawValues() throws Exception {
		DragData doc = new DragData();
		Figure fig = new Figure(doc);
		// A new Figure holds its defaults as strings.
		assertEquals("96", fig.getAttributes().get("width"));
		assertEquals("#000000", fig.getAttributes().get("strokeColor"));
		HashMap atts = new HashMap();
		atts.put("width", "${w}");
		atts.put("height", "30");
		atts.put("fillColor", "");
		// The templated width keeps its raw text while the number stays 96; an empty fillColor
		// gives null.
		fig.putAttributes(atts);
		assertEquals(96, fig.width);
		assertEquals("${w}", fig.getAttributes().get("width"));
		assertEquals(30, fig.height);
		assertNull(fig.fillColor);
		fig.setAttribute("width", "40");
		assertEquals("40", fig.getAttributes().get("width"));
		// raw values survive the xdoc text and are written once, unresolved
		TextAttributeCollector run = new TextAttributeCollector(doc);
		run.setAttribute("text", "Hello ${name}");
		BlockElement block = new BlockElement(doc);
		block.children.add(run);
		doc.blocks.add(block);
		String xml = TransferUtil.toXml(doc, false);
		assertTrue(xml.contains(">Hello ${name}</text>"), xml);
		// The default font size is not written.
		assertFalse(xml.contains("fontSize"), xml);
		assertEquals("Hello ${name}", ((TextAttributeCollector) ((Element2) TransferUtil.parse(xml).blocks.get(0)).children.get(0)).getAttribute("text"));
	}

	@Test
	void mergedCellBoundsFollowSpansAndStopAtTheGridEdge() {
		ElementBuilder table = new ElementBuilder(new DragData());
		RowElement[][] cells = new RowElement[2][3];
		RowElement anchor = new RowElement(table.context);
		anchor.rowSpan = 2;
		anchor.colSpan = 5;
		cells[0][1] = anchor;
		RowElement covered = new RowElement(table.context);
		covered.mergedInto = anchor;
		covered.colSpan = 2;
		cells[1][1] = covered;
		int[] h = { 20, 30 }, w = { 10, 40, 50 };
		// The anchor at row 0, column 1 spans 2 rows and 5 columns, but only 2 columns remain: x
		// 10, width 40+50 = 90, height 20+30 = 50. The covered cell gets its own cell's bounds, 40
		// by 30 at 10,20, whatever its colSpan, and the empty cell at 1,0 gets plain bounds.
		assertEquals(new Rectangle(10, 0, 90, 50), table.getCellBounds(h, w, cells, 0, 1));
		assertEquals(new Rectangle(10, 20, 40, 30), table.getCellBounds(h, w, cells, 1, 1));
		assertEquals(new Rectangle(0, 20, 10, 30), table.getCellBounds(h, w, cells, 1, 0));

		table.rowHeights = "20";
		table.colWidths = "10,40";
		anchor.row = 0;
		anchor.col = 0;
		anchor.rowSpan = 1;
		anchor.colSpan = 2;
		table.children.add(anchor);
		RowElement below = new RowElement(table.context);
		below.row = 1;
		below.col = 1;
		table.children.add(below);
		// initCells grows the grid to reach row 1: the new row gets height 24, and the empty cell
		// at row 1, column 0 gets a new RowElement, making three children.
		table.initCells();
		assertEquals("20,24", table.rowHeights);
		assertEquals(3, table.children.size());
		// The anchor spans both columns, 10+40 = 50.
		assertEquals(new Rectangle(0, 0, 50, 20), anchor.getBounds());
		assertEquals(new Rectangle(10, 20, 40, 24), below.getBounds());
		RowElement added = (RowElement) table.children.get(2);
		assertEquals(new Rectangle(0, 20, 10, 24), added.getBounds());
	}

	@Test
	void cellReferencesAndRanges() {
		CellRef ref = new CellRef("ab12");
		// Column letters count from zero (A is 0, Z is 25, AA is 26, AB is 27), row 12 becomes 11,
		// and a reference with no digits gives row -1.
		assertEquals(11, ref.row);
		assertEquals(27, ref.column);
		assertEquals("AB12", ref.toAddress());
		assertEquals(-1, new CellRef("AB").row);
		// The range starts at row 1, column 1 and covers 2 rows and 3 columns, written B2:D3.
		CellRange range = new CellRange(1, 1, 2, 3);
		assertTrue(range.contains(new CellRef("B2")));
		assertTrue(range.contains(2, 3));
		assertFalse(range.contains(3, 1));
		assertFalse(range.contains(1, 4));
		assertEquals("B2:D3", range.toString());
		// The clone changes independently, and a single cell prints without a range.
		CellRange copy = (CellRange) range.clone();
		copy.rowCount = 1;
		assertEquals(2, range.rowCount);
		assertEquals("B2", new CellRange(1, 1, 1, 1).toString());
	}

	@Test
	void pageSetupXmlKeepsOnlyNonDefaultValues() {
		DragData doc = new DragData();
		PageSetup setup = doc.getPageSetup();
		// With only defaults, toXml returns null.
		assertNull(setup.toXml());
		setup.height = 500;
		setup.setLeftMargin(10);
		Element paper = setup.toXml();
		assertEquals(2, paper.attributeCount());
		assertEquals("500", paper.attributeValue("height"));
		assertEquals("10", paper.attributeValue("leftMargin"));
		// A4,L,20 turns the page: its width takes the A4 height, and 20 sets the margin.
		PageSetup landscape = new PageSetup(doc, "A4,L,20");
		assertEquals(PageSetup.A4_HEIGHT, landscape.width);
		assertEquals(20, landscape.getTopMargin());
		// A zero height puts the body in autoheight.
		new PageSetup(doc, "300*0");
		assertEquals("autoheight", doc.body.sizeMode);
	}

	@Test
	void fontNamesMapBetweenInnerAndWindowsNames() {
		// A known inner name maps both ways, ignoring case on the Windows side; other names pass
		// through unchanged.
		assertEquals("SimSun", XFont.toWinName("宋体"));
		assertEquals("宋体", XFont.toInnerName("simsun"));
		assertEquals("Arial", XFont.toWinName("Arial"));
		assertEquals("Arial", XFont.toInnerName("Arial"));
		assertEquals(14, XFont.createFont("宋体", 0, 14).getSize());
		assertEquals(XFont.getFontNames()[0], XFont.defaultFontName);
		assertEquals(Color.BLACK, new TextAttributeCollector(new DragData()).fontColor);
	}
}
