/*
 * Checks the rules that the catalog jobs depend on: privilege grants with conditions and roles,
 * primary keys and NOT NULL, transaction locking and rollback, and stored scripts such as
 * sequences, triggers, procedures and directory paths. Each test uses its own database name
 * through the session and text helpers of CatalogJobsTest; user logs in the users these tests
 * create. Most tests follow the same order: the admin session sets up objects and grants, a second
 * session tries an action, and the admin changes a grant before the action is tried again.
 */
package com.hg.sql;

import static com.hg.sql.CatalogJobsTest.session;
import static com.hg.sql.CatalogJobsTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.hg.vdb.ConnectionPool;

import org.junit.jupiter.api.Test;

/**
 * The rules the catalog jobs rest on: privileges, keys and NOT NULL, transactions, stored
 * scripts.
 */
class CatalogRulesTest {
	/**
	 * Every user these tests create is given the password "pw", so only the name varies.
	 */
	static Connection2 user(String db, String name) throws HgException {
		return ConnectionPool.getInstance().getConnection(db, name, "pw");
	}

	@Test
	void dbaRoleHoldsEveryPrivilege() throws HgException {
		// Before holding any role, Ann cannot create a table; after grant role dba she can create
		// tables and create and drop users.
		Connection2 admin = session("$dba");
		admin.execute("create user ann identified by 'pw'");
		Connection2 ann = user("$dba", "ann");
		assertThrows(HgException.class, () -> ann.execute("create table hg.x (id int)"));
		admin.execute("grant role dba to ann");
		ann.execute("create table hg.x (id int); create user cy identified by 'pw'; drop user cy");
		// Dropping the DBA role itself fails with a fixed message text rather than a
		// LocaleSettings lookup.
		assertEquals("不能删除DBA角色", assertThrows(HgException.class, () -> ann.execute("drop role dba")).getMessage());
	}

	@Test
	void conditionTextLimitsPrivilege() throws HgException {
		Connection2 admin = session("$cond");
		// Bob's select is limited by the condition table_name = 'A', so he reads A but not B.
		admin.execute("create table a (id int); create table b (id int); insert into a values (1); insert into a values (2); "
				+ "create user bob identified by 'pw'; grant select to bob on table_name = 'A'");
		Connection2 bob = user("$cond", "bob");
		assertEquals("1;2", text(bob.executeQuery("select * from hg.a order by id")));
		assertThrows(HgException.class, () -> bob.executeQuery("select * from hg.b"));
		admin.execute("grant select to bob on append table_name = 'B'; grant select@hg.a to bob on id > 1");
		assertEquals("", text(bob.executeQuery("select * from hg.b")));
		assertEquals("2", text(bob.executeQuery("select * from hg.a")));
	}

	@Test
	void rolePrivilegesReachUsers() throws HgException {
		Connection2 admin = session("$role");
		// The condition 1=1 lets role r's update reach every object.
		admin.execute("create table t (id int); create user bob identified by 'pw'; create role r; grant update to role r on 1=1");
		Connection2 bob = user("$role", "bob");
		assertThrows(HgException.class, () -> bob.execute("update hg.t set id = 1"));
		admin.execute("grant role r to bob");
		// Once the role is granted, the update passes and returns "0" because t is empty; revoking
		// the role takes the right away again.
		assertEquals("0", bob.execute("update hg.t set id = 1"));
		admin.execute("revoke role r from bob");
		assertThrows(HgException.class, () -> bob.execute("update hg.t set id = 1"));
	}

	@Test
	void keysAndNotNull() throws HgException {
		Connection2 conn = session("$keys");
		conn.execute("create table k (id int primary key, name varchar(5) not null); "
				+ "insert into k values (1, 'a'); insert into k values (2, 'b')");
		// NOT NULL violations give message table.2 with the table and column; the empty string
		// counts as null, so setting name to '' fails the same way.
		String notNull = LocaleSettings.getString("table.2", new String[] { "HG.K", "NAME" });
		assertEquals(notNull, assertThrows(HgException.class, () -> conn.execute("insert into k (id) values (3)")).getMessage());
		assertEquals(notNull, assertThrows(HgException.class, () -> conn.execute("update k set name = ''")).getMessage());
		// Moving key 2 onto 1 clashes with the existing row 1.
		assertEquals(LocaleSettings.getString("table.1", new String[] { "HG.K", "1" }),
				assertThrows(HgException.class, () -> conn.execute("update k set id = 1 where id = 2")).getMessage());
		// Shifting every key by one succeeds even though row 1 briefly takes 2 while the old 2
		// still exists: 1,2 become 2,3.
		assertEquals("2", conn.execute("update k set id = id + 1"));
		assertEquals("2|a;3|b", text(conn.executeQuery("select * from k order by id")));
		// With pk_n disabled, a second id 1 is accepted.
		conn.execute("create table n (id int, constraint pk_n primary key (id)); insert into n values (1); "
				+ "alter table n disable constraint pk_n; insert into n values (1)");
		// The table now holds id 1 twice, so the script that drops the key and adds a new primary
		// key on id must fail.
		assertThrows(HgException.class, () -> conn.execute("alter table n drop constraint pk_n; alter table n add constraint pk primary key (id)"));
	}

