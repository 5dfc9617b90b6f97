/*
 * Runs DocTemplate.process on templates built from xml here, with parameters given as name and
 * value pairs, and checks the result through text(). Row sets come from a $ram connection filled
 * by ram() or from an in-memory H2 database, named through groups on the template. doc.maxLoop and
 * doc.maxRows are reset after each test, so a limit set in one test does not reach the next.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.SysMgr;
import com.hg.sql.Connection2;
import com.hg.vdb.ConnectionPool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DocTemplate.process on templates written here: the seven jobs, then the expansion rules. */
class DocTemplateTest {
	@TempDir
	Path dir;

	@AfterEach
	void settings() {
		SysMgr.setProperty("doc.maxLoop", null);
		SysMgr.setProperty("doc.maxRows", null);
	}

	static DragData template(String meta, String body) throws HgException {
		return TransferUtil.parse("<xdoc><meta " + meta + "/><body>" + body + "</body></xdoc>");
	}

	static DragData fill(DragData template, Object... params) throws Exception {
		Map map = new HashMap();
		// Pairs are read two at a time, so an odd count fails on the last one.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		return DocTemplate.process(null, template, map);
	}

	/** The texts of the paragraphs under the elements, blocks first, joined by "|". */
	static String text(Element2... els) {
		StringBuilder sb = new StringBuilder();
		for (Element2 el : els)
			collect(el, sb);
		// Each block adds a leading |, so the first one is cut off; with no text at all, the
		// result is empty.
		return sb.length() > 0 ? sb.substring(1) : "";
	}

	static void collect(Element2 el, StringBuilder sb) {
		if (el instanceof BlockElement)
			sb.append('|');
		if (el instanceof TextAttributeCollector)
			sb.append(((TextAttributeCollector) el).text);
		for (int i = 0; i < el.children.size(); i++)
			collect((Element2) el.children.get(i), sb);
	}

	static String text(DragData doc) {
		// The figure collects blocks before figures, so paragraph text comes before figure text.
		Figure all = new Figure(doc);
		all.children.addAll(doc.blocks);
		all.children.addAll(doc.figures);
		return text(all);
	}

	static void ram(String sql) throws HgException {
		// Each call opens and closes its own connection, and tables it makes are seen by later
		// queries.
		Connection2 conn = ConnectionPool.getInstance().getConnection("$ram", "hg", "hg");
		conn.execute(sql);
		conn.close();
	}

	@Test
	void parametersAndExpressionsFillTextsAndAttributes() throws Exception {
		DragData t = template("title=\"For ${who}\"", "<para><text>Hello ${who}, {%2*3%}</text></para>"
				+ "<rect name=\"box\" width=\"${w}\" x=\"{%5+5%}\"/>");
		DragData doc = fill(t, "who", "Ann", "w", "120");
		// {%2*3%} gives 6; ${w} sets the rect's width and {%5+5%} its x.
		assertEquals("Hello Ann, 6", text(doc));
		Figure box = (Figure) doc.figures.get(0);
		assertEquals(120, box.width);
		assertEquals(10, box.x);
		assertEquals("For Ann", doc.getString("title"));
		assertEquals("box", box.name);
		// an input takes the parameter of its name; bound, it becomes the element that shows it
		t = template("", "<input name=\"who\" type=\"text\" value=\"${w}\"/>");
		assertEquals("Ann", ((InputElement) fill(t, "who", "Ann").figures.get(0)).value);
		// With _bind, the input turns into text.
		assertEquals("Ann", text(fill(t, "who", "Ann", "_bind", "true")));
	}

