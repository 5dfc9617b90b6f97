/*
 * Repeats the inherited Query statements while condition holds, testing it before every pass, so a
 * false condition runs nothing and a null one loops until the exit signal or an error.
 */
package com.hg.sql;

import com.alvotec.util.HgException;

import java.util.ArrayList;

/**
 * Klasse für das WHILE-Statement
 */
public class WhileStatement extends Query {
	
	public Condition condition;

	public WhileStatement(Query p) {
		
		super(p);
	}


	public void execute(Connection2 c) throws HgException {

		if (!prepared)
			prepare();

		waitWhileBusy(c);
		
		do {
			if (condition != null && !condition.evaluate(c))
				break;
			try {
				super.execute(c);
			} catch (HgException e) {
				// Only an HgException whose message is exactly $SYS_SQL_EXIT$ ends the loop;
				// others propagate.
				if (e.getMessage().equals("$SYS_SQL_EXIT$")) {
					break;
				} else {
					throw e;
				}
			}
			
		} while (true);

	}

	public void prepare() throws HgException {

		if (prepared)
			return;
		
		if (condition != null) {
			condition.prepare();
		}

		prepared = true;
	}

	public ArrayList getChildren(Connection2 c) throws HgException {
		ArrayList v = new ArrayList();
		
		if (!prepared)
			prepare();

		// The condition comes first, so findPath numbers body statements from 2.
		v.add(condition);
		v.addAll(statements);
		
		return v;
	}

	public String getSql() {
		StringBuffer sb = new java.lang.StringBuffer();
		sb.append("WHILE ");
		if (condition != null)
			sb.append(condition.getSql());

		return sb.toString();
	}

}
