/*
 * Checks `Row` and `RowSet` name lookup and row handling. A field is found by name in any case,
 * either by its full name, by the part after its prefix, or by the set's alias in place of the
 * prefix. Added rows are stored as copies, so one `Row` can be filled and added again, and the
 * remaining rows keep their `rowno` after a removal.
 */
package com.hg.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class RowSetTest {
	@Test
	void fieldsAreFoundByFullShortOrAliasedName() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("ID", Types.BIGINT));
		fields.add(new Field("T.NAME"));
		RowSet rs = new RowSet(fields);
		// With alias "A", the bare field `ID` answers to "A.ID", and `fullFieldNameAt` reports it
		// that way.
		rs.alise = "A";
		Row row = rs.add();
		row.set("id", Long.valueOf(1));
		row.set("name", "x");
		assertEquals(Long.valueOf(1), row.get("A.ID"));
		assertEquals("x", row.get("T.NAME"));
		assertEquals("x", rs.get(0).get(1));
		assertEquals("A.ID", row.fullFieldNameAt(0));
		assertEquals(Types.BIGINT, rs.getField("a.id").type);
		assertNull(rs.getField("B.ID"));
		// A missing name reads as "", not null.
		assertEquals("", row.getString("missing"));
		fields.add(new Field("LATE"));
		// A field added to the list after the `RowSet` was built still counts, so rows use the
		// list passed in and not a snapshot of it.
		assertEquals(3, rs.get(0).fieldSize());
	}

	@Test
	void addedRowsAreCopiesAndKeepTheirNumbers() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("V"));
		RowSet rs = new RowSet(fields);
		Row reused = rs.createRow();
		reused.set("V", "a");
		rs.add(reused);
		reused.clear();
		reused.set("V", "b");
		rs.add(reused);
		// The second `set` after `clear` did not change the row stored first, which shows `add`
		// stored a copy.
		assertEquals("a", rs.getCellValue(0, 0));
		assertEquals("b", rs.getCellValue(1, 0));
		rs.remove(0);
		// After row 0 is removed, the former second row keeps `rowno` 1.
		assertEquals(1, rs.get(0).rowno);
		HashMap vars = new HashMap();
		vars.put("USER_NAME", "u");
		assertEquals("u", new Row(vars).getString("user_name"));
	}
}