	@Test
	void loopRepeatsAFigureOverARowSet() throws Exception {
		ram("create table emp2 (id int, name varchar(20)); insert into emp2 values (1, 'Ann');"
				+ "insert into emp2 values (2, 'Bob'); insert into emp2 values (3, 'Cid')");
		// %d takes the direction, and %% gives the literal % the expressions need after
		// String.format.
		String loop = "<for name=\"list\" width=\"60\" height=\"20\" direction=\"%d\" to=\"{%%q('emp','count(*)')%%}\">"
				+ "<rect width=\"60\" height=\"20\"><para><text>${rowno}.{%%v('emp','name')%%}</text></para></rect></for>";
		for (int direction = 0; direction < 2; direction++) {
			DragData t = template("", String.format(loop, direction));
			t.groups.put("emp", new GroupNode(t, "emp", "select name from emp2 order by id", "", ""));
			Figure out = (Figure) fill(t).figures.get(0);
			assertEquals("1.Ann|2.Bob|3.Cid", text(out));
			Figure third = (Figure) out.children.get(2);
			assertEquals("list_3", third.name);
			// Each copy is 60 wide and 20 high, so the third sits at y 40 when direction is 0 and
			// at x 120 when it is 1.
			assertEquals(direction == 0 ? 40 : 0, third.y);
			assertEquals(direction == 1 ? 120 : 0, third.x);
		}
		// With maxLoop 1, three rows overflow the limit, and the error names it.
		SysMgr.setProperty("doc.maxLoop", "1");
		DragData t = template("", String.format(loop, 0));
		t.groups.put("emp", new GroupNode(t, "emp", "select name from emp2", "", ""));
		HgException e = assertThrows(HgException.class, () -> fill(t));
		assertEquals(LocaleSettings.getString("doc.OverMaxLoop", "1"), e.getMessage());
	}

	@Test
	void switchShowsTheSelectedCase() throws Exception {
		DragData t = template("", "<switch x=\"7\" item=\"${score}\"><rect name=\"0~59\"><para><text>fail</text></para></rect>"
				+ "<rect name=\"60~100\"><para><text>pass</text></para></rect></switch>"
				+ "<switch item=\"${color}\"><rect name=\"red,green\"><para><text>list</text></para></rect>"
				+ "<rect name=\"\"><para><text>other</text></para></rect></switch>"
				+ "<if condition=\"${score} &gt;= 60\"><para><text>!</text></para></if>");
		// 60 falls in 60~100 and green is in red,green; the if passes, and its paragraph comes
		// first because blocks come before figures.
		assertEquals("!|pass|list", text(fill(t, "score", "60", "color", "green")));
		DragData doc = fill(t, "score", "30", "color", "blue");
		assertEquals("fail|other", text(doc));
		assertEquals(7, ((Figure) doc.figures.get(0)).x);
		// A value equal to the whole case name red,green matches too; substring(5) drops the
		// leading fail|.
		assertEquals("list", text(fill(t, "score", "5", "color", "red,green")).substring(5));
		assertEquals("!|list", text(fill(t, "score", "200", "color", "green")), "no case and no default shows none");
	}

	@Test
	void xdataFillsTheTemplateOncePerRow() throws Exception {
		String xml = "<xdata><row><name>Ann</name><qty>2</qty></row><row qty=\"5\"><name>Bob</name></row></xdata>";
		DragData t = template("", "<para><text>${name}:${qty} {%xv('name')%}</text></para>");
		// Values come from child elements and from attributes alike; Bob's qty 5 comes from the
		// attribute.
		assertEquals("Ann:2 Ann|Bob:5 Bob", text(fill(t, "_xdata", xml)));
		Path file = dir.resolve("data.xml");
		Files.writeString(file, xml);
		t = template("", "<para><text>${name}</text></para>");
		// _xdataurl reads the same data from a file path.
		assertEquals("Ann|Bob", text(fill(t, "_xdataurl", file.toString())));
	}

	@Test
	void namedRowSetsOnRamAndJdbc() throws Exception {
		ram("create table dept5 (name varchar(20)); insert into dept5 values ('Sales')");
		java.sql.Connection h2 = DriverManager.getConnection("jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1", "sa", "");
		h2.createStatement().execute("create table staff (name varchar(20), boss varchar(20)); "
				+ "insert into staff values ('Ann', null); insert into staff values ('Bob', 'Ann')");
		SysMgr.setProperty("hr.url", "jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1");
		SysMgr.setProperty("hr.user", "sa");
		DragData t = template("db=\"hr\"", "<para><text>{%v('dept','name')%}: {%v('staff','name',2)%}"
				+ " of {%q('staff','count(*)')%}, [{%v('staff','boss')%}]</text></para>");
		t.groups.put("dept", new GroupNode(t, "dept", "select name from dept5", "", ""));
		t.groups.put("staff", new GroupNode(t, "staff", "select * from staff order by name", "${db}", ""));
		assertEquals("Sales: Bob of 2, []", text(fill(t)));
		// the row sets are built again for each document
		h2.createStatement().execute("insert into staff values ('Cid', 'Ann')");
		assertEquals("Sales: Bob of 3, []", text(fill(t)));
		SysMgr.setProperty("doc.maxRows", "1");
		// maxRows 1 cuts staff to one row, so the second row's value is empty and the count gives
		// 1.
		assertEquals("Sales:  of 1, []", text(fill(t)));
		h2.close();
	}

