/*
 * Checks that field definitions survive a round trip through FieldInfo.toRowSet and fromRowSet,
 * including the type, set name, sequence and NOT NULL flag. It also checks the defaults taken by a
 * field given only a name, and how the map constructor treats a missing or present F_TYPE entry.
 */
package com.hg.vdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hg.data.RowSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class FieldInfoTest {
	@Test
	void fieldDefinitionsGoToRowsAndBack() throws Exception {
		FieldInfo a = new FieldInfo();
		a.name = "PRICE";
		a.type = Types.DOUBLE;
		a.setName = "GOODS";
		a.sequence = "SEQ_PRICE";
		a.notNull = true;
		FieldInfo b = new FieldInfo();
		b.name = "NOTE";
		// b sets only its name, so it checks the defaults: VARCHAR and not NOT NULL.
		ArrayList list = new ArrayList();
		list.add(a);
		list.add(b);
		RowSet rows = FieldInfo.toRowSet(list);
		assertEquals(2, rows.size());
		// Each FieldInfo becomes one row, with the name in column F_NAME.
		assertEquals("PRICE", rows.get(0).get("F_NAME"));
		ArrayList back = FieldInfo.fromRowSet(rows);
		FieldInfo a2 = (FieldInfo) back.get(0);
		FieldInfo b2 = (FieldInfo) back.get(1);
		assertEquals(Types.DOUBLE, a2.type);
		assertEquals("GOODS", a2.setName);
		assertEquals("SEQ_PRICE", a2.sequence);
		assertEquals(true, a2.notNull);
		assertEquals(Types.VARCHAR, b2.type);
		assertEquals(false, b2.notNull);
	}

	@Test
	void missingTypeIsAnError() {
		HashMap args = new HashMap();
		args.put("F_NAME", "X");
		// The type entry is parsed as a number, so leaving it out throws NumberFormatException;
		// with 12 (VARCHAR) present, the missing sequence comes back as "" rather than null.
		assertThrows(NumberFormatException.class, () -> new FieldInfo(args));
		args.put("F_TYPE", "12");
		assertEquals("", new FieldInfo(args).sequence);
	}
}
