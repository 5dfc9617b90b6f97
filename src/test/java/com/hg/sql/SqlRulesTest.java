/*
 * Pins down the parser and evaluator rules the jobs depend on: operator precedence and type
 * mixing, quoting and upper-casing during splitting, null as the empty string, comparison between
 * text and numbers, aggregates, joins and set operators, and the messages for bad scripts. holds
 * evaluates one condition against the row ("", 3), and query runs SQL against the variables T and
 * U. Both use the helpers of SqlJobsTest.
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.hg.data.RowSet;
import org.junit.jupiter.api.Test;

import static com.hg.sql.SqlJobsTest.eval;
import static com.hg.sql.SqlJobsTest.rows;
import static com.hg.sql.SqlJobsTest.text;
import static org.junit.jupiter.api.Assertions.*;

/** The parser's and evaluator's rules that the jobs rest on */
public class SqlRulesTest {
	/**
	 * The condition goes through split first, so it is upper-cased like a real statement; field A
	 * is "" and B is 3.
	 */
	private static boolean holds(String condition, Query q) throws HgException {
		Condition c = new Condition(q, SqlUtils.split(condition)[0]);
		c.currentRow = rows("", 3L).get(0);
		return c.evaluate(null);
	}

	private static RowSet query(String sql) throws HgException {
		Query q = new Query(null);
		// T holds (x,1), (y,2), (x,3) and U holds (x,10), (z,20).
		q.vars.put("T", rows("x", 1L, "y", 2L, "x", 3L));
		q.vars.put("U", rows("x", 10L, "z", 20L));
		return new Connection2().query(sql, q);
	}

	@Test
	public void precedenceAndTypeConversion() throws Exception {
		// Text plus a number concatenates ('1'+2 gives "12"), a division yields a Double (7/2
		// gives 3.5), and 5/0 gives Double.MAX_VALUE instead of an error.
		Object[][] cases = { { "2+3*4", new Long(14) }, { "10-2-3", new Long(5) }, { "2*(3+4)", new Long(14) },
				{ "7/2", new Double(3.5) }, { "7%3", new Long(1) }, { "1.5+1", new Double(2.5) }, { "'1'+2", "12" },
				{ "5/0", new Double(Double.MAX_VALUE) }, { "ceil(1)+'a'", "1a" }, { "3*-2", new Long(-6) } };
		for (int i = 0; i < cases.length; i++)
			assertEquals(cases[i][1], eval(new Query(null), (String) cases[i][0], null).cachedValue, (String) cases[i][0]);
	}

	@Test
	public void quotingAndUpperCase() throws Exception {
		// split cuts on ';' outside quotes, collapses runs of whitespace, trims, upper-cases
		// outside quotes and drops the empty trailing piece.
		String[] s = SqlUtils.split("select 'a;b' from\n  x;\ty := 'It''s' ; ");
		assertArrayEquals(new String[] { "SELECT 'a;b' FROM X", "Y := 'It''s'" }, s);
		assertEquals("It's", eval(new Query(null), "'It''s'", null).cachedValue);
		// splitBy ignores commas inside parentheses and quotes.
		assertArrayEquals(new String[] { "A", "F(B, 'c,d')", "(E,F)" }, SqlUtils.splitBy("A, F(B, 'c,d'),(E,F)", ','));
		// '''' yields a single quote, and like without wildcards matches only the exact text x.
		assertEquals("{A=x, C='}", text(query("select a, '''' as c from t where a like 'x' and b = 1")));
	}

	@Test
	public void nullIsEmptyAndComparisons() throws Exception {
		Query q = new Query(null);
		// null evaluates to the empty string, so A, which holds "", equals null.
		assertEquals("", eval(q, "null", null).cachedValue);
		assertTrue(holds("a = null and a is null and '' = null", q));
		// Text compared with a number compares as numbers ('10' > 9), while two texts compare as
		// text ('10' < '9').
		assertTrue(holds("'10' > 9 and b < 10 and '10' < '9'", q));
		assertFalse(holds("a is not null or b <> 3", q));
		assertTrue(holds("b in (select b from :t) and exists (select 1 from :t where b > 2)", queryVars()));
		// between is inclusive, so B = 3 lies inside 1..3.
		assertFalse(holds("b not between 1 and 3", q));
	}

	private static Query queryVars() {
		Query q = new Query(null);
		q.vars.put("T", rows("x", 1L, "y", 3L));
		return q;
	}

	@Test
	public void aggregatesGroupsAndJoins() throws Exception {
		assertEquals("{A=x, N=2}", text(query("select a, count(*) n from t group by a having count(*) > 1")));
		// Without group by, count over no rows still yields one row with 0; with group by it
		// yields no rows.
		assertEquals("{N=0}", text(query("select count(*) as n from t where b > 5")));
		assertEquals("", text(query("select a, count(*) as n from t where b > 5 group by a")));
		assertEquals("{A=x};{A=y}", text(query("select distinct a from t order by 1")));
		// y has no partner in U, so the left join leaves its B empty; the two x rows each match
		// (x, 10).
		assertEquals("{A=x, B=10};{A=y, B=};{A=x, B=10}",
				text(query("select t.a, u.b from t left join u on t.a = u.a")));
		// The cross join pairs 3 rows of T with 2 of U.
		assertEquals("{N=6}", text(query("select count(*) n from t, u")));
		assertEquals("{A=x, B=3};{A=y, B=2}", text(query("select * from t where b > 1 intersect select * from t order by a")));
		assertEquals("{B=3}", text(query("select b from t where b = (select max_b from (select 3 as max_b))")));
	}

	@Test
	public void errorPaths() throws Exception {
		Connection2 conn = new Connection2();
		HgException e = assertThrows(HgException.class, () -> conn.execute("select * from nothing"));
		assertEquals(LocaleSettings.getString("exp.2", "NOTHING"), e.getMessage());
		// A while without end fails with parse.1 naming END, and a stray end fails with parser.2.
		e = assertThrows(HgException.class, () -> conn.execute("while 1 = 1; exit"));
		assertEquals(LocaleSettings.getString("parse.1", "END"), e.getMessage());
		e = assertThrows(HgException.class, () -> conn.execute("x := 1; end"));
		assertEquals(LocaleSettings.getString("parser.2", "END"), e.getMessage());
		// With no variable V, v(1) is taken as an unknown function.
		e = assertThrows(HgException.class, () -> conn.execute("y := v(1)"));
		assertEquals(LocaleSettings.getString("func.1", "V"), e.getMessage());
		// exit at the top level stops the script, so n stays 1, and executing a bare name returns
		// the variable's value.
		conn.execute("n := 1; exit; n := 2");
		assertEquals(new Long(1), conn.execute("n"));
	}
}