	@Test
	void docFunctionsReadAndSetDocumentValues() throws Exception {
		DragData t = template("title=\"T\" who=\"x\"", "<rect name=\"box\" width=\"80\"/><para><text>"
				+ "{%p('who')%},{%p('none','dflt')%},{%s('total',42)%}${total},{%v('total')%},{%a('box','width')%},"
				+ "{%m('title')%},{%doc_val('who')%},{%xn('*[2]')%},{%xs('qty','9')%}{%xv('qty')%},{%xdata()%}"
				+ "</text></para>");
		// One result per expression, in the order written; the value set to 42 is read back twice.
		assertEquals("Ann,dflt,42,42,80,T,Ann,qty,9,1", text(fill(t, "who", "Ann",
				"_xdata", "<xdata><row><id>1</id><qty>3</qty></row></xdata>")));
	}

	@Test
	void pageFieldsInTheHeader() throws Exception {
		DragData t = TransferUtil.parse("<xdoc><body/><back><para><text>${who} $[page] / $[m('pages')]</text></para></back></xdoc>");
		DragData doc = fill(t, "who", "Ann");
		TextAttributeCollector run = (TextAttributeCollector) ((Element2) doc.back.children.get(0)).children.get(0);
		// Page fields stay in the text; getDisplayText fills them from page and pageCount.
		assertEquals("Ann $[page] / $[m('pages')]", run.text);
		doc.page = 2;
		doc.pageCount = 3;
		assertEquals("Ann 2 / 3", run.getDisplayText());
		// An unknown function inside $[ ] stays in place, followed by an error note.
		assertTrue(DocTemplate.expandPageFields("p$[pages]$[nofunc(1)]", doc).startsWith("p3$[nofunc(1)/*"));
	}

	@Test
	void nestedLoopsAndEmptyRowSets() throws Exception {
		ram("create table none6 (name varchar(20))");
		DragData t = template("", "<for name=\"outer\" to=\"2\"><for name=\"inner\" from=\"1\" to=\"${n}\">"
				+ "<para><text>{%a('outer','i')%}.{%i%}/{%n%}</text></para></for></for>"
				+ "<for name=\"empty\" to=\"{%q('none','count(*)')%}\"><para><text>row</text></para></for>"
				+ "<para><text>[{%v('none','name')%}]</text></para>");
		t.groups.put("none", new GroupNode(t, "none", "select * from none6", "", ""));
		DragData doc = fill(t, "n", "3");
		// The paragraph outside the loops comes first, with the empty row set's value shown as [];
		// then inner runs 1 to 3 for each of the 2 outer passes.
		assertEquals("[]|1.1/3|1.2/3|1.3/3|2.1/3|2.2/3|2.3/3", text(doc));
		// The loop over zero rows is kept but has no children.
		assertEquals(0, ((Figure) doc.figures.get(1)).children.size());
		// After the run, the template's loop state is cleared.
		assertTrue(t.loopStack.isEmpty() && t.currentRow == null);
	}

	@Test
	void deferredNodesAreAllExpanded() throws Exception {
		DragData t = template("", "<para><defer><text>${a}</text></defer><defer><text>${b}</text></defer><text>.</text></para>");
		assertEquals("12.", text(fill(t, "a", "1", "b", "2")));
	}

	@Test
	void missingParametersAndDefaults() throws Exception {
		DragData t = template("who=\"World\"", "<para><text>Hi ${who}${none}{%none%}, ${\\who}</text></para>");
		// The meta gives who its default; the unknown ${none} and {%none%} vanish; ${\\who} keeps
		// ${who} as written.
		assertEquals("Hi World, ${who}", text(fill(t)));
		assertEquals("Hi Ann, ${who}", text(fill(t, "who", "Ann")));
	}

	@Test
	void errorsInsideAnExpressionStayInTheText() throws Exception {
		DragData t = template("", "<para><text>a{%nofunc(1)%}b{%q('nothing')%}c ${who}</text></para>");
		String s = text(fill(t, "who", "Ann")).toLowerCase();
		// A failed expression stays in place with a comment after it, and the text after it is
		// still filled.
		assertTrue(s.startsWith("a{%nofunc(1)/*"), s);
		assertTrue(s.contains("%}b{%q('nothing')/*") && s.endsWith("*/%}c ann"), s);
	}
}
