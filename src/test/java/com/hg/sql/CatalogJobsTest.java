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
	static Connection2 session(String db) throws HgException {
		return ConnectionPool.getInstance().getConnection(db, "hg", "hg");
	}

	/** The rows as "a|b;c|d" */
	static String text(RowSet rows) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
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
		conn.execute("create schema s1; "
				+ "create table s1.dept (id int primary key, name varchar(20) not null); "
				+ "create table s1.emp (id int, name varchar(20), dept int, pay double, constraint pk_emp primary key (id)); "
				+ "create index s1.emp_dept on s1.emp (dept); "
				+ "create sequence s1.emp_seq start with 10; "
				+ "create view s1.rich as select name from s1.emp where pay > 1000; "
				+ "insert into s1.dept values (1, 'Sales'); insert into s1.dept (name, id) values ('IT', 2); "
				+ "insert into s1.emp values (1, 'Ann', 1, 1500); insert into s1.emp values (2, 'Bob', 2, 900); "
				+ "insert into s1.emp values (3, 'Cy', 2, 2000)");
		assertEquals("1", conn.execute("update s1.emp set pay = pay + 200 where id = 2"));
		assertEquals("1", conn.execute("delete from s1.emp where name = 'Cy'"));
		assertEquals("Ann|Sales;Bob|IT", text(conn.executeQuery(
				"select e.name, d.name as dept from s1.emp e, s1.dept d where e.dept = d.id order by e.name")));
		assertEquals("Ann;Bob", text(conn.executeQuery("select * from s1.rich order by name")));
		HgException e = assertThrows(HgException.class, () -> conn.execute("insert into s1.dept values (2, 'HR')"));
		assertEquals(LocaleSettings.getString("table.1", new String[] { "S1.DEPT", "2" }), e.getMessage());
		assertTrue(conn.getSchema("S1").getIndex("EMP_DEPT").table.name.equals("EMP"));
	}
}
