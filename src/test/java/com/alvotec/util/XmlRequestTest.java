/*
 * Round-trips an XmlRequest through toXmlString and the parsing constructor. It checks that the
 * connection name, command, a string parameter, a Row and a typed RowSet come back equal. The
 * values include '<', '&' and Chinese text, so escaping and encoding must survive. The second row
 * sets only NAME, so its AGE must come back null.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class XmlRequestTest {
	@Test
	void requestWithParametersAndRowSetGoesToXmlAndBack() throws Exception {
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME", Types.VARCHAR));
		fields.add(new Field("AGE", Types.BIGINT));
		fields.add(new Field("SCORE", Types.DOUBLE));
		RowSet rs = new RowSet(fields);
		Row r = rs.add();
		r.set("NAME", "李 <a&b>");
		r.set("AGE", Long.valueOf(42));
		r.set("SCORE", Double.valueOf(1.5));
		rs.add().set("NAME", "empty");
		HashMap values = new HashMap();
		values.put("ID", Long.valueOf(7));

		XmlRequest req = new XmlRequest();
		req.connName = "db1";
		req.command = "query";
		req.setString("sql", "select * from t where a < 3");
		req.setRow("one", new Row(values));
		req.setRowSet("rows", rs);

		XmlRequest back = new XmlRequest(req.toXmlString());
		assertEquals("db1", back.connName);
		assertEquals("query", back.command);
		assertEquals("select * from t where a < 3", back.getString("sql"));
		assertEquals(Long.valueOf(7), back.getRow("one").get("ID"));
		RowSet rs2 = back.getRowSet("rows");
		assertEquals(2, rs2.size());
		assertEquals(3, rs2.fieldSize());
		// Field types survive the round trip, which is why AGE reads back as a Long rather than as
		// text.
		assertEquals(Types.BIGINT, rs2.fieldAt(1).type);
		assertEquals("李 <a&b>", rs2.get(0).get("NAME"));
		assertEquals(Long.valueOf(42), rs2.get(0).get("AGE"));
		assertEquals(Double.valueOf(1.5), rs2.getCellValue(0, 2));
		// A cell that was never set stays null after parsing instead of becoming an empty string.
		assertNull(rs2.get(1).get("AGE"));
	}
}
