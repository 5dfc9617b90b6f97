/*
 * Exercises each job of the SQL engine on its own: expression and function evaluation with its
 * result type, large-object functions over files, conditions over a single row, scripts with
 * variables and loops, select lists over a RowSet, and indexed lookups. The rows, text and eval
 * helpers are shared with SqlRulesTest. rows builds the two-field test data, eval parses and runs
 * one expression against a Query, and text renders results in Row.toString form, such as "{A=x,
 * B=1}".
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.SysMgr;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** One test for each job of the SQL engine, part 1 */
public class SqlJobsTest {
	/** A RowSet of fields A (text) and B (number) */
	static RowSet rows(Object... values) {
		// Values come in (A, B) pairs, one row per pair.
		ArrayList fields = new ArrayList();
		fields.add(new Field("A", Types.VARCHAR));
		fields.add(new Field("B", Types.BIGINT));
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < values.length; i += 2) {
			Row row = rs.add();
			row.set(0, values[i]);
			row.set(1, values[i + 1]);
		}
		return rs;
	}

	static String text(RowSet rs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++)
			sb.append(i > 0 ? ";" : "").append(rs.get(i).toString());
		return sb.toString();
	}

	/**
	 * Parses text for query q and runs it against conn; callers read the outcome from cachedValue
	 * and typeCode.
	 */
	static SqlExpression eval(Query q, String text, Connection2 conn) throws HgException {
		SqlExpression e = new SqlExpression(q, text);
		e.execute(conn);
		return e;
	}

	@Test
	public void expressionsAndFunctions() throws Exception {
		Connection2 conn = new Connection2();
		Query q = new Query(null);
		// Parameter P, read as :p, and the two-row variable V feed the cases below.
		q.parameters.put("P", new Long(5));
		q.vars.put("V", rows("x", 1L, "y", 2L));
		// Each case lists an expression, its expected value as text, and its expected
		// java.sql.Types code: -5 is BIGINT, 12 VARCHAR and 8 DOUBLE; v(2, 'a') reads field a of
		// row 2 of V, giving "y".
		String[][] cases = { { "1+2*3", "7", "-5" }, { "'a'||'b'", "ab", "12" }, { ":p*2", "10", "-5" },
				{ "ceil(2.1)", "3", "-5" }, { "chr(65)", "A", "12" }, { "cos(0)", "1.0", "8" },
				{ "concat('a', 'b')", "ab", "12" }, { "case('2 > 1', 'yes', 'no')", "yes", "12" },
				{ "count(*)", "1", "-5" }, { "connid()", conn.id, "12" }, { "comment('table', 'x')", "", "12" },
				{ "v(2, 'a')", "y", "12" }, { "(select count(*) from :v where b > 1)", "1", "-5" } };
		for (int i = 0; i < cases.length; i++) {
			SqlExpression e = eval(q, cases[i][0], conn);
			// String.valueOf lets numeric and text results be compared as text.
			assertEquals(cases[i][1], String.valueOf(e.cachedValue), cases[i][0]);
			assertEquals(Integer.parseInt(cases[i][2]), e.typeCode, cases[i][0]);
		}
		// cot is checked against 1/tan(1) within 1e-9 rather than exactly.
		assertEquals(1 / Math.tan(1), ((Double) eval(q, "cot(1)", conn).cachedValue).doubleValue(), 1e-9);
		HgException e = assertThrows(HgException.class, () -> eval(q, "nosuch(1)", conn));
		assertEquals(LocaleSettings.getString("func.1", "NOSUCH"), e.getMessage());
		// Too many arguments gives func.2 with the function name and the two counts the message
		// takes.
		e = assertThrows(HgException.class, () -> eval(q, "chr(1, 2)", conn));
		assertEquals(LocaleSettings.getString("func.2", new String[] { "CHR", "1", "1" }), e.getMessage());
	}

	@Test
	public void lobFunctions(@TempDir File dir) throws Exception {
		// The LOB root comes from property db.lob, which needs the trailing separator; initRoot
		// reads it, so the order of these two calls matters.
		SysMgr.setProperty("db.lob", dir.getPath() + File.separator);
		LobStore.initRoot();
		Connection2 conn = new Connection2();
		Query q = new Query(null);
		// clob returns an id that is also the file name under the root.
		String id = (String) eval(q, "clob('abc')", conn).cachedValue;
		assertTrue(new File(dir, id).isFile());
		q.parameters.put("ID", id);
		eval(q, "clob_append(:id, 'de')", conn);
		assertEquals("abcde", eval(q, "clob_read(:id, 1, 10)", conn).cachedValue);
		assertEquals(new Long(5), eval(q, "clob_length(:id)", conn).cachedValue);
		eval(q, "clob_truncate(:id, 2)", conn);
		assertEquals("ab", eval(q, "clob_read(:id, 1, 10)", conn).cachedValue);
		// The blob functions read the same file as bytes: the two characters "ab" take four bytes,
		// and the first two read back as 0 and 97, so each character takes two bytes.
		assertEquals(new Long(4), eval(q, "blob_length(:id)", conn).cachedValue);
		assertEquals("0,97", eval(q, "blob_read(:id, 1, 2)", conn).cachedValue);
		eval(q, "blob_truncate(:id, 1)", conn);
		assertEquals(new Long(1), eval(q, "blob_length(:id)", conn).cachedValue);
	}

	@Test
	public void conditionOverRow() throws Exception {
		Row row = rows("xyz", 3L).get(0);
		// Every condition must hold for row (xyz, 3); c, a name the row lacks, tests as null.
		String[] yes = { "a like 'x%' and b between 2 and 4", "not a in ('p', 'q') or b = 0", "c is null",
				"b in (1, 3) and a is not null", "(b > 5 or b < 4) and not a like '_y'" };
		for (int i = 0; i < yes.length; i++) {
			Condition c = new Condition(null, yes[i]);
			c.currentRow = row;
			assertTrue(c.evaluate(null), yes[i]);
		}
		// split upper-cases the statement outside quotes; with b equal to 3, b != 3 makes the
		// whole condition false.
		Condition c = new Condition(null, SqlUtils.split("a = 'xyz' and b != 3")[0]);
		c.currentRow = row;
		assertFalse(c.evaluate(null));
	}

	@Test
	public void scriptInSession() throws Exception {
		Connection2 conn = new Connection2();
		// The loop body runs once before exit, so i is 1; t(1, 'b') addresses the first row,
		// making x's b 10, so b > 1 keeps all three rows: x twice and y once.
		conn.execute("t := select 'x' as a, 1 as b union all select 'y', 2 union all select 'x', 3;\n"
				+ "i := 0;\nwhile i < 10;\n  i := i + 1;\n  t(1, 'b') := i * 10;\n  exit;\nend;\n"
				+ "select a, count(*) as n, :i as i from t where b > 1 group by a order by a desc");
		assertEquals(9001, conn.status);
		assertEquals("{A=y, N=1, I=1};{A=x, N=2, I=1}", text((RowSet) conn.result));
		// b = 10 picks x, union with all a values and duplicates removed gives x and y, and minus
		// 'y' leaves x.
		conn.execute("select a from t where b = 10 union select a from t minus select 'y'");
		assertEquals("{A=x}", text((RowSet) conn.result));
	}

	@Test
	public void selectListOverRowSet() throws Exception {
		// With no group by, count(b) folds all three rows into one, and a takes x.
		RowSet rs = SqlRunner.run(new Connection2(), rows("x", 1L, "y", 2L, "x", 3L),
				new SelectList(new Query(null), "a, count(b) as s"));
		assertEquals("{A=x, S=3}", text(rs));
		assertEquals("S", rs.fieldAt(1).name);
	}

	@Test
	public void indexedLookup() throws Exception {
		Connection2 conn = new Connection2();
		RowSet data = rows("a", 3L, "b", 1L, "c", 2L, "d", 3L, "e", 5L);
		Table table = new Table("T", new Database(), data.cloneFields());
		table.getRows(conn).addAll(data);
		ArrayList filters = new ArrayList();
		filters.add(new SqlExpression(null, "B"));
		TableIndex index = new TableIndex("I", table, filters);
		String[] expect = { "ad", "bceq", "e", "ade", "bc", "abcd" };
		// The expected names show codes 4 to 9 picking rows where B is equal to, unequal to,
		// greater than, at least, less than, and at most 3.
		for (int op = 4; op <= 9; op++) {
			ArrayList keys = new ArrayList();
			keys.add(new Key(new Long(3), op));
			RowSet found = index.query(conn, "Q" + op, null, "", new Condition(null, "1=1"), keys);
			StringBuffer names = new StringBuffer();
			for (int i = 0; i < found.size(); i++)
				names.append(found.get(i).getString("A"));
			// Names are sorted before comparing, so the order the index returns rows in does not
			// matter.
			char[] sorted = names.toString().toCharArray();
			java.util.Arrays.sort(sorted);
			assertEquals(expect[op - 4].replace("q", ""), new String(sorted), "operator " + op);
		}
	}
}
