/*
 * Runs each catalog job as a multi-statement script through a session the shared ConnectionPool
 * gives out, then checks update counts, rows and error texts. Each test asks for its own database
 * name and builds its objects from scratch, so the tests do not depend on one another's order. The
 * two helpers work together: session logs in, and text flattens a RowSet into one string so a
 * whole result is checked by a single assertEquals. Expected messages come from the same
 * LocaleSettings keys the engine uses, so the checks hold whatever the locale texts are.
 */
package com.hg.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.hg.data.RowSet;
import com.hg.vdb.ConnectionPool;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the catalog, each as a script run through a session from ConnectionPool.
 */
class CatalogJobsTest {
	/**
	 * Logs in as user hg with password hg; unqualified names such as t land in schema HG, as the
	 * later lookups of HG.V and hg.t show.
	 */
	static Connection2 session(String db) throws HgException {
		return ConnectionPool.getInstance().getConnection(db, "hg", "hg");
	}

	/** The rows as "a|b;c|d" */
	static String text(RowSet rows) {
		// Rows are joined by ';' and fields by '|', in fieldAt order, each read by field name
		// through getString; rows (Ann, Sales) and (Bob, IT) give "Ann|Sales;Bob|IT", and an empty
		// RowSet gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			// The separator goes before every row but the first, so there is no trailing ';'.
			if (i > 0)
				sb.append(';');
			for (int j = 0; j < rows.fieldSize(); j++)
				sb.append(j > 0 ? "|" : "").append(rows.get(i).getString(rows.fieldAt(j).name));
		}
		return sb.toString();
	}

	@Test
	void createInsertUpdateDeleteAndSelect() throws HgException {
		Connection2 conn = session("$ram");
		// One execute runs the whole ';'-separated script; the second dept insert names its
		// columns in reverse order, which checks that values map by column name, not position.
		conn.execute("create schema s1; "
				+ "create table s1.dept (id int primary key, name varchar(20) not null); "
				+ "create table s1.emp (id int, name varchar(20), dept int, pay double, constraint pk_emp primary key (id)); "
				+ "create index s1.emp_dept on s1.emp (dept); "
				+ "create sequence s1.emp_seq start with 10; "
				+ "create view s1.rich as select name from s1.emp where pay > 1000; "
				+ "insert into s1.dept values (1, 'Sales'); insert into s1.dept (name, id) values ('IT', 2); "
				+ "insert into s1.emp values (1, 'Ann', 1, 1500); insert into s1.emp values (2, 'Bob', 2, 900); "
				+ "insert into s1.emp values (3, 'Cy', 2, 2000)");
		// For update and delete, execute returns the changed-row count as text; Bob's pay goes
		// from 900 to 1100, which puts him above the view's 1000 limit.
		assertEquals("1", conn.execute("update s1.emp set pay = pay + 200 where id = 2"));
		assertEquals("1", conn.execute("delete from s1.emp where name = 'Cy'"));
		// Cy is deleted, so the join leaves Ann with dept 1 (Sales) and Bob with dept 2 (IT),
		// sorted by name.
		assertEquals("Ann|Sales;Bob|IT", text(conn.executeQuery(
				"select e.name, d.name as dept from s1.emp e, s1.dept d where e.dept = d.id order by e.name")));
		// The view is evaluated when queried, so it sees Ann at 1500 and Bob at the updated 1100.
		assertEquals("Ann;Bob", text(conn.executeQuery("select * from s1.rich order by name")));
		// Key 2 already exists in DEPT; message table.1 takes the qualified upper-case table name
		// and the clashing key value.
		HgException e = assertThrows(HgException.class, () -> conn.execute("insert into s1.dept values (2, 'HR')"));
		assertEquals(LocaleSettings.getString("table.1", new String[] { "S1.DEPT", "2" }), e.getMessage());
		// Catalog names are stored in upper case, and an index records the table it was built on.
		assertTrue(conn.getSchema("S1").getIndex("EMP_DEPT").table.name.equals("EMP"));
	}

	@Test
	void alterColumnsAndTransactions() throws HgException {
		Connection2 conn = session("$job2");
		// Column b's default 5 fills the existing row, a is renamed to aa with a wider type, and c
		// is dropped again, leaving ID, AA, B in that order.
		conn.execute("create table t (id int primary key, a varchar(10)); insert into t values (1, 'x'); "
				+ "alter table t add column b int default 5, c varchar(5); "
				+ "alter table t modify a to aa varchar(20); alter table t drop column c");
		RowSet rows = conn.executeQuery("select * from t");
		assertEquals("ID,AA,B", rows.fieldAt(0).name + "," + rows.fieldAt(1).name + "," + rows.fieldAt(2).name);
		assertEquals("1|x|5", text(rows));
		// With autocommit off, the rollback undoes the insert, so the count stays 1.
		conn.execute("alter session set autocommit=false; insert into t values (2, 'y', 6); rollback");
		assertEquals("1", text(conn.executeQuery("select count(*) from t")));
		// Autocommit is still off for this session; the commit keeps row 2, whose b takes the
		// default 5, and the rollback undoes the update, so both b stay 5.
		conn.execute("insert into t (id, aa) values (2, 'y'); commit; update t set b = 0; rollback");
		assertEquals("1|x|5;2|y|5", text(conn.executeQuery("select * from t order by id")));
	}

	@Test
	void grantAndRevoke() throws HgException {
		Connection2 admin = session("$job3");
		// Bob gets select and insert limited by the condition schema_name = 'HG', and alter_view
		// only on view V.
		admin.execute("create user bob identified by 'pw'; create role clerk; create table t (id int); "
				+ "insert into t values (1); grant select,insert to bob on schema_name = 'HG'; "
				+ "create view v as select * from t; grant alter_view to bob on view_name = 'V'");
		Connection2 bob = ConnectionPool.getInstance().getConnection("$job3", "bob", "pw");
		// The stored view text comes back upper-cased, as the next check reads it from the admin's
		// catalog.
		bob.execute("alter view hg.v set sql = 'select id from hg.t'");
		assertEquals("SELECT ID FROM HG.T", admin.getSchema("HG").getView("V").sql);
		assertEquals("1", bob.execute("insert into hg.t values (2)"));
		assertEquals("1;2", text(bob.executeQuery("select * from hg.t order by id")));
		// Delete was never granted; message privi.1 takes the object kind with HG.T and the
		// missing privilege name.
		HgException e = assertThrows(HgException.class, () -> bob.execute("delete from hg.t"));
		assertEquals(LocaleSettings.getString("privi.1", new String[] { LocaleSettings.getString("obj.table") + ":HG.T", "DELETE" }),
				e.getMessage());
		// Revoking select leaves the insert grant in place: the select fails while the insert
		// still succeeds.
		admin.execute("revoke select from bob");
		assertThrows(HgException.class, () -> bob.executeQuery("select * from hg.t"));
		assertEquals("1", bob.execute("insert into hg.t values (3)"));
		// The password check is case-sensitive: "PW" is refused where "pw" was set.
		assertThrows(HgException.class, () -> ConnectionPool.getInstance().getConnection("$job3", "bob", "PW"));
	}

	@Test
	void dropEachKind() throws HgException {
		Connection2 conn = session("$job4");
		// Builds one object of each kind in schema S, plus a directory, user and role outside it;
		// the directory item and several objects point at s.t.
		conn.execute("create schema s; create table s.t (id int); create index s.i on s.t (id); "
				+ "create trigger s.tr after insert on s.t as (delete from s.t where id < 0); "
				+ "create view s.v as select * from s.t; create sequence s.q; create synonym s.syn for s.t; "
				+ "create procedure s.p as (select * from s.t); create dictionary s.d set source = 'x'; "
				+ "create entity s.e (name varchar(10)); create directory dir; alter directory dir add item it for s.t; "
				+ "create user u identified by 'pw'; create role r");
		// A plain drop of S.T is refused with message obj.4 while those objects exist; later the
		// FULLY form drops it even with an index on it.
		assertEquals(LocaleSettings.getString("obj.4", LocaleSettings.getString("obj.table") + ":S.T"),
				assertThrows(HgException.class, () -> conn.execute("drop table s.t")).getMessage());
		String[] drops = { "index s.i", "trigger s.tr", "view s.v", "sequence s.q", "synonym s.syn", "procedure s.p",
				"dictionary s.d", "entity s.e", "directory dir", "user u", "role r" };
		// Each object is dropped once; a second drop of the same name must throw, which shows the
		// first drop really removed it.
		for (int i = 0; i < drops.length; i++) {
			conn.execute("drop " + drops[i]);
			// The lambda needs an effectively final copy, since i changes; the name also serves as
			// the assertion message.
			String drop = drops[i];
			assertThrows(HgException.class, () -> conn.execute("drop " + drop), drop);
		}
		// Schema S still holds table T, so it cannot be dropped yet.
		assertThrows(HgException.class, () -> conn.execute("drop schema s"));
		conn.execute("create index s.i on s.t (id); drop table s.t fully; drop schema s");
		// The schema is gone, so a second drop fails with obj.2 naming the kind and S.
		assertEquals(LocaleSettings.getString("obj.2", LocaleSettings.getString("obj.schema") + ":S"),
				assertThrows(HgException.class, () -> conn.execute("drop schema s")).getMessage());
		// Dropping a database named x fails with drop.1 and the upper-cased name X.
		assertEquals(LocaleSettings.getString("drop.1", "X"),
				assertThrows(HgException.class, () -> conn.execute("drop database x")).getMessage());
	}

	@Test
	void commentReadBack() throws HgException {
		Connection2 conn = session("$job5");
		conn.execute("create table t (id int); comment on table hg.t is 'Staff'");
		// The comment function, run through execute, reads back the stored text; an object with no
		// comment or no existence gives "" rather than an error.
		assertEquals("Staff", conn.execute("comment('table', 'hg.t')"));
		assertEquals("", conn.execute("comment('table', 'hg.none')"));
	}
}
