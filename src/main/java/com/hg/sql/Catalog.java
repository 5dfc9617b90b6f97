package com.hg.sql;

import com.alvotec.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the sessions of one server share: its schemas, users and roles, directories and
 * dictionary.
 */
public class Catalog {
	/** Session id to Connection2 */
	public HashMap sessions = new HashMap();
	public Directory directories = new Directory();
	public Dictionary dictionary = new Dictionary();

	private static HgException todo() {
		return new HgException("catalog: TODO #6");
	}

	public Database getSchema(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public User getUser(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public Role getRole(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public void alterSchema(String schema, HashMap options) throws HgException {
		throw todo(); // TODO #6
	}

	public void alterUser(String user, HashMap options) throws HgException {
		throw todo(); // TODO #6
	}

	public void alterView(String schema, String view, HashMap options) throws HgException {
		throw todo(); // TODO #6
	}

	public void alterDictionary(String schema, String dictionary, HashMap options) throws HgException {
		throw todo(); // TODO #6
	}

	public void setTableOptions(String schema, String table, HashMap options) throws HgException {
		throw todo(); // TODO #6
	}

	public void reloadTable(String schema, String table) throws HgException {
		throw todo(); // TODO #6
	}

	public void addColumns(String schema, String table, ArrayList columns) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropColumns(String schema, String table, ArrayList columns) throws HgException {
		throw todo(); // TODO #6
	}

	public void modifyColumns(String schema, String table, ArrayList columns) throws HgException {
		throw todo(); // TODO #6
	}

	public void addColumnDefs(Table table, ArrayList columns) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropColumnDefs(Table table, ArrayList columns) throws HgException {
		throw todo(); // TODO #6
	}

	public void setConstraintsEnabled(Table table, String[] constraints, boolean enabled) throws HgException {
		throw todo(); // TODO #6
	}

	public void alterEntitySet(String schema, String entity, HashMap options) throws HgException {
		throw todo(); // TODO #6
	}

	public void addEntityAttributes(String schema, String entity, ArrayList columns) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropEntityAttributes(String schema, String entity, ArrayList columns) throws HgException {
		throw todo(); // TODO #6
	}

	public void modifyEntityAttributes(String schema, String entity, ArrayList columns) throws HgException {
		throw todo(); // TODO #6
	}

	public void addEntityRelation(String schema, String entity, String target, String on) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropEntityRelation(String schema, String entity, String[] targets) throws HgException {
		throw todo(); // TODO #6
	}

	public void grantRolesToUsers(String[] users, String[] roles) throws HgException {
		throw todo(); // TODO #6
	}

	public void grantPrivilegeOnRoles(String[] roles, String privilege, String on, boolean append)
			throws HgException {
		throw todo(); // TODO #6
	}

	public void grantPrivilegeToUsers(String[] users, String privilege, String on, boolean append)
			throws HgException {
		throw todo(); // TODO #6
	}

	public void dropSchema(String schema, boolean fully) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropUser(String user) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropRole(String role) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropTable(String schema, String table, boolean fully) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropView(String schema, String name) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropSequence(String schema, String name) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropProcedure(String schema, String name) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropTrigger(String schema, String name) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropIndex(String schema, String name) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropSynonym(String schema, String name) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropDictionary(String schema, String name) throws HgException {
		throw todo(); // TODO #6
	}

	public void dropEntity(String schema, String name) throws HgException {
		throw todo(); // TODO #6
	}
}