	@Test
	void transactions() throws HgException {
		Connection2 first = session("$tx");
		// Both sessions share database $tx, so one sees the other's locks.
		Connection2 second = session("$tx");
		first.execute("create table t (id int); alter session set autocommit = false; insert into t values (1)");
		// sys.v_connection, filtered by connid(), shows the first session's own autocommit
		// switched off.
		assertEquals("false", text(first.executeQuery("select autocommit from sys.v_connection where conn_id = connid()")));
		// The first session's open insert holds the table; message table.3 names it and the
		// holder's session key.
		HgException e = assertThrows(HgException.class, () -> second.execute("insert into t values (2)"));
		assertEquals(LocaleSettings.getString("table.3", new String[] { "HG.T", Connection2.sessionKey(first, "") }), e.getMessage());
		// The second session still counts the uncommitted row, and closing the first session drops
		// it, giving 0.
		assertEquals("1", text(second.executeQuery("select count(*) from t")));
		first.close();
		assertEquals("0", text(second.executeQuery("select count(*) from t")));
		// The row survives the final rollback once autocommit has been switched back on.
		second.execute("alter session set autocommit = false; insert into t values (2); alter session set autocommit = true; rollback");
		assertEquals("2", text(second.executeQuery("select * from t")));
	}

	@Test
	void storedScriptsAndDirectories() throws HgException {
		Connection2 conn = session("$scripts");
		// Sequence q starts at 10 and steps by 5; column id draws from it when an insert leaves id
		// out, and the trigger logs one row per insert.
		conn.execute("create sequence q start with 10 increment by 5; create table t (id int sequence q, name varchar(5)); "
				+ "create table log (n int); create trigger tr after insert on t as (insert into log values (1)); "
				+ "create procedure p as (insert into t (name) values ('a'); insert into t (name) values ('b'))");
		// "#p" runs procedure p, whose two inserts get ids 10 and 15 and fire the trigger twice.
		conn.execute("#p");
		assertEquals("10|a;15|b", text(conn.executeQuery("select * from t order by id")));
		assertEquals("2", text(conn.executeQuery("select count(*) from log")));
		// The insert through path //d/it goes to hg.t and draws the next sequence value, 20; after
		// the rename only //e/it resolves.
		conn.execute("create directory d; alter directory d add item it for hg.t; insert into //d/it (name) values ('c'); "
				+ "alter directory d rename e");
		assertEquals("20|c", text(conn.executeQuery("select * from //e/it where name = 'c'")));
		assertThrows(HgException.class, () -> conn.executeQuery("select * from //d/it"));
		// When a column has both a default and a sequence, the default wins: the row gets 1, not
		// 25.
		conn.execute("create table u (id int default 1 sequence q, name varchar(5)); insert into u (name) values ('d')");
		assertEquals("1|d", text(conn.executeQuery("select * from u")));
	}

	@Test
	void changesToRowSetVariables() throws HgException {
		// A Connection2 built directly, without the pool, still runs scripts over session
		// variables.
		Connection2 conn = new Connection2();
		// t := select makes a one-row variable (1, x); :t and t name the same variable; the
		// insert-select reads the two rows present and adds (3, x) and (4, y).
		conn.execute("t := select 1 as a, 'x' as b; insert into :t values (2, 'y'); insert into t (b, a) select b, a + 2 from t");
		// Rows with a of 2, 3 and 4 become 20, 30 and 40, and three changed rows are counted.
		assertEquals("3", conn.execute("update t set a = a * 10 where a > 1"));
		assertEquals("1", conn.execute("delete from :t where b = 'x' and a = 1"));
		assertEquals("20|y;30|x;40|y", text(conn.executeQuery("select * from t order by a")));
	}
}
