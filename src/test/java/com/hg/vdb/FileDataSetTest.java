/*
 * Checks the file-backed tables: TextDataSet reads and writes comma-separated text with quoting,
 * multi-line cells, a plain-line mode and a backup file, and XmlDataSet reads and writes XML rows.
 * Changes made in a session transaction reach the file only on commit. Each test works in its own
 * temporary directory and often reopens a file through a new FileDataSource, so the check reads
 * what is really on disk. The helpers build mutable field lists and RowSets and read files back as
 * UTF-8.
 */
package com.hg.vdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.data.AttributeField;
import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.sql.Database;
import com.hg.sql.ExpressionContext;
import com.alvotec.util.HgException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDataSetTest {
	/**
	 * JUnit gives each test a fresh temporary directory here.
	 */
	@TempDir
	File dir;

	static ArrayList fields(Field... f) {
		// Copies into an ArrayList because List.of is immutable and RowSet takes an ArrayList.
		return new ArrayList(List.of(f));
	}

	static RowSet rows(ArrayList fields, Object[]... values) {
		RowSet rs = new RowSet(fields);
		for (Object[] v : values) {
			com.hg.data.Row r = rs.add();
			for (int i = 0; i < v.length; i++)
				r.set(i, v[i]);
		}
		return rs;
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void textFileIsReadAndWrittenAsATableWithABackup() throws Exception {
		// Passing a null connection to insert writes straight to the file.
		FileDataSource db = new FileDataSource("TEXT", dir.getPath(), null);
		ArrayList f = fields(new Field("ID", Types.BIGINT), new Field("NOTE"));
		TextDataSet t = new TextDataSet("NOTES", db, "notes.txt", f);
		t.insert(null, rows(f, new Object[] { 1L, "plain" }, new Object[] { 2L, "say \"hi\"" }));
		// Rows are separated by "\n" with none after the last; a cell holding a quote is quoted
		// and its quotes doubled.
		assertEquals("1,plain\n2,\"say \"\"hi\"\"\"", read("notes.txt"));
		// The first write creates no backup; the second keeps the previous contents as
		// notes.txt.bak.
		assertFalse(new File(dir, "notes.txt.bak").exists());
		t.insert(null, rows(f, new Object[] { 3L, "third" }));
		assertEquals("1,plain\n2,\"say \"\"hi\"\"\"", read("notes.txt.bak"));

		RowSet back = new TextDataSet("NOTES", new FileDataSource("TEXT", dir.getPath(), null), "notes.txt", f).getRows(null);
		assertEquals(3, back.size());
		// The reader converts ID by its BIGINT field, so it comes back as the Long 2.
		assertEquals(2L, back.get(1).get("ID"));
		assertEquals("say \"hi\"", back.get(1).get("NOTE"));
		assertEquals("third", back.get(2).get("NOTE"));
	}

	@Test
	void quotedCellsMaySpanLinesAndHoldSeparators() throws Exception {
		Files.write(new File(dir, "m.txt").toPath(),
				"\"a,b\",\"l1\nl2\"\nx,\"\"\"\"\nlast,".getBytes(StandardCharsets.UTF_8));
		ArrayList f = fields(new Field("A"), new Field("B"));
		RowSet rs = new TextDataSet("M", new FileDataSource("TEXT", dir.getPath(), null), "m.txt", f).getRows(null);
		assertEquals(3, rs.size());
		assertEquals("a,b", rs.get(0).get("A"));
		assertEquals("l1\nl2", rs.get(0).get("B"));
		assertEquals("\"", rs.get(1).get("B"));
		assertEquals("last", rs.get(2).get("A"));
	}

	@Test
	void blankLineInsideAQuotedCellIsKept() throws Exception {
		// An empty line inside quotes belongs to the cell and does not end the row.
		Files.write(new File(dir, "p.txt").toPath(), "\"l1\n\nl2\",x".getBytes(StandardCharsets.UTF_8));
		ArrayList f = fields(new Field("A"), new Field("B"));
		RowSet rs = new TextDataSet("P", new FileDataSource("TEXT", dir.getPath(), null), "p.txt", f).getRows(null);
		assertEquals("l1\n\nl2", rs.get(0).get("A"));
		assertEquals("x", rs.get(0).get("B"));
	}

	@Test
	void cellsWithSeparatorsQuotesAndLineBreaksSurviveACommit() throws Exception {
		String csv = "\"a,b\",plain\n1,\"say \"\"hi\"\"\nnext line\"\n2,x";
		Files.write(new File(dir, "q.csv").toPath(), csv.getBytes(StandardCharsets.UTF_8));
		ArrayList f = fields(new Field("A"), new Field("B"));
		Connection2 conn = new Connection2();
		FileDataSource db = new FileDataSource("TEXT", dir.getPath(), null);
		conn.database.schemas.put("FILES", db);
		// The data set is made with source db, which is registered as schema FILES, so FILES.Q
		// resolves to it.
		new TextDataSet("Q", db, "q.csv", f);
		conn.execute("alter session set autocommit = false; insert into FILES.Q values ('new', 'row'); commit");
		// After commit the file equals the original text plus the new row, so existing cells are
		// written back in their original form.
		assertEquals(csv + "\nnew,row", read("q.csv"));
		RowSet rs = new TextDataSet("Q", new FileDataSource("TEXT", dir.getPath(), null), "q.csv", f).getRows(null);
		assertEquals(4, rs.size());
		assertEquals("a,b", rs.get(0).get("A"));
		assertEquals("say \"hi\"\nnext line", rs.get(1).get("B"));
		assertEquals("row", rs.get(3).get("B"));
	}

	@Test
	void plainLineModeAndMissingFile() throws Exception {
		Files.write(new File(dir, "lines.txt").toPath(), "a,\"b\nc".getBytes(StandardCharsets.UTF_8));
		FileDataSource db = new FileDataSource("TEXT", dir.getPath(), null);
		TextDataSet t = new TextDataSet("LINES", db, "lines.txt", fields(new Field("LINE")));
		// An empty separator makes each physical line one field and ignores quotes, so the
		// unclosed quote does not join the two lines.
		t.fieldSeparator = "";
		RowSet rs = t.getRows(null);
		assertEquals(2, rs.size());
		assertEquals("a,\"b", rs.get(0).get("LINE"));
		// A data set built without a file name reads as empty rather than failing.
		assertEquals(0, new TextDataSet("NONE", db, fields(new Field("X"))).getRows(null).size());
	}

	@Test
	void changesOfATransactionAreWrittenAtCommitOnly() throws Exception {
		Connection2 conn = new Connection2();
		FileDataSource db = new FileDataSource("TEXT", dir.getPath(), null);
		db.name = "FILES";
		conn.database.schemas.put("FILES", db);
		ArrayList f = fields(new Field("A"));
		TextDataSet t = new TextDataSet("T", db, "t.txt", f);
		// With autocommit off, insert through conn is held until commit.
		conn.setAutoCommit(false);
		t.insert(conn, rows(f, new Object[] { "one" }));
		assertFalse(new File(dir, "t.txt").exists());
		// The rollback discards the pending row, so the commit that follows has nothing to write.
		conn.rollback();
		conn.commit();
		assertFalse(new File(dir, "t.txt").exists());
		t.insert(conn, rows(f, new Object[] { "two" }));
		conn.commit();
		assertEquals("two", read("t.txt"));
	}

	/**
	 * exportTo casts its listener, so the listener must also be an ExpressionContext; a plain
	 * ExpressionContext gets a ClassCastException.
	 */
	static class Listener extends ExpressionContext implements TableListener {
		String name;
		Database db;
		ArrayList fields;

		public void tableCreated(String name, Database db, ArrayList fields) {
			this.name = name;
			this.db = db;
			this.fields = fields;
		}
	}

	@Test
	void exportedXmlTableIsDefinedAndHoldsRows() throws Exception {
		XmlDataSetExporter src = new XmlDataSetExporter("FILE", dir.getPath(), null);
		Listener l = new Listener();
		// Exporting tells the listener the table name and the source that now holds it.
		src.exportTo(l, "ORDERS", fields(new Field("NO", Types.BIGINT), new Field("TEXT")));
		assertEquals("ORDERS", l.name);
		assertSame(src, l.db);
		XmlDataSet x = (XmlDataSet) src.getTable("ORDERS");
		// The file name is the table name plus ".XML".
		assertEquals("ORDERS.XML", x.fileName);
		ArrayList f = x.fields;
		// Each field becomes an element; the text holds markup characters and a line break to
		// check escaping on the way back.
		x.insert(null, rows(f, new Object[] { 7L, "a <b>\nsecond & line" }));
		assertTrue(read("ORDERS.XML").contains("<NO>7</NO>"));

		XmlDataSet again = new XmlDataSet("ORDERS", new FileDataSource("FILE", dir.getPath(), null), f);
		again.fileName = "ORDERS.XML";
		RowSet rs = again.getRows(null);
		assertEquals(1, rs.size());
		assertEquals(7L, rs.get(0).get("NO"));
		assertEquals("a <b>\nsecond & line", rs.get(0).get("TEXT"));
		assertThrows(ClassCastException.class, () -> src.exportTo(new ExpressionContext(), "X", fields()));
	}

	@Test
	void rowAttributesAndBadXml() throws Exception {
		AttributeField id = new AttributeField("ID", "id");
		// KIND_ROW reads ID from an attribute of the ROW element itself, while NAME is read from a
		// child element.
		id.kind = AttributeField.KIND_ROW;
		FileDataSource db = new FileDataSource("FILE", dir.getPath(), null);
		XmlDataSet x = new XmlDataSet("R", db, fields(id, new AttributeField("NAME", "name")));
		x.fileName = "r.xml";
		Files.write(new File(dir, "r.xml").toPath(), "<R><ROW id=\"5\"><name>n</name></ROW></R>".getBytes(StandardCharsets.UTF_8));
		RowSet rs = x.getRows(null);
		// Attribute values come back as text, here "5".
		assertEquals("5", rs.get(0).get("ID"));
		assertEquals("n", rs.get(0).get("NAME"));
		Files.write(new File(dir, "bad.xml").toPath(), "<R><ROW>".getBytes(StandardCharsets.UTF_8));
		XmlDataSet bad = new XmlDataSet("B", db, fields(new Field("A")));
		bad.fileName = "bad.xml";
		// Unclosed XML makes getRows throw HgException.
		assertThrows(HgException.class, () -> bad.getRows(null));
	}
}
